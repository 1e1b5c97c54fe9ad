/*
 * Opens files and blobs in their default application, shows them in the system file manager, or
 * previews them, using operating-system commands chosen by OSUtils.OS_TYPE. It also picks a
 * file-type icon for a blob. The blob methods first turn the blob into a file through
 * getFileFromBlob, then pass that file to the matching File overload. The MIME-to-extension map
 * names both the icon resources and the temporary files. The public actions log failures instead
 * of throwing them, apart from the null checks at entry.
 */
package com.meldetix.podpisuj.desktopapp.commons;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.io.AbstractBlob;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.BlobType;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;

import eu.europa.esig.dss.enumerations.MimeType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.scene.image.Image;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileViewer {
    /**
     * This resolves to FileViewer itself, because the enclosing class of the anonymous class is
     * this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    /**
     * Maps a MIME type to a file extension without a leading dot. The XDCF entry holds a two-part
     * extension, which getFileFromBlob matches by its last part.
     */
    private static final Map<MimeType, String> extensionByMimeType = new HashMap<>();

    static {
        extensionByMimeType.put(BlobType.APPLICATION_MSWORD, "doc");
        extensionByMimeType.put(BlobType.APPLICATION_OCTET_STREAM, "bin");
        extensionByMimeType.put(BlobType.APPLICATION_PDF, "pdf");
        extensionByMimeType.put(BlobType.APPLICATION_RTF, "rtf");
        extensionByMimeType.put(BlobType.APPLICATION_VND_ETSI_ASIC_E_ZIP, "asice");
        extensionByMimeType.put(BlobType.APPLICATION_VND_ETSI_ASIC_S_ZIP, "asics");
        extensionByMimeType.put(BlobType.APPLICATION_VND_GOV_SK_XMLDATACONTAINER_XML, "xml.xdcf");
        extensionByMimeType.put(BlobType.APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT, "odt");
        extensionByMimeType.put(BlobType.APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_WORDPROCESSINGML_DOCUMENT, "docx");
        extensionByMimeType.put(BlobType.APPLICATION_XML, "xml");
        extensionByMimeType.put(BlobType.APPLICATION_ZIP, "zip");
        extensionByMimeType.put(BlobType.IMAGE_BMP, "bmp");
        extensionByMimeType.put(BlobType.IMAGE_GIF, "gif");
        extensionByMimeType.put(BlobType.IMAGE_JPEG, "jpg");
        extensionByMimeType.put(BlobType.IMAGE_PNG, "png");
        extensionByMimeType.put(BlobType.IMAGE_TIFF, "tiff");
        extensionByMimeType.put(BlobType.TEXT_PLAIN, "txt");
    }

    /**
     * Retrieves icon of the blob.
     * Blob type is checked, if it is not found, blob name extension is checked.
     * If that fails, general file icon will be returned.
     *
     * @param blob blob to retrieve icon for, must not be {@code null} and type must be set
     * @return icon of the blob
     */
    public static Image getBlobIcon(Blob blob) {
        // Each fallback is reached by an exception. A missing resource, or a type absent from the
        // map, gives a null stream, which Image rejects, so control moves to the next catch. Null
        // is returned only when the bin icon also fails.
        try { // blob type
            try (InputStream inputStream = FileViewer.class.getResourceAsStream(
                            "/icons/filetypes/" + extensionByMimeType.get(blob.getMimeType()) + ".png"
            )) {
                return new Image(inputStream);
            }
        } catch (Exception ex) { // blob name extension
            try {
                // For a blob named "scan.JPG", this looks for jpg.png. An extension with no icon
                // resource fails again and falls through to the bin icon.
                try (InputStream inputStream = FileViewer.class.getResourceAsStream(
                                "/icons/filetypes/" + FilenameUtils.getExtension(blob.getName()).toLowerCase() + ".png"
                )) {
                    return new Image(inputStream);
                }
            } catch (Exception ex2) { // binary file otherwise
                try {
                    try (InputStream inputStream = FileViewer.class.getResourceAsStream(
                            "/icons/filetypes/bin.png"
                    )) {
                        return new Image(inputStream);
                    }
                } catch (Exception ex3) { // return no image
                    return null;
                }
            }
        }
    }

    private static File getFileFromBlob(Blob blob) throws IOException {
        // get file
        File file;
        // A FileBlob's own file is returned, and no temporary file is written here.
        if (blob instanceof FileBlob) {
            file = ((FileBlob)blob).getFile();
        } else {
            // check extensions
            String actualExt = FilenameUtils.getExtension(blob.getName()).toLowerCase();
            String commonExt = extensionByMimeType.get(blob.getMimeType());
            String helperExt = "";

            // get extension for blob with same mime type
            if (commonExt != null && (
                    actualExt.isEmpty() ||
                    !commonExt.equals(actualExt) &&
                    !commonExt.endsWith("." + actualExt)
            )) {
                // The known extension is appended only when the name has no extension or has a
                // different one. A PDF blob "contract" becomes "contract.pdf". An XDCF blob
                // "form.xdcf" stays as it is, because "xml.xdcf" ends with ".xdcf". A PDF blob
                // "notes.txt" becomes "notes.txt.pdf". Unmapped types keep their name.
                helperExt = "." + commonExt;
            }

            // create temporary file
            file = AbstractBlob.createTempFile(blob.getName() + helperExt);
            // The content is written to the temporary path so that an external program can open
            // it. Any exception reaches the calling public method, which logs it.
            blob.save(file.getAbsolutePath());
        }
        return file;
    }

    /**
     * The launched process is not waited for, and its exit status is not checked.
     */
    public static void showInManager(File file) {
        Objects.requireNonNull(file, "File must not be null.");

        try {
            switch (OSUtils.OS_TYPE) {
                case windows:
                    Runtime.getRuntime().exec(
                            new String[]{"explorer.exe", "/select,", file.getAbsolutePath()}
                    );
                    break;
                case mac:
                    Runtime.getRuntime().exec(
                            new String[]{"open", "-R", file.getAbsolutePath()}
                    );
                    break;
                case linux:
                    // Nautilus is used only when its binary exists at this fixed path, where -s
                    // selects the file. Otherwise xdg-open opens the parent directory, and the
                    // file is not selected.
                    if (new File("/usr/bin/nautilus").isFile()) {
                        Runtime.getRuntime().exec(
                                new String[]{"nautilus", "-s", file.getAbsolutePath()}
                        );
                    } else {
                        Runtime.getRuntime().exec(
                                new String[]{"xdg-open", FilenameUtils.getFullPathNoEndSeparator(file.getAbsolutePath())}
                        );
                    }
                    break;
                default:
                    // This is thrown inside the try, so it is logged like a launch failure. A null
                    // OS_TYPE makes the switch throw NullPointerException, which is logged the
                    // same way.
                    throw new RuntimeException("No mechanism defined for showing files for OS " + OSUtils.OS_TYPE);
            }
        } catch (Exception ex) {
            logger.error("Could not show file " + file.getName() + "(" + file.getAbsolutePath() + ") in manager", ex);
        }
    }

    public static void showInManager(Blob blob) {
        Objects.requireNonNull(blob, "Blob must not be null.");

        try {
            // show file in manager
            showInManager(getFileFromBlob(blob));
        } catch (Exception ex) {
            logger.error("Could not show blob " + blob.getName() + (blob instanceof FileBlob ? "(" + ((FileBlob)blob).getAbsolutePath() + ")" : "") + " in manager", ex);
        }
    }

    /**
     * Windows opens the file through rundll32 with the url.dll FileProtocolHandler entry, and
     * macOS uses open. Linux takes the default branch, which passes a file URI to the JavaFX
     * HostServices of App.get().
     */
    public static void show(File file) {
        Objects.requireNonNull(file, "File must not be null.");

        try {
            switch (OSUtils.OS_TYPE) {
                case windows:
                    Runtime.getRuntime().exec(
                            new String[]{"rundll32", "url.dll,FileProtocolHandler", file.getAbsolutePath()}
                    );
                    break;
                case mac:
                    Runtime.getRuntime().exec(
                            new String[]{"open", file.getAbsolutePath()}
                    );
                    break;
                default:
                    App.get().getHostServices().showDocument(file.toURI().toString());
                    break;
            }
        } catch (Exception ex) {
            logger.error("Could not show file " + file.getName() + "(" + file.getAbsolutePath() + ")", ex);
        }
    }

    public static void show(Blob blob) {
        Objects.requireNonNull(blob, "Blob must not be null.");

        try {
            // show file
            show(getFileFromBlob(blob));
        } catch (Exception ex) {
            logger.error("Could not show blob " + blob.getName() + (blob instanceof FileBlob ? "(" + ((FileBlob)blob).getAbsolutePath() + ")" : "") + " in manager", ex);
        }
    }

    /**
     * This method does not catch, so a failed qlmanage launch propagates to showPreview(Blob),
     * which logs it. On macOS, qlmanage -p shows a Quick Look preview.
     */
    private static void showPreview(File file) throws IOException {
        switch (OSUtils.OS_TYPE) {
            case mac:
                Runtime.getRuntime().exec(
                        new String[]{"qlmanage", "-p", file.getAbsolutePath()}
                );
                break;
            default: // no preview elsewhere, the file is opened instead
                // show catches and logs its own failures, so nothing propagates from this branch.
                show(file);
            break;
        }
    }

    public static void showPreview(Blob blob) {
        Objects.requireNonNull(blob, "Blob must not be null.");

        try {
            // show file
            showPreview(getFileFromBlob(blob));
        } catch (Exception ex) {
            logger.error("Could not show blob " + blob.getName() + (blob instanceof FileBlob ? "(" + ((FileBlob)blob).getAbsolutePath() + ")" : "") + " in manager", ex);
        }
    }
}
