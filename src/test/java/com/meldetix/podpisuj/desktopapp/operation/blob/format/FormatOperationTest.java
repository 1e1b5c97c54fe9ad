/*
 * Runs a FormatOperation on a plain thread and then checks either the blob it produced or its
 * final worker state and message, with veraPDF metadata as the PDF/A judge. The first test builds
 * a one-page PDF in memory with PDFBox and confirms it starts with no PDF/A flavour. It then
 * expects the PDFBox factory to turn that PDF into PDF/A-2b and a blank JPEG into a PNG, and
 * expects the simple factory to refuse the PDF. The second test writes a UTF-8 text file and
 * expects the office factory to yield a PDF/A-2b.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob.format;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.concurrent.Worker.State;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;

/**
 * Standardization before signing: image to PNG, PDF to PDF/A-2b with PDFBox, an office document
 * to PDF/A through LibreOffice, and the simple factory's refusal; veraPDF judges each PDF/A.
 */
class FormatOperationTest {

    /**
     * The fixture is started before the operation is built. The thread is joined, so when this
     * returns run has finished and the result, state and message are settled.
     */
    private static FormatOperation format(Blob input, FormatFactory factory) throws Exception {
        AppFixture.start();
        FormatOperation operation = new FormatOperation(input, factory);
        Thread thread = new Thread(operation);
        thread.start();
        thread.join();
        return operation;
    }

    /** The PDF/A flavour veraPDF finds in the bytes, read afresh. */
    private static Object flavour(Blob pdf) throws Exception {
        // The bytes are read again into a fresh MemoryBlob, so the flavour comes from the content
        // itself and not from metadata carried by the blob passed in. The value is null when no
        // flavour is found, as for the plain input.
        try (var stream = pdf.openStream()) {
            return new MemoryBlob(stream.readAllBytes(), "check.pdf").getMetadata().get("pyPdfaFlavour");
        }
    }

    @Test
    void pdfAndImageAreStandardizedWithPdfBoxAndTheSimpleFactoryRefusesPdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // Offsets are in points from the lower-left corner of the default page, which puts
                // the line near its top-left.
                content.newLineAtOffset(72, 700);
                content.showText("Zmluva");
                content.endText();
            }
            document.save(pdf);
        }
        Blob input = new MemoryBlob(pdf.toByteArray(), "zmluva.pdf");
        assertEquals(null, flavour(input));
        Blob archive = format(input, new PdfBoxFormatFactory()).get();
        // The target extension is appended to the whole input name rather than replacing it, so
        // zmluva.pdf becomes zmluva.pdf.pdf.
        assertEquals("zmluva.pdf.pdf", archive.getName());
        assertEquals("2b", flavour(archive).toString());

        // The pixels stay at zero; only the JPEG encoding matters to the conversion.
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpg);
        Blob png = format(new MemoryBlob(jpg.toByteArray(), "scan.jpg"), new PdfBoxFormatFactory()).get();
        assertTrue(png.isPng());
        assertEquals("scan.jpg.png", png.getName());

        // The same unconverted input is reused. The refusal shows up as a CANCELLED state with the
        // localized message, not as a thrown failure.
        FormatOperation refused = format(input, new SimpleFormatFactory());
        assertEquals(State.CANCELLED, fx(refused::getState));
        assertEquals(App.get().getResourceBundle().getString("formatoperation.not_supported"), fx(refused::getMessage));
    }

    @Test
    void officeDocumentBecomesPdfAThroughLibreOffice() throws Exception {
        // The directory is created if it is missing, and it is reused across runs.
        // Files.writeString encodes in UTF-8, which keeps the diacritics intact for the
        // conversion.
        Path dir = Files.createDirectories(Path.of("target/format-test"));
        File text = dir.resolve("list.txt").toFile();
        Files.writeString(text.toPath(), "Vážený pán starosta,\nposielam žiadosť.\n");
        FormatOperation operation = format(new FileBlob(text), new OfficeFormatFactory(null, 30));
        // The operation's message is passed as the assertion text, so a failed conversion reports
        // its reason.
        assertEquals(State.SUCCEEDED, fx(operation::getState), fx(operation::getMessage));
        assertTrue(operation.get().isPdf());
        assertEquals("2b", flavour(operation.get()).toString());
    }
}
