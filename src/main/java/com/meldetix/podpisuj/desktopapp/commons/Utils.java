package com.meldetix.podpisuj.desktopapp.commons;

import com.meldetix.podpisuj.desktopapp.io.Blob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;

import org.apache.commons.io.FilenameUtils;

/**
 * Shared helpers for text display, FXML loading, circle shapes and zip archives.
 */
public class Utils {
    /**
     * Workaround for normalized strings of accented on mac devices.
     *
     * @param string string to normalize
     * @return normalized string
     */
    public static String getDisplayString(String string) {
        // NFKC composes a letter plus a combining accent into one character, and also folds
        // compatibility forms, e.g. the "ﬁ" ligature into "fi". A null string throws only on macOS
        // and passes through elsewhere.
        return OSUtils.OS_TYPE == OSUtils.OSType.mac
                ? Normalizer.normalize(string, Normalizer.Form.NFKC) : string;
    }

    /**
     * Loads FXML for screen controller.
     * @param fxmlPath path of FXML file
     * @param controller screen controller object
     * @param resources resources bundle
     * @return parent of the controller
     * @param <T> expected parent type
     * @throws IOException if FXML file could not be loaded
     */
    public static <T> T loadFxmlForController(
            String fxmlPath,
            Object controller,
            ResourceBundle resources
    ) throws IOException {
        // assertions
        Objects.requireNonNull(fxmlPath, "FXML path must not be null.");
        Objects.requireNonNull(controller, "Screen controller must not be null.");
        Objects.requireNonNull(resources, "Resources must not be null.");

        // load FXML
        FXMLLoader fxmlLoader = new FXMLLoader(controller.getClass().getResource(fxmlPath));
        fxmlLoader.setResources(resources);
        fxmlLoader.setController(controller);
        // T is unchecked, so a wrong expected type fails with ClassCastException where the caller
        // assigns the result.
        return fxmlLoader.load();
    }

    /**
     * Loads FXML for screen controller.
     * Path is automatically detected based on controller name.
     *
     * @param controller screen controller object
     * @param resources resources bundle
     * @return parent of the controller
     * @param <T> expected parent type
     * @throws IOException if FXML file could not be loaded
     */
    public static <T> T loadFxmlForController(Object controller, ResourceBundle resources) throws IOException {
        // convert controller name to path
        String fxmlPath = "/fxml/" +
                controller.getClass().getSimpleName().toLowerCase().replace("controller", "") +
                ".fxml";
        return Utils.loadFxmlForController(fxmlPath, controller, resources);
    }

    /**
     * Creates circle control with specified parameters.
     *
     * @param radius radius of circle
     * @param strokeColor color of circle border, {@code null} for no border
     * @param fillColor color background of circle, {@code null} for no background
     * @return new instance of {@link Circle} with specified parameters
     */
    public static Circle createCircle(int radius, Color strokeColor, Color fillColor) {
        Circle circle = new Circle();
        circle.setRadius(radius);
        // fill color
        circle.setFill(fillColor != null ? fillColor : Color.TRANSPARENT);
        // stroke color
        if (strokeColor != null) {
            // stroke
            circle.setStroke(strokeColor);
            // An inside stroke keeps the outer diameter at 2 × radius; the 4-pixel border eats
            // into the fill.
            circle.setStrokeWidth(4);
            circle.setStrokeType(StrokeType.INSIDE);
        } else {
            circle.setStroke(null);
        }
        return circle;
    }
    /**
     * Compresses file determined from path into a zip archive determined at zipPath.
     *
     * @param file file to compress
     * @param outputZipPath path to which archive will be compressed
     * @throws IOException if one or more files could not be compressed into the archive
     */
    public static void compressFile(File file, String outputZipPath) throws IOException {
        // An existing archive at the output path is overwritten.
        try (
                FileOutputStream fos = new FileOutputStream(outputZipPath);
                ZipOutputStream zipOut = new ZipOutputStream(fos)
        ) {
            // The top entry is named after the file itself. A folder "docs" yields "docs/",
            // "docs/a.txt" and so on.
            compressFile(file, file.getName(), zipOut);
        }
    }

