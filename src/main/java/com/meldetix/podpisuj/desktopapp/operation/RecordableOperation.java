/*
 * Runs a subclass's work and then records it through an OperationRecorder, so that a recording
 * failure makes the whole operation fail. Subclasses implement execute() and may attach an
 * OperationDto with setOperationDto. function() is final, so every run does execute() first and
 * then the recording step. When recording fails, a File or FileBlob result is deleted before the
 * failure is reported.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.docusols.rest.api.commons.OperationDto;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;

import java.io.File;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RecordableOperation<V> extends Operation<V> {
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
            }.getClass().getEnclosingClass());

            private final OperationRecorder operationRecorder;
            /**
             * Null until a subclass sets it; while it stays null, nothing is recorded.
             */
            private OperationDto operationDto;

            protected RecordableOperation(OperationRecorder operationRecorder) {
                Objects.requireNonNull(operationRecorder, "Operation recorder must not be null.");
                this.operationRecorder = operationRecorder;
            }

            protected OperationDto getOperationDto() {
                return this.operationDto;
            }

            protected void setOperationDto(OperationDto dto) {
                Objects.requireNonNull(dto, "Operation DTO must not be null.");
                // The DTO's simple class name with "Dto" removed must equal this class's simple
                // name, so SignOperationDto fits SignOperation. replace() removes every occurrence
                // of "Dto", not only a suffix.
                if (!dto.getClass().getSimpleName().replace("Dto", "").equals(this.getClass().getSimpleName())) {
                    throw new IllegalStateException("Operation DTO must correspond to operation.");
                }
                this.operationDto = dto;
            }

            protected abstract V execute() throws Exception;

            @Override
    protected final V function() throws Exception {
                V result = execute();
                // A cancelled run returns its result without recording it.
                if (!isCancelled()) {
                    try {
                        if (getOperationDto() != null) {
                            // This check throws inside the try, so a title mismatch is treated
                            // like a recording failure and also deletes the result file.
                            if (!getOperationDto().title.name().equals(this.getClass().getSimpleName())) {
                                throw new IllegalStateException("Record title must correspond to operation name.");
                            }
                            this.operationRecorder.record(getOperationDto());
                        }
                    }
                    catch (Exception ex) {
                        logger.error("Could not record operation", ex);
                        // Discard the produced file, since the operation could not be recorded
                        try {
                            // Only File and FileBlob results are deleted. Errors while deleting
                            // are swallowed, so the recording error below is the one that reaches
                            // the caller.
                            if (result instanceof File) {
                                ((File)result).delete();
                            }
                            else if (result instanceof FileBlob) {
                                ((FileBlob)result).getFile().delete();
                            }
                        }
                        catch (Exception ex2) {}
                        throw new OperationRecordingException(App.get().getResourceBundle().getString("operation.failed.recording_error"), ex);
                    }
                }
                return result;
            }
}
