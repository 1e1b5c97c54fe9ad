/*
 * Tests the conversion of XML forms into XML data containers and the info lookup that drives their
 * views. Form packages are served by a local e-forms server whose address reaches the code through
 * the podpisujEformsUrl system property. start() launches the server, sets the property and clears
 * the cached schemas.gov.sk packages, so the first standardization has to download. All tests
 * share that cache and the property. The offline test therefore restores the property in finally
 * and fills the cache itself before going offline. The helpers build form blobs, run
 * FormatOperation and GetXmlInfoOperation synchronously, and edit or unpack containers.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import static com.meldetix.podpisuj.desktopapp.AppFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.AppFixture;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatOperation;
import com.meldetix.podpisuj.desktopapp.screen.BlobDataController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TreeView;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

import stubs.eforms.EformsStandIn;

/**
 * XML forms to XML data containers and their views, with packages downloaded from the e-form
 * stand-in into the cache.
 */
class EformTest {

    private static final String AGENDA = "http://schemas.gov.sk/form/App.GeneralAgenda/1.9";
    private static final String NOTICE = "http://schemas.gov.sk/form/App.Notice/1.0";

    private static EformsStandIn eforms;

    @BeforeAll
    static void start() throws Exception {
        AppFixture.start();
        eforms = EformsStandIn.start(0, Path.of("stubs/eforms/packages"));
        System.setProperty("podpisujEformsUrl", eforms.getUrl());
        // Clearing the cache forces a download, which the first test proves by finding schema.xsd
        // on disk afterwards.
        FileUtils.deleteDirectory(new File(App.CACHE_DIRECTORY, "eforms/schemas.gov.sk"));
    }

    @AfterAll
    static void stop() {
        eforms.stop();
    }

    private static Blob form(String namespace, String root, String body) {
        // body is inserted without escaping, so callers must pass well-formed fragments. root
        // names both the element and the file: "GeneralAgenda" gives GeneralAgenda.xml.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " xmlns=\"" + namespace + "\">" + body + "</" + root + ">";
        return new MemoryBlob(xml.getBytes(StandardCharsets.UTF_8), root + ".xml");
    }

    private static Blob agenda() {
        // Has both subject and text. The schema test shows that dropping text makes the form fail
        // validation.
        return form(AGENDA, "GeneralAgenda", "<subject>Ziadost</subject><text>Prosim o vybavenie.</text>");
    }

    private static Blob standardize(Blob xml) throws Exception {
        // The operation's result is the container blob that the assertions inspect.
        FormatOperation operation = new FormatOperation(xml, null, false);
        operation.run();
        return operation.get();
    }

    private static XmlInfo xmlInfo(Blob xml) throws Exception {
        GetXmlInfoOperation operation = new GetXmlInfoOperation(xml, GetXmlInfoOperation.Store.LOCAL_WITH_DOWNLOAD);
        operation.run();
        return operation.get();
    }

    /** The XML form inside a data container, as the blob data tree lists it. */
    private static Blob entry(Blob xdc) {
        // Relies on the container listing the XML form as its first contained blob.
        return xdc.getContainedBlobs().get(0);
    }

    private static Blob edit(Blob xdc, String regex, String replacement) throws Exception {
        // replaceFirst treats regex as a regular expression and changes only its first match. The
        // edited blob keeps the container's name.
        String text = new String(xdc.openStream().readAllBytes(), StandardCharsets.UTF_8);
        return new MemoryBlob(text.replaceFirst(regex, replacement).getBytes(StandardCharsets.UTF_8), xdc.getName());
    }

    private static String message(String key) {
        return App.get().getResourceBundle().getString(key);
    }

    @Test
    void standardizingAFormDownloadsItsPackageAndMakesAReferencedContainer() throws Exception {
        Blob xdc = standardize(agenda());

        assertTrue(xdc.isXmlDataContainer());
        // The container name is the full form file name with .xdcf appended.
        assertEquals("GeneralAgenda.xml.xdcf", xdc.getName());
        assertEquals("referenced", xdc.getMetadata().get("pyXmlDcUsedSchemas"));
        assertEquals(AGENDA, xdc.getMetadata().get("pyXmlDcXMLDataIdentifier"));
        assertEquals("1.9", xdc.getMetadata().get("pyXmlDcXMLDataVersion"));
        // The cached path is built from the namespace below eforms, then the root element name:
        // schemas.gov.sk/form/App.GeneralAgenda/1.9 followed by GeneralAgenda/schema.xsd.
        assertTrue(new File(App.CACHE_DIRECTORY, "eforms/schemas.gov.sk/form/App.GeneralAgenda/1.9/GeneralAgenda/schema.xsd").isFile());
    }

    @Test
    void aFormFailingItsSchemaGivesTheSchemaMessage() {
        // A subject with no text breaks the schema. The failure carries the localized validation
        // message and wraps the parser's SAXParseException.
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> standardize(form(AGENDA, "GeneralAgenda", "<subject>Bez textu</subject>")));

