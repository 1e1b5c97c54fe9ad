package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.podpisuj.desktopapp.io.Blob;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A class representing information about an XML file.
 *
 */
public class XmlInfo {
    
    /** Media destination. */
    public enum MediaDestination {
        /** View. */
        view,
        /** Print. */
        print,
        /** Sign. */
        sign
    }
    
    /** Media destination type descriptions. */
    public enum MediaDestinationTypeDescription {
        /** XSL-FO. */
        XSLFO,
        /** HTML. */
        HTML,
        /** XHTML. */
        XHTML,
        /** Text. */
        TXT
    }
        
    /**
     * Insertion order is kept, so each getter returns the first matching schema added.
     */
    private final List<Blob> schemas;
    private String electronicFormIdentifier;
    private String electronicFormVersion;
    private String electronicFormTitle;
    
    /**
     * The form metadata fields start null; hasElectronicFormMetadata stays false until all three
     * setters have run.
     */
    public XmlInfo() {
        this.schemas = new ArrayList<>();
    }
    
    /**
     * Returns the electronic form XML schema definition.
     * 
     * @return The electronic form XML schema definition
     */
    public Blob getXmlSchemaDefinition() {
        // Case-sensitive ".xsd" suffix; the first one added wins, and null is returned when there
        // is none.
        List<Blob> xsd = schemas.stream().filter(blob -> blob.getName().endsWith(".xsd")).toList();
        return xsd.stream().findFirst().orElse(null);
    }
    
    /**
     * Returns the electronic form presentation schemas.
     * 
     * @return The electronic form presentation schemas
     */
    public List<Blob> getPresentationSchemas() {
        // Metadata is compared with equals against enum constants, so a value stored as the string
        // "sign" does not match. Blobs with no destination are left out. Each call returns a new
        // list.
        List<Blob> presentationSchemas = schemas.stream().filter(
                blob -> blob.getMetadata().get("pyXmlEfManifestMediaDestination") != null &&
                (blob.getMetadata().get("pyXmlEfManifestMediaDestination").equals(MediaDestination.sign) ||
                blob.getMetadata().get("pyXmlEfManifestMediaDestination").equals(MediaDestination.view) ||
                blob.getMetadata().get("pyXmlEfManifestMediaDestination").equals(MediaDestination.print))).collect(Collectors.toList());
        return presentationSchemas;
    }
    
    /**
     * Returns the presentation schema with media destination 'sign' and media destination type one of XHTML, HTML or TXT.
     * 
     * @return presentation schema for signature
     */
    public Blob getSignPresentationSchema() {
        // Requires destination sign and type XHTML, HTML or TXT; an XSL-FO sign schema is never
        // returned.
        List<Blob> signPresentationSchemas = schemas.stream().filter(
                blob -> blob.getMetadata().get("pyXmlEfManifestMediaDestination") != null &&
                blob.getMetadata().get("pyXmlEfManifestMediaDestination").equals(MediaDestination.sign) &&
                (blob.getMetadata().get("pyXmlEfManifestMediaDestinationTypeDescription") .equals(MediaDestinationTypeDescription.XHTML) ||
                blob.getMetadata().get("pyXmlEfManifestMediaDestinationTypeDescription").equals(MediaDestinationTypeDescription.HTML) ||
                blob.getMetadata().get("pyXmlEfManifestMediaDestinationTypeDescription").equals(MediaDestinationTypeDescription.TXT))).toList();
         return signPresentationSchemas.stream().findFirst().orElse(null);
    }
    
    /**
     * Returns the presentation schema with type media destination 'print' and media destination type 'XSL-FO'.
     * 
     * @return the presentation schema for print
     */
    public Blob getPrintPresentationSchema() {
        // Only print with XSL-FO matches; the first one added wins, and null is returned when
        // there is none.
        List<Blob> printPresentationSchemas = schemas.stream().filter(
                blob -> blob.getMetadata().get("pyXmlEfManifestMediaDestination") != null &&
                blob.getMetadata().get("pyXmlEfManifestMediaDestination").equals(MediaDestination.print) &&
                blob.getMetadata().get("pyXmlEfManifestMediaDestinationTypeDescription") .equals(MediaDestinationTypeDescription.XSLFO)).toList();
         return printPresentationSchemas.stream().findFirst().orElse(null);
    }

    /**
     * Package-private, so only code in this package fills the list. Duplicates are kept.
     */
    void addSchema(Blob blob) {
        schemas.add(blob);
    }            
    
    /**
     * Returns the identifier of the electronic form to which the XML file conforms.
     * 
     * @return Electronic form identifier
     */
    public String getElectronicFormIdentifier() {
        return electronicFormIdentifier;
    }
    
    void setElectronicFormIdentifier(String electronicFormIdentifier) {
        this.electronicFormIdentifier = electronicFormIdentifier;
    }

    /**
     * Returns the version of the electronic form to which the XML file conforms.
     * 
     * @return Electronic form version
     */
    public String getElectronicFormVersion() {
        return electronicFormVersion;
    }
    
    void setElectronicFormVersion(String electronicFormVersion) {
        this.electronicFormVersion = electronicFormVersion;
    }
    
    /**
     * Returns the title of the electronic form to which the XML file conforms.
     * 
     * @return Electronic form title
     */
    public String getElectronicFormTitle() {
        return electronicFormTitle;
    }
    
    void setElectronicFormTitle(String electronicFormTitle) {
        this.electronicFormTitle = electronicFormTitle;
    }
    
    /**
     * Returns true if electronic form metadata (identifier, version and title) is set.
     * 
     * @return true if electronic form metadata is set
     */
    public boolean hasElectronicFormMetadata() {
        // All three must be non-null; empty strings count as set.
        return this.electronicFormIdentifier != null &&
               this.electronicFormVersion != null &&
               this.electronicFormTitle != null;
    }
    
}
