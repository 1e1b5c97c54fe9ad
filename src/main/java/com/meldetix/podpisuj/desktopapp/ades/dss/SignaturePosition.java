/*
 * Describes a visible PDF signature: its page, its origin and maximal size as fractions of the
 * page trim box, the signer text and an optional image. The constructor checks the fractions and
 * decodes the image once, flattening any transparency onto white and storing it as PNG with its
 * pixel size encoded in the document name. getSignatureImageParameters later opens the PDF to read
 * the page's trim box, turns the fractions into points, shrinks the image into at most a quarter
 * of the allowed width, then tries font sizes from 20 down to 12 until image plus text fit. Text
 * size is measured with AWT font metrics taken from a one-pixel scratch image.
 */
package com.meldetix.podpisuj.desktopapp.ades.dss;

import com.meldetix.podpisuj.desktopapp.io.BlobType;

import eu.europa.esig.dss.enumerations.ImageScaling;
import eu.europa.esig.dss.enumerations.SignerTextPosition;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.pades.DSSFont;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class SignaturePosition {
    /**
     * The image may take at most this share of the maximal signature width; the rest is left for
     * text.
     */
    private static final double IMAGE_AREA_MAX_RELATIVE_WIDTH = 0.25;

    /**
     * Zero-based page index; x, y, width and height below are fractions of the trim box, each in
     * the range 0 to 1.
     */
    public final int pageIndex;
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    private final String text;
    /**
     * Null when no image was supplied.
     */
    private final DSSDocument image;

    /**
     * Returns null for a null stream; otherwise decodes the image, closes the stream, and wraps
     * any IOException in a RuntimeException.
     */
    private static DSSDocument getImageDocument(InputStream inputStream) {
        if (inputStream == null) return null;

        try {
            try (var ignored = inputStream) {
                BufferedImage image = ImageIO.read(inputStream);

                // Image file may contain transparent pixels that would blend with PDF background rather than with white,
                // so we need to convert it to non-transparent one.
                BufferedImage nontransparentImage;

                if (image.getColorModel().hasAlpha()) {
                    nontransparentImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);

                    for (int y = 0; y < image.getHeight(); y++) {
                        for (int x = 0; x < image.getWidth(); x++) {
                            Color rgbaColor = new Color(image.getRGB(x, y), true);

                            // Blends each channel with white by alpha, for example red 255 at
                            // alpha 128 gives 255*128 + 255*127 = 65025, and green 0 gives 0 +
                            // 255*127 = 32385.
                            int r = rgbaColor.getRed() * rgbaColor.getAlpha() + Color.WHITE.getRed() * (255 - rgbaColor.getAlpha());
                            int g = rgbaColor.getGreen() * rgbaColor.getAlpha() + Color.WHITE.getGreen() * (255 - rgbaColor.getAlpha());
                            int b = rgbaColor.getBlue() * rgbaColor.getAlpha() + Color.WHITE.getBlue() * (255 - rgbaColor.getAlpha());

                            // Dividing by 255 brings the blended values back to 0..255, so the
                            // example pixel becomes (255, 127, 127).
                            Color rgbColor = new Color(r / 255, g / 255, b / 255);
                            nontransparentImage.setRGB(x, y, rgbColor.getRGB());
                        }
                    }
                } else {
                    // Opaque images are kept as decoded but are still re-encoded as PNG below.
                    nontransparentImage = image;
                }

                try (var outputStream = new ByteArrayOutputStream()) {
                    ImageIO.write(nontransparentImage, "PNG", outputStream);

                    // The following addition to name is intended for later extraction of image dimensions by getSignatureImageParameters method.
                    return new InMemoryDocument(outputStream.toByteArray(),
                            nontransparentImage.getWidth() + "." + nontransparentImage.getHeight() + ".png",
                            BlobType.IMAGE_PNG);
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rejects fractions outside 0..1 and negative page indexes; the image is decoded here, so a
     * bad image fails at construction rather than at signing.
     */
    public SignaturePosition(int pageIndex,
                             double x,
                             double y,
                             double width,
                             double height,
                             String text,
                             InputStream imageStream) {
        if (pageIndex < 0) throw new IllegalArgumentException();
        if (x < 0.0 || x > 1.0) throw new IllegalArgumentException();
        if (y < 0.0 || y > 1.0) throw new IllegalArgumentException();
        if (width < 0.0 || width > 1.0) throw new IllegalArgumentException();
        if (height < 0.0 || height > 1.0) throw new IllegalArgumentException();

        this.pageIndex = pageIndex;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.text = Objects.requireNonNull(text, "Signature text must not be null.");
        this.image = getImageDocument(imageStream);
    }

    public SignaturePosition(int pageIndex,
                             double x,
                             double y,
                             double width,
                             double height,
                             String text,
                             byte[] imageBuffer) {
        // A null buffer means no image, the same as a null stream.
        this(pageIndex, x, y, width, height, text, imageBuffer != null ? new ByteArrayInputStream(imageBuffer) : null);
    }

    public SignatureImageParameters getSignatureImageParameters(DSSDocument pdfToSign) throws IOException {
        Objects.requireNonNull(pdfToSign, "PDF to sign must not be null.");

        PDRectangle pageArea;

        // The PDF is loaded only to read one page's trim box and is closed right after.
        try (InputStream inputStream = pdfToSign.openStream();
             RandomAccessRead randomAccessRead = new RandomAccessReadBuffer(inputStream);
             PDDocument pdDocument = Loader.loadPDF(randomAccessRead)) {
            pageArea = pdDocument.getPage(pageIndex).getTrimBox();
        }

        Dimension signatureArea = null;

        SignatureImageTextParameters textParameters = new SignatureImageTextParameters();
        textParameters.setText(text);
        textParameters.setSignerTextPosition(SignerTextPosition.RIGHT);

        // Recovers the pixel size from the "width.height.png" name, for example "300.120.png"
        // gives 300 x 120; with no image the size is 0 x 0, which always counts as fitting below.
        Dimension imageDim = image != null ? new Dimension(Integer.parseInt(image.getName().split("\\.")[0]),
                                                           Integer.parseInt(image.getName().split("\\.")[1]))
                                           : new Dimension(0, 0);
        // For a 595 x 842 point trim box with width 0.5 and height 0.1 this gives 297 x 84, so the
        // image may be at most 74.25 points wide.
        Dimension maximalSignatureArea = new Dimension((int)(pageArea.getWidth() * width), (int)(pageArea.getHeight() * height));

        Dimension imageArea;
        double maximalImageAreaWidth = IMAGE_AREA_MAX_RELATIVE_WIDTH * maximalSignatureArea.width;

        // An image that already fits both the height and the quarter-width limit keeps its natural
        // size.
        if (imageDim.height <= maximalSignatureArea.height && ! (imageDim.width > maximalImageAreaWidth))
            imageArea = new Dimension(imageDim.width, imageDim.height);
        else {
            // First scales to the full allowed height, then, if still too wide, to the width
            // limit; a 300 x 120 image in the example above becomes 210 x 84, then 74 x 29.
            double scaleFactor = (double)maximalSignatureArea.height / imageDim.height;
            imageArea = new Dimension((int)(imageDim.width * scaleFactor),
                                      (int)(imageDim.height * scaleFactor));

            if (imageArea.width > maximalImageAreaWidth) {
                scaleFactor = maximalImageAreaWidth / imageDim.width;
                imageArea = new Dimension((int)(imageDim.width * scaleFactor),
                                          (int)(imageDim.height * scaleFactor));
            }
        }

        // Uses the largest font size that fits; if even size 12 does not fit, the size-12 layout
        // is kept anyway, so signatureArea is never null after the loop.
        for (float fontSize = 20.0f; fontSize >= 12.0f; fontSize--) {
            textParameters.getFont().setSize(fontSize);
            Dimension textArea = getTextDimension(textParameters);
            // The text sits right of the image, so the widths add up and the taller part sets the
            // height.
            signatureArea = new Dimension(imageArea.width + textArea.width, Math.max(imageArea.height, textArea.height));

            if (signatureArea.width <= maximalSignatureArea.width && signatureArea.height <= maximalSignatureArea.height)
                break;
        }

        var imageParameters = new SignatureImageParameters();
        imageParameters.getFieldParameters().setPage(pageIndex + 1);                            // In the beginning, page number is 1, not 0!!!
        imageParameters.getFieldParameters().setWidth(signatureArea.width);                           // Signature width in points (not pixels!).
        imageParameters.getFieldParameters().setHeight(signatureArea.height);                         // Signature height in points (not pixels!).
        // Origin is the fraction times the trim box size, for example x = 0.1 on a 595-point-wide
        // page gives 59.5.
        imageParameters.getFieldParameters().setOriginX((float)(pageArea.getWidth() * x));     // X coordinate of the top left corner of the signature.
        imageParameters.getFieldParameters().setOriginY((float)(pageArea.getHeight() * y));    // Y coordinate of the top left corner of the signature (all values in points (not pixels!)).
        imageParameters.setTextParameters(textParameters);
        imageParameters.setImage(image);
        imageParameters.setImageScaling(ImageScaling.ZOOM_AND_CENTER);

        return imageParameters;
    }

    /**
     * Measures the text at the font size currently set on the parameters, including padding.
     */
    private static Dimension getTextDimension(SignatureImageTextParameters textParameters) {
        DSSFont dssFont = textParameters.getFont();
        Font properFont = dssFont.getJavaFont().deriveFont(dssFont.getSize());
        return computeSize(getFontMetrics(properFont), textParameters.getText(), textParameters.getPadding());
    }

    /**
     * Width is the widest line plus padding on both sides, and height is the line height times the
     * line count plus padding twice; for example 2 lines at height 24 with padding 5 give 58, and
     * Dimension.setSize rounds fractional values up.
     */
    private static Dimension computeSize(FontMetrics fontMetrics, String text, float margin) {
        String[] lines = text.split("\\r?\\n");
        float width = 0.0f;

        for (String line : lines) {
            float lineWidth = fontMetrics.stringWidth(line);
            if (lineWidth > width) width = lineWidth;
        }

        width += margin * 2.0f;

        float height = fontMetrics.getHeight() * lines.length + margin * 2.0f;

        Dimension dimension = new Dimension();
        dimension.setSize(width, height);

        return dimension;
    }

    /**
     * The one-pixel image exists only to obtain a Graphics context for font metrics, and the
     * context is disposed once the metrics are read.
     */
    private static FontMetrics getFontMetrics(Font font) {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setFont(font);
        FontMetrics fontMetrics = g.getFontMetrics(font);
        g.dispose();
        return fontMetrics;
    }
}