        assertEquals(message("formatoperation.formatting_not_possible.validation_error"), failure.getCause().getMessage());
        assertInstanceOf(SAXParseException.class, failure.getCause().getCause());
    }

    @Test
    void blobDataViewOfAContainerOffersTheSignAndPrintViews() throws Exception {
        Blob xdc = standardize(agenda());
        Node view = fx(() -> BlobDataController.loadFxml(xdc));
        // Selects the item on the JavaFX thread. The lambda returns null because fx expects a call
        // that returns a value.
        fx(() -> {
            @SuppressWarnings("unchecked") TreeView<Blob> tree = (TreeView<Blob>) view.lookup("#treeViewContainerEntries");
            // The root's first child's first child is the XML form entry inside the container, the
            // node whose selection fills in the visualization links.
            tree.getSelectionModel().select(tree.getRoot().getChildren().get(0).getChildren().get(0));
            return null;
        });
        Hyperlink sign = (Hyperlink) view.lookup("#linkVisualizeWithSignSchema");
        Hyperlink print = (Hyperlink) view.lookup("#linkVisualizeWithPrintSchema");
        // The links appear only after the info lookup finishes, so the test waits up to 30 seconds
        // for the print link to become visible.
        AppFixture.waitFor(() -> print.isVisible(), 30_000);
        assertEquals("HTML", fx(sign::getText));
        assertEquals("PDF", fx(print::getText));

        // what the two links run
        XmlInfo info = xmlInfo(entry(xdc));
        // Repeats by hand the transformations the two links trigger: XSLT to HTML that contains
        // the form text, and XSL-FO to PDF.
        String xml = new String(entry(xdc).openStream().readAllBytes(), StandardCharsets.UTF_8);
        try (InputStream signSchema = info.getSignPresentationSchema().openStream();
             InputStream printSchema = info.getPrintPresentationSchema().openStream()) {
            assertTrue(new String(XmlUtils.transformXmlUsingXslt(xml, signSchema), StandardCharsets.UTF_8).contains("Prosim o vybavenie."));
            // ISO_8859_1 maps each byte to one character, so the binary PDF decodes without loss
            // and its %PDF- header can be compared as text.
            assertTrue(new String(XmlUtils.transformXmlUsingXslFo(xml, printSchema), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        }
    }

    @Test
    void aDownloadedPackageIsUsedOfflineAndAMissingOneIsReported() throws Exception {
        // This first lookup runs while the server is still reachable, so the GeneralAgenda package
        // is in the cache before downloads are made to fail.
        xmlInfo(agenda());
        // Removes the Notice package so it can only be obtained by a download, which fails here.
        FileUtils.deleteDirectory(new File(App.CACHE_DIRECTORY, "eforms/schemas.gov.sk/form/App.Notice"));
        // Points downloads at an address that is expected to fail, so only cached packages can be
        // used.
        System.setProperty("podpisujEformsUrl", "http://127.0.0.1:9/nothing");
        try {
            assertEquals("1.9", xmlInfo(agenda()).getElectronicFormVersion());

            GetXmlInfoOperation missing = new GetXmlInfoOperation(form(NOTICE, "Notice", "<text>x</text>"), GetXmlInfoOperation.Store.LOCAL_WITH_DOWNLOAD);
            missing.run();
            // A missing package gives a null result and a not-found message, not an exception.
            assertNull(missing.get());
            assertEquals(message("getxmlinfooperation.not_found_or_not_available"), fx(missing::getMessage));
        } finally {
            // Restores the server address for the other tests, which share this property.
            System.setProperty("podpisujEformsUrl", eforms.getUrl());
        }
    }

    @Test
    void aBarePackageGivesAnEmbeddedContainerAndAManifestNeedsItsMetadata() throws Exception {
        // Notice yields an embedded container with no XMLDataIdentifier, and its info lookup finds
        // no print schema.
        Blob xdc = standardize(form(NOTICE, "Notice", "<text>Oznamujem zmenu adresy.</text>"));
        assertEquals("embedded", xdc.getMetadata().get("pyXmlDcUsedSchemas"));
        assertNull(xdc.getMetadata().get("pyXmlDcXMLDataIdentifier"));
        XmlInfo info = xmlInfo(entry(xdc));
        assertNull(info.getPrintPresentationSchema());

        // Copies the GeneralAgenda package under the Broken namespace and deletes its meta.xml.
        // The lookup then fails with the identification error, so a package is unusable without
        // that file.
        Path broken = Path.of(App.CACHE_DIRECTORY, "eforms/schemas.gov.sk/form/App.Broken/1.0/Broken");
        FileUtils.copyDirectory(new File("stubs/eforms/packages/App.GeneralAgenda/1.9"), broken.toFile());
        Files.delete(broken.resolve("meta.xml"));
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> xmlInfo(form("http://schemas.gov.sk/form/App.Broken/1.0", "Broken", "")));
        assertEquals(message("getxmlinfooperation.identification_error"), failure.getCause().getMessage());
    }

    @Test
    void aContainerWhoseSchemasDifferFromThePackageFailsItsDigestCheck() throws Exception {
        // Overwrites only the DigestValue of UsedXSDReference with a fixed value. $1 keeps the
        // original DigestMethod, so only the digest stops matching.
        Blob referenced = edit(standardize(agenda()), "UsedXSDReference DigestMethod=\"([^\"]*)\" DigestValue=\"[^\"]*\"",
                "UsedXSDReference DigestMethod=\"$1\" DigestValue=\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=\"");
        // In the embedded container, changes the first <h1> of the embedded content, so it no
        // longer matches the package.
        Blob embedded = edit(standardize(form(NOTICE, "Notice", "<text>x</text>")), "<h1>", "<h1>Zmena ");

        for (Blob xdc : new Blob[] {referenced, embedded}) {
            // Both kinds of container fail the lookup with the same localized validation message.
            ExecutionException failure = assertThrows(ExecutionException.class, () -> xmlInfo(entry(xdc)));
            assertEquals(message("getxmlinfooperation.validation_error"), failure.getCause().getMessage());
        }

        // the blob data view shows the same message instead of the links
        Node view = fx(() -> BlobDataController.loadFxml(entry(referenced)));
        Label label = (Label) view.lookup("#labelVisualization");
        AppFixture.waitFor(() -> label.isVisible(), 30_000);
        assertEquals(message("getxmlinfooperation.validation_error"), fx(label::getText));
    }
}
