/*
 * Converts a blob to PDF/A by running LibreOffice on a file on disk: a FileBlob's own file is used
 * as it is, and any other blob is first copied to a temp file. Office.convertFileToPdfArchive then
 * starts its own headless LibreOffice process for the call and writes the PDF to a second temp
 * file, which is returned as a FileBlob. canBootstrap only probes whether the configured
 * executable starts.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob.format;

import com.meldetix.podpisuj.desktopapp.io.AbstractBlob;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.FileBlob;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class OfficeFormatFactory implements FormatFactory {

	private final String officePath;
	private final int officeTimeout;

	public OfficeFormatFactory(String officePath, int officeTimeout) {
		this.officePath = officePath;
		this.officeTimeout = officeTimeout;
	}
	
	@Override
	public boolean canBootstrap() {
		return OfficeBootstrap.canBootstrap(officePath);
	}

	@Override
	public boolean canTransform(Blob blob) {
		return      blob.isImage()
				|| blob.isXml()
				|| blob.isTxt()
				|| blob.isPdf()
				|| blob.isRtf()
				|| blob.isMsWord()
				|| blob.isOpenDocumentWord()
		;
	}
	
	@Override
	public Blob convertDocumentToPdfArchive(Blob input) throws IOException {
		//Save input to a temp file.
		File file;
		// A FileBlob already has a file, so it is converted in place and never deleted. Other
		// blobs get a temp copy that is removed after a successful conversion.
		if (input instanceof FileBlob) {
			file = ((FileBlob) input).getFile();
		} else {
			file = AbstractBlob.createTempFile(input.getName());
			FileUtils.copyInputStreamToFile(input.openStream(), file);
		}

		//Convert the file to PDF/A.
		File pdf = AbstractBlob.createTempFile(file.getName() + ".pdf");
		try {
			Office.convertFileToPdfArchive(file.getAbsolutePath(), pdf.getAbsolutePath(), officePath, officeTimeout);
		} catch (Exception ex) {
			// Office declares a plain Exception, but this method only declares IOException, so
			// every failure is rethrown unchecked.
			throw new RuntimeException(ex);
		}
		//Cleanup input temp file if necessary.
		if (! (input instanceof FileBlob)) {
			file.delete();
		}

		//Return result.
		Blob output = new FileBlob(pdf);
		return output;
	}
}