    /**
     * Compresses file into ZipOutputStream.
     *
     * @param file          file to be compressed
     * @param inputName     zip entry name of the file
     * @param zipOutputStream output stream of the zip
     * @throws IOException if file could not be compressed
     */
    private static void compressFile(File file, String inputName, ZipOutputStream zipOutputStream)
            throws IOException {
        // do not compress hidden files
        if (file.isHidden()) {
            // A hidden folder is skipped with all its contents. A hidden top-level file leaves an
            // empty archive.
            return;
        }

        // check if file is folder
        if (file.isDirectory()) {
            // A zip entry counts as a folder only when its name ends in "/".
            if (inputName.endsWith("/")) {
                zipOutputStream.putNextEntry(new ZipEntry(inputName));
            } else {
                zipOutputStream.putNextEntry(new ZipEntry(inputName + "/"));
            }
            zipOutputStream.closeEntry();

            // recursively compress contents of folder
            File[] files = file.listFiles();
            // listFiles returns null when the folder cannot be listed, and such a folder is stored
            // empty.
            if (files != null) {
                for (File childFile : files) {
                    compressFile(childFile, inputName + "/" + childFile.getName(), zipOutputStream);
                }
            }
            return;
        }

        // compress file
        boolean beforeFirstRead = true;
        // The entry is added only after the file opens, so a file that cannot be opened leaves no
        // entry. The next putNextEntry or the stream close ends the open entry.
        try (FileInputStream fis = new FileInputStream(file)) {
            ZipEntry zipEntry = new ZipEntry(inputName);
            zipOutputStream.putNextEntry(zipEntry);

            // write file
            byte[] data = new byte[1024];
            int dataLength;
            while ((dataLength = fis.read(data)) >= 0) {
                beforeFirstRead = false;
                zipOutputStream.write(data, 0, dataLength);
            }
        } catch (IOException ex) {
            // ignore locked files that cannot be read in first place
            if (!(beforeFirstRead && ex.getMessage().contains("lock"))) {
                throw ex;
            }
        }
    }

    /**
     * Uncompresses blob and it's inner files as a zip file.
     *
     * @param zipBlob blob to uncompress
     * @param outputDirPath output directory where files will be uncompressed
     * @throws IOException if an I/O error occurred during blob/file reading/writing
     */
    public static void uncompressBlob(Blob zipBlob, String outputDirPath) throws IOException {
        // output directory
        File outputDir = new File(outputDirPath);

        // One buffer serves every entry, since entries are read one after another.
        byte[] buffer = new byte[1024];

        // uncompress file
        try (
                InputStream bis = zipBlob.openStream();
                ZipInputStream zis = new ZipInputStream(bis)
        ) {
            ZipEntry zipEntry;

            while ((zipEntry = zis.getNextEntry()) != null) {
                // The path is checked before any folder or file is created for the entry.
                File unzippedFile = uncompressZipEntry(zipEntry, outputDir);

                // folder entries only create the folder
                if (zipEntry.isDirectory()) {
                    if (!unzippedFile.isDirectory()) {
                        unzippedFile.mkdirs();
                    }
                    continue;
                }

                // create all non existing folders
                // else you will hit FileNotFoundException for compressed folder
                File unzippedFileDir = new File(FilenameUtils.getFullPathNoEndSeparator(unzippedFile.getCanonicalPath()));
                if (!unzippedFileDir.isDirectory()) {
                    unzippedFileDir.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(unzippedFile);
                int len;
                // At the end of the current entry, read returns -1, so each loop copies exactly
                // one entry.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
            }
        }
    }

    /**
     * Rejects names that resolve outside outputDir, such as "../x" or absolute paths. Canonical
     * paths resolve "..", and the added separator stops "/out" from accepting "/out2/x". A name
     * that resolves to outputDir itself is rejected too.
     */
    private static File uncompressZipEntry(ZipEntry zipEntry, File outputDir) throws IOException {
        File unzippedFile = new File(outputDir, zipEntry.getName());

        String outputDirPath = outputDir.getCanonicalPath();
        String unzippedFilePath = unzippedFile.getCanonicalPath();
        if (!unzippedFilePath.startsWith(outputDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        return unzippedFile;
    }
}
