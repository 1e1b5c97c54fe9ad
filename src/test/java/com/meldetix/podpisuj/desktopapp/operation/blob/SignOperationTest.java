/*
 * Checks two rules behind signing. SignOperation makes PAdES only for a single PDF without an ASiC
 * request and ASiC in every other case. BlobToBlobOperation.save picks output names that avoid
 * existing files. The first test builds a one-page PDF with PDFBox and creates the operations
 * inside fx, on the JavaFX thread. The second saves a sequence of documents into an emptied
 * directory and compares the names it gets.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;

import eu.europa.esig.dss.model.InMemoryDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

/**
 * The rules a sign operation rests on: which signature type it makes and how its output is named.
 */
class SignOperationTest {

    @Test
    void padesOnlyForASinglePdfAndAsicOtherwise() throws Exception {
        AppFixture.start();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            // One blank page is enough for PDFBox to save a complete PDF.
            document.addPage(new PDPage());
            document.save(pdf);
        }
        Blob pdfBlob = new MemoryBlob(pdf.toByteArray(), "a.pdf");
        Blob text = new MemoryBlob("a".getBytes(), "a.txt");
        fx(() -> {
            assertFalse(new SignOperation(pdfBlob, null, false, null, new ProFormaOperationRecorder()).isCreateASiC());
            // true as the third argument asks for ASiC, which applies even to a PDF.
            assertTrue(new SignOperation(pdfBlob, null, true, null, new ProFormaOperationRecorder()).isCreateASiC());
            SignOperation textOperation = new SignOperation(text, null, false, null, new ProFormaOperationRecorder());
            assertTrue(textOperation.isCreateASiC());
            // A non-PDF file cannot be switched away from ASiC, and a list of several blobs throws
            // IllegalArgumentException even when ASiC is requested.
            assertThrows(IllegalArgumentException.class, () -> textOperation.setCreateASiC(false));
            assertThrows(IllegalArgumentException.class, () -> new SignOperation(List.of(pdfBlob, text), null, true, null, new ProFormaOperationRecorder()));
            return null;
        });
    }

    @Test
    void outputsTakeTheNextFreeNumberedName() throws Exception {
        // The directory is emptied and recreated so that numbering starts from the bare names.
        File dir = Path.of("target/sign-names").toFile();
        FileUtils.deleteDirectory(dir);
        Files.createDirectories(dir.toPath());
        String names = "";
        // The first a.pdf is saved unchanged. Later copies insert a counter before the extension:
        // a.1.pdf, then a.2.pdf. A name without an extension gets it at the end: b.1. The name
        // c.1.asice is free, so it stays unchanged.
        for (String name : new String[]{"a.pdf", "a.pdf", "a.pdf", "b", "b", "c.1.asice"}) {
            names += BlobToBlobOperation.save(new InMemoryDocument(new byte[]{1}, name), dir).getName() + " ";
        }
        assertEquals("a.pdf a.1.pdf a.2.pdf b b.1 c.1.asice ", names);
        // A second c.1.asice raises its existing counter to c.2.asice instead of adding a new one,
        // as in c.1.1.asice.
        assertEquals("c.2.asice", BlobToBlobOperation.save(new InMemoryDocument(new byte[]{1}, "c.1.asice"), dir).getName());
    }
}
