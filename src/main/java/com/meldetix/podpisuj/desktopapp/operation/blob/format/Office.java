package com.meldetix.podpisuj.desktopapp.operation.blob.format;

import com.sun.star.beans.PropertyState;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LibreOffice/UNO/OpenOffice helpers.
 */
class Office {
	
	/**
	 * The anonymous subclass yields this class, so the logger is named after it without repeating
	 * the class name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	/**
	 * Method to load an UNO component context and create XDesktop.
	 * 
	 * @param xContext The component context to use.
	 * @return The XDesktop object on which applications for LibreOffice/UNO can load components.
	 * @throws Exception When the desktop cannot be created.
	 */
	private static XDesktop load(XComponentContext xContext) throws Exception {
		// The failure is logged here and rethrown, so the caller's finally blocks still run.
		try {
			XMultiComponentFactory xMCF = xContext.getServiceManager();
			Object oDesktop = xMCF.createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
			// queryInterface returns null instead of throwing when the object does not offer
			// XDesktop.
			XDesktop xDesktop = UnoRuntime.queryInterface(XDesktop.class, oDesktop);
			return xDesktop;
		} catch (Exception ex) {
			logger.error("Could not load LibreOffice desktop", ex);
			throw ex;
		}
	}

	/**
	 * Closes the LibreOffice desktop.
	 * 
	 * @param desktop The XDesktop object.
	 */
	private static void closeDesktop(XDesktop desktop) {
		try {
			// terminate returns false when termination is refused. That is only logged, because
			// the caller destroys the process afterwards anyway.
			boolean isTerminated = desktop.terminate();
			if (!isTerminated) {
				logger.warn("LibreOffice desktop is not terminated");
			}
		} catch (DisposedException ex) {
			logger.warn("Could not terminate LibreOffice desktop (already disposed)", ex);
		} catch (Exception ex) {
			logger.warn("Could not terminate LibreOffice desktop", ex);
		}
	}

	/**
	 * Method to convert files to PDF/A using LibreOffice/UNO.
	 * 
	 * @param inputFilePath  The file to convert.
	 * @param outputFilePath The converted PDF/A document.
	 */
	static synchronized void convertFileToPdfArchive(final String inputFilePath, final String outputFilePath, final String officePath, final int officeTimeout) throws Exception {
		//Create a new LibreOffice instance
		OfficeBootstrap customBootstrap = new OfficeBootstrap(officePath, officeTimeout);
		// The nesting sets the teardown order. The document is closed first, then the desktop is
		// terminated, and last the process is killed and its profile deleted. Each step runs even
		// if an earlier one throws.
		try {
			//Get XDesktop
			XDesktop xDesktop = load(customBootstrap.getXComponentContext());
			try {
				XComponentLoader xComponentLoader = UnoRuntime.queryInterface(XComponentLoader.class, xDesktop);
				XComponent document = loadDocument(xComponentLoader, inputFilePath);
				try {
					// Create a document handler.
					XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, document);
					// Store arguments: overwrite an existing output file, export with the Writer
					// PDF filter, and pass the filter options built below.
					PropertyValue[] propertyValues = new PropertyValue[3];
					
					propertyValues[0] = new PropertyValue();
					propertyValues[0].Name = "Overwrite";
					propertyValues[0].Value = true;
					
					propertyValues[1] = new PropertyValue();
					propertyValues[1].Name = "FilterName";
					propertyValues[1].Value = "writer_pdf_Export";
					
					// Create an array for the property/arguments for the filter.
					propertyValues[2] = new PropertyValue();
					propertyValues[2].Name = "FilterData";

					List<PropertyValue> filterParams = new ArrayList<>();

					PropertyValue property = new PropertyValue();
					property.Name = "PageRange";
					property.Value = "";
					filterParams.add(property);
					
					property = new PropertyValue();
					property.Name = "UseLosslessCompression";
					property.Value = true;
					filterParams.add(property);

					property = new PropertyValue();
					property.Name = "ReduceImageResolution";
					property.Value = true;
					filterParams.add(property);

					property = new PropertyValue();
					property.Name = "MaxImageResolution";
					property.Value = 300;	
					filterParams.add(property);

					property = new PropertyValue();
					property.Name = "Watermark";
					property.Value = "";
					filterParams.add(property);

					property = new PropertyValue();
					property.Name = "SelectPdfVersion";
					property.Value = 2; // Convert to PDF/A.
					filterParams.add(property);

					// FilterData is carried as a PropertyValue array, so the list is converted
					// here.
					propertyValues[2].Value = filterParams.toArray(new PropertyValue[0]);

					// Convert file to PDF.
					String outputFileURI = Paths.get(outputFilePath).toUri().toString();
					// storeToURL writes a copy to the file URL and leaves the loaded document
					// open; the finally block closes it.
					xStorable.storeToURL(outputFileURI, propertyValues);
				} finally {
					closeDocument(document);
				}
			} finally {
				//Close the LibreOffice instance if it is alive
				if (customBootstrap.getProcess().isAlive()) {
					// The desktop is only terminated while the process lives, since a dead process
					// cannot answer the remote call.
					closeDesktop(xDesktop);
				}
			}
		} finally {
			// Cleanup errors are logged and never thrown, so they cannot hide an exception from
			// the conversion itself.
			try {
				//Terminate the LibreOffice instance
				customBootstrap.getProcess().destroy();
				//Wait A litle (100ms) to make sure process is properly terminated.
				Thread.sleep(100);
				//Cleanup our mess.
				FileUtils.deleteDirectory(customBootstrap.getProfilePath());
			} catch (Exception ex) {
				logger.warn("Could not terminate LibreOffice process or perform cleanup", ex);
			}
		}
	}

	/**
	 * Load the XComponent identified by the LibreOffice file path. 
	 * 
	 * @param loader The component loader.
	 * @param filePath The path to the file.
	 * @return The loaded document.
	 */
	private static XComponent loadDocument(XComponentLoader loader, String filePath)
		throws com.sun.star.lang.IllegalArgumentException
		, IOException 
	{
		PropertyValue[] propertyValues = new PropertyValue[2];
		
		propertyValues[0] = new PropertyValue();
		propertyValues[0].Name = "Hidden";
		propertyValues[0].Value = true;
		
		propertyValues[1] = new PropertyValue();
		propertyValues[1].Name = "ReadOnly";
		propertyValues[1].Value = true;

		//Open document to convert.
		String fileURI = Paths.get(filePath).toUri().toString();
		// "_blank" opens the file in a new frame. Hidden and ReadOnly keep that frame invisible
		// and the source file unmodified.
		XComponent document = loader.loadComponentFromURL(fileURI, "_blank", 0, propertyValues);
		return document;
	}

	/**
	 * Closes an XComponent.
	 * 
	 * @param document The XComponent. 
	 */
	private static void closeDocument(XComponent document) {
		try {
			//Convert it to XCloseable.
			XCloseable xCloseable = UnoRuntime.queryInterface(XCloseable.class, document);
			// Components without XCloseable are left as they are.
			if (xCloseable != null) { 
				//Close it.
				try {
					// With false, ownership is not handed over on a veto, so a vetoed document
					// simply stays open and the veto is logged.
					xCloseable.close(false);
				} catch (CloseVetoException ex) {
					logger.warn("Could not close document", ex);
				}
			}
		} catch (DisposedException ex) {
			logger.warn("Could not close document (already disposed)", ex);
		} catch (Exception ex) {
			// Any other failure is only logged, so closing never replaces an exception raised by
			// the conversion.
			logger.error("Could not close document", ex);
		}
	}
}
