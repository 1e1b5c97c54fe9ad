/*
 * Rebuilds a PDF as an image-only PDF/A-2b document. The input is parsed as a PDF and each page is
 * rendered at 200 DPI. Each rendered page is embedded as a JPEG, or losslessly when the quality is
 * null, and drawn to fill a new page of matching size. XMP metadata, an sRGB output intent, mark
 * info and an empty structure tree are then added to the catalog, and the result is saved into an
 * in-memory blob named after the input.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob.format;

import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.impl.XMPMetaImpl;
import com.adobe.internal.xmp.options.SerializeOptions;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.BlobType;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfBoxFormatFactory implements FormatFactory {

	private static final Logger logger = LoggerFactory.getLogger(PdfBoxFormatFactory.class);

	/**
	 * A null value selects LosslessFactory; otherwise the value is the JPEGFactory quality, and
	 * the no-argument constructor uses 0.75.
	 */
	private final Float jpegCompressionQuality;

	public PdfBoxFormatFactory() {
		this(0.75f);
	}

	public PdfBoxFormatFactory(Float jpegCompressionQuality) {
		this.jpegCompressionQuality = jpegCompressionQuality;
	}

	@Override
	public boolean canTransform(Blob blob) {
		return    blob.isImage()
				|| blob.isXml()
				|| blob.isPdf()
		;
	}

	@Override
	public boolean canBootstrap() {
		// No external process is needed, so this always reports true.
		return true;
	}

	@Override
	public Blob convertDocumentToPdfArchive(Blob input) {
		try {
			// The output stays open until it is saved at the end. The inner block closes the input
			// once all pages are rendered, because the images already belong to the output.
			try (

				//Create the output document containing the images as PDF_A2b pages.
				PDDocument output = new PDDocument();
			) {
				//Prepare input document.
				try (
					InputStream inputDocumentStream = input.openStream();
					RandomAccessRead randomAccessRead = new RandomAccessReadBuffer(inputDocumentStream);
					PDDocument inputDocument = Loader.loadPDF(randomAccessRead);
				) {
					PDFRenderer inputDocumentPDFRenderer = new PDFRenderer(inputDocument);

					//Convert all pages from the input document to image.
					for (int i = 0; i < inputDocument.getNumberOfPages(); i++) {
						// At 200 DPI an A4 page of 595 by 842 points renders to about 1653 by 2339
						// pixels (595 / 72 × 200).
						BufferedImage pageBufferedImage = inputDocumentPDFRenderer.renderImageWithDPI(i, 200);

						//Create a lightweight image.
						PDImageXObject pageImageObject;
						if (jpegCompressionQuality == null) {
							pageImageObject = LosslessFactory.createFromImage(output, pageBufferedImage);
						} else {
							pageImageObject = JPEGFactory.createFromImage(output, pageBufferedImage, jpegCompressionQuality);
						}

						//Swap width and height for pages rotated by 90 or 270 degrees.
						PDPage outputDocumentPage;
						// The rendered image already shows the page turned, while the new page
						// carries no rotation. So width and height are swapped: a 595 × 842 media
						// box with rotation 90 becomes a 842 × 595 page.
						if (inputDocument.getPage(i).getRotation() == 90 || inputDocument.getPage(i).getRotation() == 270) {
							outputDocumentPage = new PDPage(new PDRectangle(
								// x
								inputDocument.getPage(i).getMediaBox().getLowerLeftX(),
								// y
								inputDocument.getPage(i).getMediaBox().getLowerLeftY(),
								// width
								inputDocument.getPage(i).getMediaBox().getHeight(),
								// height
								inputDocument.getPage(i).getMediaBox().getWidth()
							));
						} else {
							outputDocumentPage = new PDPage(inputDocument.getPage(i).getMediaBox());
						}

						output.addPage(outputDocumentPage);

						try (PDPageContentStream outputDocumentPageContentStream = new PDPageContentStream(output, outputDocumentPage)) {
							// The image is stretched to the full media box width and height, so
							// the page shows only the raster and no text.
							outputDocumentPageContentStream.drawImage(pageImageObject, 0, 0
								, outputDocumentPage.getMediaBox().getWidth()
								, outputDocumentPage.getMediaBox().getHeight()
							);
						}
					}
				}

				//Set document informaton.
				XMPMeta metadata = new XMPMetaImpl();
				// CreatorTool is written only when the input metadata has that key.
				if (input.getMetadata().get("pyPdfCreatorTool") != null) {
					metadata.setProperty("http://ns.adobe.com/xap/1.0/", "CreatorTool", input.getMetadata().get("pyPdfCreatorTool").toString());
				}
				metadata.setProperty("http://ns.adobe.com/pdf/1.3/", "Producer", "Podpisuj");

				//Define PDFA id.
				metadata.setProperty("http://www.aiim.org/pdfa/ns/id/", "part", 2);
				metadata.setProperty("http://www.aiim.org/pdfa/ns/id/", "conformance", "B");
				PDDocumentCatalog catalog = output.getDocumentCatalog();

				//Set PDFA info in document metadata.
				try (ByteArrayOutputStream metadataOutput = new ByteArrayOutputStream()) {
					XMPMetaFactory.serialize(metadata, metadataOutput, new SerializeOptions().setUseCanonicalFormat(true));

					PDMetadata metadataStream = new PDMetadata(output);
					metadataStream.importXMPMetadata(metadataOutput.toByteArray());
					catalog.setMetadata(metadataStream);
				}

				//Set color profile.
				try (
					InputStream colorProfile = PdfBoxFormatFactory.class.getResourceAsStream("/sRGB_IEC61966-2-1_black_scaled.icc");
				) {
					PDOutputIntent intent = new PDOutputIntent(output, colorProfile);
					intent.setInfo("sRGB IEC61966-2.1");
					intent.setOutputCondition("sRGB IEC61966-2.1");
					intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
					intent.setRegistryName("http://www.color.org");
					catalog.addOutputIntent(intent);
				}

				//Set the document marked tag.
				PDMarkInfo markInfo = new PDMarkInfo();
				// The document is flagged as marked, and together with the empty structure tree
				// root this gives the catalog the tagging entries.
				catalog.setMarkInfo(markInfo);
				catalog.getMarkInfo().setMarked(true);

				//Define the document structure tree.
				catalog.setStructureTreeRoot(new PDStructureTreeRoot());

				//Finally return PDF output.
				try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
					output.save(outputStream);
					// The name only gets ".pdf" appended, so an input named "scan.pdf" yields
					// "scan.pdf.pdf".
					Blob result = new MemoryBlob(outputStream.toByteArray(), input.getName() + ".pdf",
						BlobType.APPLICATION_PDF
					);
					return result;
				}
			}
		} catch (Exception ex) {
			// Every checked failure, from parsing through saving, is rethrown as an unchecked
			// RuntimeException.
			throw new RuntimeException(ex);
		}
	}
}
