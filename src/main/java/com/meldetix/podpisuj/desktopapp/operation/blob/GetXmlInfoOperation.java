/*
 * Finds the XML schema and presentation stylesheets (XSD, XSLT/XSL-FO) for an XML electronic form,
 * using the root element's namespace URI and name from the input blob's metadata. execute builds a
 * package path from those two values and calls getXmlInfo on built-in classpath resources first.
 * Depending on the Store mode, it then tries the local cache directory, and may download and
 * unpack a ZIP package into that cache before reading it again. If the input's metadata says which
 * schemas the form's data container used, verifyXmlInfo then checks the found schemas against the
 * digests stored in that metadata.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.commons.Utils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.BlobType;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.OperationException;
import com.meldetix.podpisuj.desktopapp.operation.ProFormaOperationRecorder;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.xml.utils.DomUtils;
import eu.europa.esig.dss.xml.utils.XMLCanonicalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetXmlInfoOperation extends BlobOperation<XmlInfo> {
    
    /**
     * The anonymous subclass's enclosing class is GetXmlInfoOperation, so the logger is named
     * after this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
    
    /**
     * Read only in execute, where it decides whether the cache directory is searched and whether a
     * download may happen after the built-in lookup fails.
     */
    private final Store store;
    
    public enum Store {
		// only built-in resources
        EMBEDDED,
		// built-in resources, then the local cache directory
        LOCAL,
		// as LOCAL; if the package is not cached yet, download it into the cache
        LOCAL_WITH_DOWNLOAD;
    }
    
    /**
     * Rejects a non-XML input before the null check on store, so a non-XML blob with a null store
     * gives IllegalArgumentException, not NullPointerException.
     */
    public GetXmlInfoOperation(Blob input, Store store) {
        super(List.of(input), new ProFormaOperationRecorder());
        if (!getFirstInput().isXml())
            throw new IllegalArgumentException();
        Objects.requireNonNull(store, "Parameter store must not be null.");
        this.store = store;
    }
    
	/**
	 * Takes the second-to-last slash-separated segment of the namespace. For example, a/FormX/1.2
	 * splits into a, FormX, 1.2 and gives FormX. Returns null when there are two or fewer
	 * segments.
	 */
	private static String guessElectronicFormShortIdentifier(String rootElementNamespaceUri) {
		String[] splits = rootElementNamespaceUri.split("/");
		return splits.length > 2 ? splits[splits.length - 2] : null;
	}
	
	/**
	 * Returns the last slash-separated segment only if it looks like major.minor. For example,
	 * a/FormX/1.2 gives 1.2, while a/FormX/v1 gives null. This guarantees that
	 * downloadElectronicFormPackage can split the version on the dot into exactly two numbers.
	 */
	private static String guessElectronicFormVersion(String rootElementNamespaceUri) {
		String[] splits = rootElementNamespaceUri.split("/");
		return splits.length > 2 && splits[splits.length - 1].matches("[0-9]+\\.[0-9]+") ? splits[splits.length - 1] : null;
	}
	
	/**
	 * Fetches one form package over HTTP and returns it as an in-memory blob. It throws on any
	 * non-200 status or when the returned bytes are not detected as a ZIP. The caller catches
	 * these errors and turns them into a user message.
	 */
	private static Blob downloadElectronicFormPackage(String identifier, String version) throws IOException {
    	// The base address can be overridden with the podpisujEformsUrl system property. The
    	// version is split into major and minor parts, so 1.2 is sent as vh=1 and vl=2.
    	String url = System.getProperty("podpisujEformsUrl", "https://formulare.slovensko.sk/_layouts/eFLCM/GetEFormArtefact.aspx") + "?ac=4&vid=" + identifier + "&sid=&vh=" + version.split("\\.")[0] + "&vl=" + version.split("\\.")[1];
    	URL requestURL = new URL(url);
        HttpURLConnection request = (HttpURLConnection)requestURL.openConnection();
        request.setRequestProperty("User-Agent", "Signer");
        // Disables HTTP caching so each download request goes to the server.
        request.setUseCaches(false);
        int status = request.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
        	try (InputStream inputStream = request.getInputStream()) {
        		Blob tmpZippedPackage = new MemoryBlob(inputStream, identifier + ".zip");
        		// The media type is detected from the downloaded content, so a status-200 error
        		// page is rejected here instead of being unpacked.
        		if (tmpZippedPackage.getMimeType().equals(BlobType.APPLICATION_ZIP)) {
        			return tmpZippedPackage;
        		} else {
        			throw new RuntimeException("Slovensko.sk returned data with media type " + tmpZippedPackage.getMimeType().getMimeTypeString());
        		}
        	} finally {
        		// Runs after the stream is closed, on both the return and the throw path.
        		request.disconnect();
        	}
        } else {
			throw new RuntimeException("Slovensko.sk returned non-OK status " + status);
		}
	}
    
    /**
     * Checks that a path stays inside the cache directory after both are made absolute and
     * normalized. A relative part such as ../.. that climbs out of the cache therefore yields
     * false. Path.startsWith compares whole name elements, so a sibling directory whose name
     * merely begins with the cache's name does not match. A string that cannot form a path also
     * yields false.
     */
    private static boolean isInsideCacheDirectory(String path) {
    	try {
    		Path base = Paths.get(App.CACHE_DIRECTORY + File.separator).toAbsolutePath().normalize();
    		Path target = Paths.get(path).toAbsolutePath().normalize();
    		return target.startsWith(base);
    	} catch (InvalidPathException ex) {
    		return false;
    	}
    }
    
    /**
     * Opens a package file either as a classpath resource or as a file under the cache directory.
     * Both ways return null when the file is missing or unreadable, and callers use null to mean
     * "not in this store". The caller must close the stream it gets.
     */
    private static InputStream openInputStream(String filePath, boolean useLocalStore) {
    	if (!useLocalStore) {
    		// The path starts with a slash, so it is resolved from the classpath root, not
    		// relative to this class's package.
    		return GetXmlInfoOperation.class.getResourceAsStream(filePath);
    	} else {
    		String absoluteFilePath = App.CACHE_DIRECTORY + File.separator + filePath;
    		// The same containment check is done here per file, because the manifest's full-path
    		// values are joined onto the package path and could contain parent-directory segments.
    		if (!isInsideCacheDirectory(absoluteFilePath)) {
    			return null;
    		}
    		try {
                return new FileInputStream(absoluteFilePath);
            } catch (IOException ex) {
                return null;
            }
    	}
    }
    
    /**
     * Builds an XmlInfo from one package directory in one store. It returns null unless both an
     * XSD and a sign presentation schema were found, which lets execute fall back to the next
     * store. A package with META-INF/manifest.xml is read through its meta.xml and manifest.
     * Without a manifest, files named after the root element are tried instead. Malformed meta.xml
     * content throws instead of returning null.
     */
    private static XmlInfo getXmlInfo(Blob xmlBlob, String relativePackageDirPath, boolean useLocalStore) throws Exception {
    	XmlInfo xmlInfo = new XmlInfo();
        // The manifest stream is opened first and closed in the outer finally, even when meta.xml
        // processing throws.
        InputStream manifestStream = openInputStream(relativePackageDirPath + "/META-INF/manifest.xml", useLocalStore);
        if (manifestStream != null) {
        	try {
        		// The same secure factory is reused for meta.xml, the manifest and each stylesheet
        		// inspected below.
        		DocumentBuilderFactory documentBuilderFactory = DomUtils.getSecureDocumentBuilderFactory();
        		InputStream metaStream = openInputStream(relativePackageDirPath + "/meta.xml", useLocalStore);
                if (metaStream != null) {
                	try {
                		Document metaDoc = documentBuilderFactory.newDocumentBuilder().parse(metaStream);
                		
                		// The local-name() tests ignore namespaces. A missing element evaluates to
                		// an empty string, so the emptiness check covers both a missing and a
                		// blank identifier.
                		String elementValue = (String)XPathFactory.newInstance().newXPath().evaluate("/*[local-name()='metadata']/*[local-name()='identifier']", metaDoc, XPathConstants.STRING);
                        if (elementValue != null && !elementValue.isEmpty()) {
                        	xmlInfo.setElectronicFormIdentifier(elementValue);
                        } else {
                        	throw new Exception("Electronic form identifier not found.");
                        }
                        
                        elementValue = (String)XPathFactory.newInstance().newXPath().evaluate("/*[local-name()='metadata']/*[local-name()='version']", metaDoc, XPathConstants.STRING);
                        // Only digits.digits is accepted, so 1.0 passes while 1 or 1.0.3 make the
                        // whole lookup fail.
                        if (elementValue != null && elementValue.matches("[0-9]+\\.[0-9]+")) {
                        	xmlInfo.setElectronicFormVersion(elementValue);
                        } else {
                        	throw new Exception("Electronic form version not found or ill-formatted.");
                        }
                        
                        elementValue = (String)XPathFactory.newInstance().newXPath().evaluate("/*[local-name()='metadata']/*[local-name()='title']", metaDoc, XPathConstants.STRING);
                        if (elementValue != null && !elementValue.isEmpty()) {
                        	xmlInfo.setElectronicFormTitle(elementValue);
                        } else {
                        	throw new Exception("Electronic form title not found.");
                        }
                	} finally {
                		metaStream.close();
                	}
                } else {
                	throw new Exception("Electronic form metadata not found.");
                }
                
        		// The manifest is parsed only after the metadata has passed all three checks.
        		Document manifestDoc = documentBuilderFactory.newDocumentBuilder().parse(manifestStream);
                
        		NodeList manifestFileEntryNodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate("/*[local-name()='Manifest']/*[local-name()='file-entry']", manifestDoc, XPathConstants.NODESET);
        		
        		// Copies the live NodeList into a List so it can be used in the for-each loop.
        		List<Node> manifestFileEntries = IntStream.range(0, manifestFileEntryNodes.getLength()).mapToObj(manifestFileEntryNodes::item).toList();
                
                for (Node manifestFileEntry : manifestFileEntries) {
                	// Entries without a full-path attribute are skipped.
                	if (manifestFileEntry.getAttributes().getNamedItem("full-path") != null) {
                    	// Backslashes are turned into forward slashes so that a path such as
                    	// xsl\\view.xsl resolves both as a classpath resource and as a cache file.
                    	String fullPath = manifestFileEntry.getAttributes().getNamedItem("full-path").getNodeValue().replace("\\", "/");
                    	String pathToFile = relativePackageDirPath + "/" + fullPath;
                    	// Only an entry named exactly schema.xsd at the package root is taken as
                    	// the XSD. Any other entry needs a media-destination attribute to be used.
                    	if (fullPath.equals("schema.xsd")) {
                    		MemoryBlob xmlDefinitionSchema = new MemoryBlob(openInputStream(pathToFile, useLocalStore), fullPath);
                    		xmlInfo.addSchema(xmlDefinitionSchema);
                    	} else if (manifestFileEntry.getAttributes().getNamedItem("media-destination") != null) {
                    		String mediaDestination = manifestFileEntry.getAttributes().getNamedItem("media-destination").getNodeValue();
                			XmlInfo.MediaDestinationTypeDescription mediaDestinationTypeDescription;
                			try {
                				// A missing attribute makes getNamedItem return null and throws a
                				// NullPointerException here, and an unknown name makes valueOf
                				// throw. Both cases leave the description null instead of failing
                				// the lookup.
                				mediaDestinationTypeDescription = XmlInfo.MediaDestinationTypeDescription.valueOf(manifestFileEntry.getAttributes().getNamedItem("media-destination-type-description").getNodeValue());
                			} catch (Exception ex) {
                				mediaDestinationTypeDescription = null;
                			}
                    		// A print stylesheet is kept only when it is declared as XSL-FO or its
                    		// file name ends in .fo.xsl or .fo.xslt. Print entries of any other
                    		// kind are dropped.
                    		if (mediaDestination.equals(XmlInfo.MediaDestination.print.name()) && (XmlInfo.MediaDestinationTypeDescription.XSLFO.equals(mediaDestinationTypeDescription) || fullPath.endsWith(".fo.xsl") || fullPath.endsWith(".fo.xslt"))) {
                    			MemoryBlob schema = new MemoryBlob(openInputStream(pathToFile, useLocalStore), fullPath);
                    			schema.getMetadata().put("pyXmlEfManifestMediaDestination", XmlInfo.MediaDestination.print);
                    			schema.getMetadata().put("pyXmlEfManifestMediaDestinationTypeDescription", XmlInfo.MediaDestinationTypeDescription.XSLFO);
                    			xmlInfo.addSchema(schema);
                    		} else if (mediaDestination.matches("sign|view|sign,view|view,sign")) {
                    			MemoryBlob schema = new MemoryBlob(openInputStream(pathToFile, useLocalStore), fullPath);
                    			if (mediaDestination.contains("sign")) {
                					schema.getMetadata().put("pyXmlEfManifestMediaDestination", XmlInfo.MediaDestination.sign);
                    			} else {
                    				schema.getMetadata().put("pyXmlEfManifestMediaDestination", XmlInfo.MediaDestination.view);
                    			}
                    			if (mediaDestinationTypeDescription != null) {
                    				schema.getMetadata().put("pyXmlEfManifestMediaDestinationTypeDescription", mediaDestinationTypeDescription);
                    			} else {
                    				// derive the type description from the stylesheet's xsl:output element
                    				try (InputStream schemaStream = schema.openStream()) {
                            			Document schemaDoc = documentBuilderFactory.newDocumentBuilder().parse(schemaStream);
                    					// A stylesheet without an xsl:output element gives null
                    					// here, so the next line throws. That exception is logged
                    					// below, and the schema gets no description.
                    					Element schemaOutput = (Element)XPathFactory.newInstance().newXPath().evaluate("/*[local-name()='stylesheet']/*[local-name()='output']", schemaDoc, XPathConstants.NODE);
                    					String outputMethod = schemaOutput.getAttribute("method");
                    					// Only text and html output methods give a description. An
                    					// html stylesheet whose doctype-system names XHTML 1
                    					// becomes XHTML, and any other html becomes HTML. Other
                    					// methods, such as xml, leave the description unset.
                    					if (outputMethod.equals("text")) {
                    						schema.getMetadata().put("pyXmlEfManifestMediaDestinationTypeDescription", XmlInfo.MediaDestinationTypeDescription.TXT);
                    					} else if (outputMethod.equals("html")) {
                    						if (schemaOutput.getAttribute("doctype-system").startsWith("http://www.w3.org/TR/xhtml1")) {
                    							schema.getMetadata().put("pyXmlEfManifestMediaDestinationTypeDescription", XmlInfo.MediaDestinationTypeDescription.XHTML);
                    						} else {
                    							schema.getMetadata().put("pyXmlEfManifestMediaDestinationTypeDescription", XmlInfo.MediaDestinationTypeDescription.HTML);
                    						}
                    					}
                        			} catch (Exception ex) {
                        				logger.warn("Exception caught while analyzing sign/view presentation schema", ex);
                        			}
                    			}
                    			// Sign and view schemas whose type description could not be found
                    			// or derived are left out of the result.
                    			if (schema.getMetadata().get("pyXmlEfManifestMediaDestinationTypeDescription") != null) {
                    				xmlInfo.addSchema(schema);
                    			}
                    		}
                    	}
                	}
                }
        	} finally {
        		manifestStream.close();
        	}
        } else {
        	// Fallback layout without a manifest: the XSD is named after the root element, e.g.
        	// Doc.xsd for a root element Doc.
        	String pathToXsd = relativePackageDirPath + "/" + xmlBlob.getMetadata().get("pyXmlRootElementName") + ".xsd";
        	InputStream schemaStream = openInputStream(pathToXsd, useLocalStore);
        	if (schemaStream != null) {
        		xmlInfo.addSchema(new MemoryBlob(schemaStream, pathToXsd));
        	}
        	// A stylesheet named after the root element with .xslt is assumed to be a sign
        	// stylesheet producing HTML; its content is not inspected.
        	String pathToXslt = relativePackageDirPath + "/" + xmlBlob.getMetadata().get("pyXmlRootElementName") + ".xslt";
        	schemaStream = openInputStream(pathToXslt, useLocalStore);
        	if (schemaStream != null) {
        		MemoryBlob blob = new MemoryBlob(schemaStream, pathToXslt);
        		blob.getMetadata().put("pyXmlEfManifestMediaDestination", XmlInfo.MediaDestination.sign);
    			blob.getMetadata().put("pyXmlEfManifestMediaDestinationTypeDescription", XmlInfo.MediaDestinationTypeDescription.HTML);
        		xmlInfo.addSchema(blob);
        	}
        }
        
        // Both parts are required. A package that has only an XSD, or only a presentation schema,
        // counts as not found.
        if (xmlInfo.getXmlSchemaDefinition() != null && xmlInfo.getSignPresentationSchema() != null) {
        	return xmlInfo;
        } else {
        	return null;
        }
    }
    
    /**
     * Checks the found schemas against digests recorded in the input's metadata. The XSD must
     * match or an OperationException is thrown. Among the sign and view presentation schemas, at
     * least one must match, otherwise it throws "Matching presentation schema not found". An
     * unrecognised used-schemas value also ends in that exception, since no schema is checked.
     */
    private void verifyXmlInfo(Blob xmlBlob, XmlInfo xmlInfo) throws Exception {
    	boolean foundPresentationSchema = false;
    	if ("referenced".equals(xmlBlob.getMetadata().get("pyXmlDcUsedSchemas"))) {
    		String xdcUsedXSDReferenceTransformAlgorithm = xmlBlob.getMetadata().get("pyXmlDcUsedXSDReferenceTransformAlgorithm").toString();
    		// Only the three listed canonicalization algorithms are accepted. Any other value
    		// throws before any digest is computed.
    		if (!xdcUsedXSDReferenceTransformAlgorithm.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315") && !xdcUsedXSDReferenceTransformAlgorithm.equals("http://www.w3.org/2001/10/xml-exc-c14n#") && !xdcUsedXSDReferenceTransformAlgorithm.equals("http://www.w3.org/2006/12/xml-c14n11")) {
				throw new Exception("Unexpected XSD transform algorithm " + xdcUsedXSDReferenceTransformAlgorithm);
    		}
    		// The metadata holds the digest method as an OID, possibly with a urn:oid: prefix. It
    		// is mapped to a DigestAlgorithm name, which must be one of SHA224, SHA256, SHA384 or
    		// SHA512. That name is then used as the MessageDigest algorithm.
    		String xdcUsedXSDReferenceDigestMethod = DigestAlgorithm.forOID(xmlBlob.getMetadata().get("pyXmlDcUsedXSDReferenceDigestMethod").toString().replace("urn:oid:", "")).name();
    		if (!xdcUsedXSDReferenceDigestMethod.matches("SHA(224|256|384|512)")) {
				throw new Exception("Unexpected XSD digest algorithm " + xdcUsedXSDReferenceDigestMethod);
    		}
    		try (InputStream xsdStream = xmlInfo.getXmlSchemaDefinition().openStream()) {
    			// The XSD is canonicalized with the declared algorithm before hashing, so the
    			// comparison does not depend on formatting that canonicalization removes.
    			byte[] canonicalizedXsd = XMLCanonicalizer.createInstance(xdcUsedXSDReferenceTransformAlgorithm).canonicalize(xsdStream.readAllBytes());
        		byte[] canonicalizedXsdDigest = MessageDigest.getInstance(xdcUsedXSDReferenceDigestMethod).digest(canonicalizedXsd);
        		byte[] xdcUsedXSDReferenceDigestValue = Base64.getDecoder().decode(xmlBlob.getMetadata().get("pyXmlDcUsedXSDReferenceDigestValue").toString());
        		if (!Arrays.equals(xdcUsedXSDReferenceDigestValue, canonicalizedXsdDigest)) {
        			throw new OperationException("XSD digests do not match.");
        		}
    		}
    		// Print schemas are excluded. Only sign and view schemas are candidates for the
    		// presentation digest.
    		List<Blob> presentationSchemas = xmlInfo.getPresentationSchemas().stream().filter(blob -> blob.getMetadata().get("pyXmlEfManifestMediaDestination").equals(XmlInfo.MediaDestination.sign) || blob.getMetadata().get("pyXmlEfManifestMediaDestination").equals(XmlInfo.MediaDestination.view)).toList();
    		for (Blob presentationSchema : presentationSchemas) {
    			// These algorithm checks are outside the per-schema try below, so an unexpected
    			// value throws out of the method instead of just skipping the schema.
    			String xdcUsedPresentationSchemaReferenceTransformAlgorithm = xmlBlob.getMetadata().get("pyXmlDcUsedPresentationSchemaReferenceTransformAlgorithm").toString();
    			if (!xdcUsedPresentationSchemaReferenceTransformAlgorithm.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315") && !xdcUsedPresentationSchemaReferenceTransformAlgorithm.equals("http://www.w3.org/2001/10/xml-exc-c14n#") && !xdcUsedPresentationSchemaReferenceTransformAlgorithm.equals("http://www.w3.org/2006/12/xml-c14n11")) {
        			throw new Exception("Unexpected presentation schema transform algorithm " + xdcUsedPresentationSchemaReferenceTransformAlgorithm);
        		}
        		String xdcUsedPresentationSchemaReferenceDigestMethod = DigestAlgorithm.forOID(xmlBlob.getMetadata().get("pyXmlDcUsedPresentationSchemaReferenceDigestMethod").toString().replace("urn:oid:", "")).name();
        		if (!xdcUsedPresentationSchemaReferenceDigestMethod.matches("SHA(224|256|384|512)")) {
        			throw new Exception("Unexpected presentation schema digest algorithm " + xdcUsedPresentationSchemaReferenceDigestMethod);
        		}
        		try {
        			try (InputStream presentationSchemaStream = presentationSchema.openStream()) {
            			byte[] canonicalizedPresentationSchema = XMLCanonicalizer.createInstance(xdcUsedPresentationSchemaReferenceTransformAlgorithm).canonicalize(presentationSchemaStream.readAllBytes());
                		byte[] canonicalizedPresentationSchemaDigest = MessageDigest.getInstance(xdcUsedPresentationSchemaReferenceDigestMethod).digest(canonicalizedPresentationSchema);
                		byte[] xdcUsedPresentationSchemaReferenceDigestValue = Base64.getDecoder().decode(xmlBlob.getMetadata().get("pyXmlDcUsedPresentationSchemaReferenceDigestValue").toString());
                		if (!Arrays.equals(xdcUsedPresentationSchemaReferenceDigestValue, canonicalizedPresentationSchemaDigest)) {
                			// A digest mismatch only rules out this candidate. The loop continues
                			// with the next sign or view schema.
                			continue;
                		}
                		String presentationSchemaMediaDestinationTypeDescription = presentationSchema.getMetadata().get("pyXmlEfManifestMediaDestinationTypeDescription").toString();
                		String xdcUsedPresentationSchemaReferenceMediaDestinationTypeDescription = xmlBlob.getMetadata().get("pyXmlDcUsedPresentationSchemaReferenceMediaDestinationTypeDescription").toString();
                		// A differing type description is only logged. The schema still counts as
                		// the matching one.
                		if (!presentationSchemaMediaDestinationTypeDescription.equals(xdcUsedPresentationSchemaReferenceMediaDestinationTypeDescription)) {
        					logger.warn("Media type destination description from XML data container (" + xdcUsedPresentationSchemaReferenceMediaDestinationTypeDescription + ") does not matches with the value from the corresponding presentation schema (" + presentationSchemaMediaDestinationTypeDescription + ").");
        				}
                		foundPresentationSchema = true;
                		// Stops at the first schema whose digest matches, so later candidates are
                		// not checked.
                		break;
        			}
        		} catch (Exception ex) {
    				logger.warn("Exception caught while trying to identify the presentation schema", ex);
    			}
    		}
    	} else if ("embedded".equals(xmlBlob.getMetadata().get("pyXmlDcUsedSchemas"))) {
    		try (InputStream xsdStream = xmlInfo.getXmlSchemaDefinition().openStream()) {
	    		// Embedded mode always uses inclusive canonicalization and SHA-256. It also
	    		// removes every whitespace character from the canonical text before hashing, so
	    		// the digest does not depend on whitespace anywhere in the XSD.
	    		byte[] canonicalizedXsd = new String(XMLCanonicalizer.createInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315").canonicalize(xsdStream.readAllBytes()), StandardCharsets.UTF_8).replaceAll("\\s+", "").getBytes(StandardCharsets.UTF_8);
	    		byte[] canonicalizedXsdDigest = MessageDigest.getInstance(DigestAlgorithm.SHA256.getOid()).digest(canonicalizedXsd);
	    		byte[] xdcUsedXSDEmbeddedDigestValue = Base64.getDecoder().decode(xmlBlob.getMetadata().get("pyXmlDcUsedXSDEmbeddedDigestValue").toString());
	    		if (!Arrays.equals(xdcUsedXSDEmbeddedDigestValue, canonicalizedXsdDigest)) {
	    			throw new OperationException("XSD digests do not match.");
	    		}
    		}
    		// Same candidate filter as in the referenced branch: sign and view schemas only.
    		List<Blob> presentationSchemas = xmlInfo.getPresentationSchemas().stream().filter(blob -> blob.getMetadata().get("pyXmlEfManifestMediaDestination").equals(XmlInfo.MediaDestination.sign) || blob.getMetadata().get("pyXmlEfManifestMediaDestination").equals(XmlInfo.MediaDestination.view)).toList();
    		for (Blob presentationSchema : presentationSchemas) {
    			try {
    				try (InputStream relevantPresentationSchemaStream = presentationSchema.openStream()) {
        				// Hashed the same way as the embedded XSD: canonicalized, all whitespace
        				// removed, then SHA-256.
        				byte[] canonicalizedPresentationSchema = new String(XMLCanonicalizer.createInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315").canonicalize(relevantPresentationSchemaStream.readAllBytes()), StandardCharsets.UTF_8).replaceAll("\\s+", "").getBytes(StandardCharsets.UTF_8);
        	    		byte[] canonicalizedPresentationSchemaDigest = MessageDigest.getInstance(DigestAlgorithm.SHA256.getOid()).digest(canonicalizedPresentationSchema);
        	    		byte[] xdcUsedPresentationSchemaEmbeddedDigestValue = Base64.getDecoder().decode(xmlBlob.getMetadata().get("pyXmlDcUsedPresentationSchemaEmbeddedDigestValue").toString());
        	    		if (!Arrays.equals(xdcUsedPresentationSchemaEmbeddedDigestValue, canonicalizedPresentationSchemaDigest)) {
        	    			// A mismatch skips to the next candidate instead of failing.
        	    			continue;
        	    		}
        	    		String presentationSchemaMediaDestinationTypeDescription = presentationSchema.getMetadata().get("pyXmlEfManifestMediaDestinationTypeDescription").toString();
        	    		String xdcUsedPresentationSchemaEmbeddedMediaDestinationTypeDescription = xmlBlob.getMetadata().get("pyXmlDcUsedPresentationSchemaEmbeddedMediaDestinationTypeDescription").toString();
        	    		// As in the referenced branch, a differing type description is only
        	    		// logged.
        	    		if (!presentationSchemaMediaDestinationTypeDescription.equals(xdcUsedPresentationSchemaEmbeddedMediaDestinationTypeDescription)) {
        					logger.warn("Media type destination description from XML data container (" + xdcUsedPresentationSchemaEmbeddedMediaDestinationTypeDescription + ") does not matches with the value from the corresponding presentation schema (" + presentationSchemaMediaDestinationTypeDescription + ").");
        				}
        	    		foundPresentationSchema = true;
        	    		break;
    				}
        		} catch (Exception ex) {
    				logger.warn("Exception caught while trying to identify the presentation schema", ex);
    			}
    		}
    	} else {
    		logger.warn("Unexpected \"used schemas\" value " + xmlBlob.getMetadata().get("pyXmlDcUsedSchemas"));
    	}
    	// Reached with the flag still false when no candidate matched or the used-schemas value
    	// was unrecognised.
    	if (!foundPresentationSchema) {
    		throw new OperationException("Matching presentation schema not found.");
    	}
    }
    
	@Override
    protected XmlInfo execute() throws Exception {
        XmlInfo xmlInfo;
        try {
	        // Both values are needed to build the package path. Without them the lookup fails as
	        // an identification error.
	        if (getFirstInput().getMetadata().get("pyXmlRootElementName") == null || getFirstInput().getMetadata().get("pyXmlRootElementNamespaceUri") == null) {
	        	throw new IllegalArgumentException("XML specific metadata is missing.");
	        }
	        
	        String relativePackageDirPath = "/eforms/" + getFirstInput().getMetadata().get("pyXmlRootElementNamespaceUri").toString().replace("https://", "").replace("http://", "") + "/" + getFirstInput().getMetadata().get("pyXmlRootElementName");
	        // Built-in resources are searched first in every Store mode, EMBEDDED included.
	        xmlInfo = getXmlInfo(getFirstInput(), relativePackageDirPath, false);
	        if (xmlInfo == null && (store == Store.LOCAL || store == Store.LOCAL_WITH_DOWNLOAD)) {
	        	String absolutePackageDirPath = App.CACHE_DIRECTORY + File.separator + relativePackageDirPath;
	        	// A namespace containing parent-directory segments could point outside the cache.
	        	// Such a path is only logged, and the lookup falls through to "not found".
	        	if (!isInsideCacheDirectory(absolutePackageDirPath)) {
	        		logger.warn("Electronic form package path is outside the cache directory: " + relativePackageDirPath);
	        	} else if (new File(absolutePackageDirPath).isDirectory()) {
	        		xmlInfo = getXmlInfo(getFirstInput(), relativePackageDirPath, true);
	        	} else if (store == Store.LOCAL_WITH_DOWNLOAD) {
	        		String electronicFormShortIdentifier = guessElectronicFormShortIdentifier(getFirstInput().getMetadata().get("pyXmlRootElementNamespaceUri").toString());
		        	String electronicFormVersion = guessElectronicFormVersion(getFirstInput().getMetadata().get("pyXmlRootElementNamespaceUri").toString());
		        	// When the namespace does not give both an identifier and a major.minor
		        	// version, nothing is downloaded and the result is "not found".
		        	if (electronicFormShortIdentifier != null && electronicFormVersion != null) {
		        		try {
		        			Blob zipPackage = downloadElectronicFormPackage(electronicFormShortIdentifier, electronicFormVersion);
		        			// The package directory is created before unpacking, so the ZIP
		        			// entries end up directly under the relative package path.
		        			new File(absolutePackageDirPath).mkdirs();
		        			Utils.uncompressBlob(zipPackage, absolutePackageDirPath);
		        			xmlInfo = getXmlInfo(getFirstInput(), relativePackageDirPath, true);
		        		} catch (Exception ex) {
		        			logger.error("Could not download eform package " + electronicFormShortIdentifier + "/" + electronicFormVersion, ex);
		        			updateMessage(App.get().getResourceBundle().getString("getxmlinfooperation.not_found_or_not_available"));
		        			// Unlike the lookup failures above, a failed download or unpack
		        			// returns null with its own message instead of being wrapped as an
		        			// identification error.
		        			return null;
		        		}
		        	}
	        	}
	        }
	        if (xmlInfo == null) {
	        	updateMessage(App.get().getResourceBundle().getString("getxmlinfooperation.not_found"));
	        	return null;
	        }
        } catch (Exception ex) {
			throw new OperationException(App.get().getResourceBundle().getString("getxmlinfooperation.identification_error"), ex);
		}
        
        // Verification runs only when the container declared which schemas it used. Without that
        // metadata, the found schemas are returned unchecked.
        if (getFirstInput().getMetadata().get("pyXmlDcUsedSchemas") != null) {
        	try {
				verifyXmlInfo(getFirstInput(), xmlInfo);
			} catch (Exception ex) {
				throw new OperationException(App.get().getResourceBundle().getString("getxmlinfooperation.validation_error"), ex);
			}
        }
        
        return xmlInfo;
    }
}
