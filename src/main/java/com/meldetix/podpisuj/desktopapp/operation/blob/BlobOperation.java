/*
 * Keeps the non-empty list of input blobs for operations that consume blobs and produce a V, on
 * top of RecordableOperation's recording. The constructor checks and copies the list once, and
 * subclasses then read it through a read-only view or take its first element.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.RecordableOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class BlobOperation<V> extends RecordableOperation<V> {

    private final List<Blob> input;
    
    public List<Blob> getInput() {
        return Collections.unmodifiableList(this.input);
    }
    
    /**
     * This cannot fail with an index error because the constructor rejects an empty list.
     */
    public Blob getFirstInput() {
    	return this.input.get(0);
    }
    
    protected BlobOperation(List<Blob> input, OperationRecorder operationRecorder) {
        super(operationRecorder);
        Objects.requireNonNull(input, "Input must not be null.");
        if (input.isEmpty()) {
            throw new IllegalArgumentException("Input list must not be empty.");
        }
        if (input.stream().anyMatch(blob -> blob == null)) {
            throw new NullPointerException("Input list must not contain null object.");
        }
        // Copied so that later changes to the caller's list do not reach the operation.
        this.input = new ArrayList<>(input);
    }
}
