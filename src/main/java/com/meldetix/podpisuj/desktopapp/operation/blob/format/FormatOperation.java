/*
 * Runs one format conversion on a single input blob and reports progress through localized
 * messages. The constructor cancels at once if the blob's type cannot be converted. execute
 * returns inputs that are already archival unchanged, chooses a FormatFactory from user settings
 * if none was given, and then branches on the blob type. Images go to PNG. XML is resolved to its
 * schemas, validated, and wrapped in an XDC. Everything else goes to a PDF archive. Two external
 * metadata keys are copied onto the result.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob.format;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.operation.OperationException;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.BlobToBlobOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.GetXmlInfoOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.XmlInfo;

import java.io.InputStream;
import java.util.List;

import org.xml.sax.SAXParseException;

public class FormatOperation extends BlobToBlobOperation {
    
    /**
     * Not final because execute fills it in from user settings when the constructor received null.
     */
    private FormatFactory formatFactory;
    /**
     * Decides which schema store GetXmlInfoOperation uses: the embedded store only, or a local
     * store that may download.
     */
    private final boolean embeddedStoreOnly;

    public FormatOperation(Blob input, FormatFactory formatFactory, boolean embeddedStoreOnly) {
        super(List.of(input), new ProFormaOperationRecorder());
        
        this.formatFactory = formatFactory;
        this.embeddedStoreOnly = embeddedStoreOnly;
        
        // An input that fails FormatFactory.isTransformable is cancelled here at construction,
        // with no conversion attempted.
        if (!FormatFactory.isTransformable(input)) {
            cancel(App.get().getResourceBundle().getString(
                    "formatoperation.not_possible"));
        } else {
            updateMessage(App.get().getResourceBundle().getString(
                    "formatoperation.ready"));
        }
    }
    
    /**
     * Defaults to the embedded schema store only.
     */
    public FormatOperation(Blob input, FormatFactory formatFactory) {
        this(input, formatFactory, true);
    }
    
    @Override
    protected Blob execute() {
        try {
            // The input itself is returned, so no metadata needs copying in this case.
            if (FormatFactory.isTransformed(getFirstInput())) {
                updateMessage(App.get().getResourceBundle().getString(
                        "formatoperation.not_necessary"));
                return getFirstInput();
            }
            
            // The factory is resolved on the first execute. Office conversion also takes the
            // configured path and timeout, and any class other than the two named falls back to
            // SimpleFormatFactory.
            if (formatFactory == null) {
                if (UserData.getFormatFactory().equals(OfficeFormatFactory.class)) {
                    formatFactory = new OfficeFormatFactory(
                            UserData.getOfficePath(), UserData.getOfficeTimeout());
                } else if (UserData.getFormatFactory().equals(PdfBoxFormatFactory.class)) {
                    formatFactory = new PdfBoxFormatFactory();
                } else {
                    formatFactory = new SimpleFormatFactory();
                }
            }
            
            Blob formattedBlob;
            
            if (getFirstInput().isImage()) {
                updateMessage(App.get().getResourceBundle().getString(
                        "formatoperation.png.formatting_in_progress"));
                
                Thread.sleep(200);
                
                formattedBlob = formatFactory.convertImageToPng(getFirstInput());
                
                if (formattedBlob == null) {
                    throw new OperationException(App.get().getResourceBundle()
                            .getString("formatoperation.not_successful"));
                }
                
                updateMessage(App.get().getResourceBundle().getString(
                        "formatoperation.png.formatting_finished"));
            } else if (getFirstInput().isXml()) {
                GetXmlInfoOperation getXmlInfoOperation = new GetXmlInfoOperation(
                        getFirstInput(),
                        embeddedStoreOnly ?
                                GetXmlInfoOperation.Store.EMBEDDED :
                                GetXmlInfoOperation.Store.LOCAL_WITH_DOWNLOAD
                );
                
                getXmlInfoOperation.start();
                // get() takes the result of the schema lookup. A null result means no XSD or XSLT
                // was found for this XML.
                XmlInfo xmlInfo = getXmlInfoOperation.get();
                
                if (xmlInfo == null) {
                    throw new OperationException(App.get().getResourceBundle()
                            .getString("formatoperation.xdc.formatting_not_possible.schemas_not_found"));
                }

                // validation of input XML against XSD
                try (InputStream xml = getFirstInput().openStream();
                     InputStream xsd = xmlInfo.getXmlSchemaDefinition().openStream()) {
                    XmlUtils.validateXml(xml, xsd);
                } catch (SAXParseException ex) {
                    throw new OperationException(App.get().getResourceBundle()
                            .getString("formatoperation.formatting_not_possible.validation_error"), ex);
                }
                
                updateMessage(App.get().getResourceBundle().getString(
                        "formatoperation.xdc.formatting_in_progress"));
                
                Thread.sleep(200);

                // Both streams are opened anew because the earlier XSD stream was used up and
                // closed by validation.
                try (InputStream xsd = xmlInfo.getXmlSchemaDefinition().openStream();
                     InputStream xslt = xmlInfo.getSignPresentationSchema().openStream()) {
                    // XML with eForm metadata gets the referenced-schema container, carrying
                    // identifier, version and digests. Otherwise the XSD and XSLT are embedded.
                    if (xmlInfo.hasElectronicFormMetadata()) {
                        formattedBlob = formatFactory.convertXmlToXmlDataContainer(
                                getFirstInput(),
                                xmlInfo.getElectronicFormIdentifier(),
                                xmlInfo.getElectronicFormVersion(),
                                xsd,
                                xslt,
                                xmlInfo.getSignPresentationSchema().getMetadata()
                                        .get("pyXmlEfManifestMediaDestinationTypeDescription").toString()
                        );

                    } else {
                        formattedBlob = formatFactory.convertXmlToXmlDataContainer(
                                getFirstInput(),
                                xsd,
                                xslt,
                                xmlInfo.getSignPresentationSchema().getMetadata()
                                        .get("pyXmlEfManifestMediaDestinationTypeDescription").toString()
                        );
                    }
                }
                
                updateMessage(App.get().getResourceBundle().getString(
                        "formatoperation.xdc.formatting_finished"));
            } else {
                // For this path the factory decides. An unsupported input is cancelled and null is
                // returned instead of throwing.
                if (!formatFactory.canTransform(getFirstInput())) {
                    cancel(App.get().getResourceBundle().getString(
                            "formatoperation.not_supported"));
                    return null;
                }
                
                // A missing flag becomes "null", which parseBoolean reads as false, so such a PDF
                // is treated as not encrypted.
                if (getFirstInput().isPdf() &&
                        Boolean.parseBoolean("" + getFirstInput().getMetadata().get("pyPdfIsEncrypted"))) {
                    throw new OperationException(App.get().getResourceBundle()
                            .getString("formatoperation.pdf.formatting_not_possible.encrypted_pdf"));
                }
                
                updateMessage(App.get().getResourceBundle().getString(
                        "formatoperation.pdf.formatting_in_progress"));
                
                formattedBlob = formatFactory.convertDocumentToPdfArchive(getFirstInput());
                
                updateMessage(App.get().getResourceBundle().getString(
                        "formatoperation.pdf.formatting_final_check"));
                
                // The converted blob is accepted only if it carries PDF/A flavour metadata.
                if (formattedBlob.getMetadata().get("pyPdfaFlavour") == null) {
                    throw new OperationException(App.get().getResourceBundle()
                            .getString("formatoperation.not_successful"));
                }
                
                updateMessage(App.get().getResourceBundle().getString(
                        "formatoperation.pdf.formatting_finished"));
            }
            
            // Each external key is copied only when the input has it, so a missing key leaves the
            // output's metadata untouched.
            Object externalIdentifier = getFirstInput().getMetadata().get("pyExternalIdentifier");
            
            if (externalIdentifier != null) {
                formattedBlob.getMetadata().put("pyExternalIdentifier", externalIdentifier);
            }
            
            Object externalGroupName = getFirstInput().getMetadata().get("pyExternalGroupName");
            
            if (externalGroupName != null) {
                formattedBlob.getMetadata().put("pyExternalGroupName", externalGroupName);
            }
            
            return formattedBlob;
        } catch (OperationException ex) {
            // Rethrown unchanged so the specific localized message set above reaches the caller.
            throw ex;
        } catch (Exception ex) {
            // Every other failure, including interruption during the pauses or the wait for schema
            // info, is wrapped in one generic localized error that keeps the cause.
            throw new OperationException(App.get().getResourceBundle().getString(
                    "formatoperation.error_occurred"), ex);
        }
    }
}
