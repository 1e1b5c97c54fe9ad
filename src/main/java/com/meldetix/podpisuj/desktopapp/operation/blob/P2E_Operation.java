/*
 * Turns one already transformed PDF/A or PNG input into a signed, timestamped ASiC-E container,
 * then builds a second signed container holding a conversion record derived from the same
 * attestation clause. The caller first sets the token, the key entry, the original document
 * description and the clause ID, then the clause XML, all before the operation runs.
 * setAttestationClauseXml checks the clause against the input and stamps it with the conversion
 * time. execute then builds the output container and the record container in that order and
 * records the result through createDto. Both containers are rejected unless their timestamp is
 * later than the server-derived conversion time fixed at construction.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.docusols.rest.api.client.dto.v1_5.TsaProfile;
import com.meldetix.docusols.rest.api.commons.AttestationClauseDto;
import com.meldetix.docusols.rest.api.commons.BlobDto;
import com.meldetix.docusols.rest.api.commons.CertificateDto;
import com.meldetix.docusols.rest.api.commons.CryptoMaterialDto;
import com.meldetix.docusols.rest.api.commons.P2E_OperationDto;
import com.meldetix.docusols.rest.api.commons.SignatureParametersDto;
import com.meldetix.docusols.rest.api.commons.enumerations.Title;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureCreator;
import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument.CodelistCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument.CodelistDataElementCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument.ConversionRecordOfPaperToElectronicDocumentCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument.NewDocumentInfoCType;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument.ObjectFactory;
import com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument.OriginalDocumentInfoCType;
import com.meldetix.podpisuj.desktopapp.crypto.BlockedPinException;
import com.meldetix.podpisuj.desktopapp.crypto.IncorrectPinException;
import com.meldetix.podpisuj.desktopapp.crypto.PinLengthRangeException;
import com.meldetix.podpisuj.desktopapp.crypto.TokenActionCancelledException;
import com.meldetix.podpisuj.desktopapp.crypto.TokenRemovedException;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.OperationException;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatFactory;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.SimpleFormatFactory;

import eu.europa.esig.dss.asic.xades.validation.ASiCContainerWithXAdESAnalyzer;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.validation.ValidationContext;
import eu.europa.esig.dss.spi.validation.analyzer.DocumentAnalyzer;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.spi.x509.tsp.TimestampToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.xml.utils.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class P2E_Operation extends BlobToBlobOperation
{
	/**
	 * Target directory for the signed output; when null the output stays in a MemoryBlob instead
	 * of being saved.
	 */
	private final File outputDir;
	/**
	 * Non-blank identifier checked in the constructor; the clause must carry ICO_URI_PREFIX
	 * followed by this value as its IdentifierValue.
	 */
	private final String ico;
	/**
	 * Always qualified, which the constructor enforces; each of the two signing steps builds its
	 * own TSP source from it, and createDto copies its fields.
	 */
	private final TsaProfile tsaProfile;
	private SignatureTokenConnection token;
	private DSSPrivateKeyEntry keyEntry;
	private String originalDocumentDescription;
	/**
	 * Appends " v" and App.VERSION unless the version is "?", in which case the bare name is kept;
	 * the record uses it as UsedDevice.
	 */
	private final String toolInfo = "Podpisuj" + (!App.VERSION.equals("?") ? " v" + App.VERSION : "");
	private String attestationClauseId;
	/**
	 * Holds the clause only after setAttestationClauseXml has validated it and replaced its
	 * ConversionExecutionDateTime.
	 */
	private String attestationClauseXml;
	/**
	 * Server time truncated to whole seconds, or -1 when no server time was available; it is fixed
	 * for the lifetime of the operation.
	 */
	private final long conversionTime;

	/**
	 * Expected namespace URI of the clause's root element, checked in createOutputContainer.
	 */
	public static final String FORM_NAMESPACE = "http://schemas.gov.sk/form/50349287.ConversionCertificateOfPaperToElectronicDocument/1.2";
	/**
	 * Prefix that setAttestationClauseXml adds to the clause ID, when the ID lacks it, before
	 * comparing it with ConversionRecordEvidenceNumber.
	 */
	public static final String CRN_URI_PREFIX = "https://data.gov.sk/id/egov/conversion-record/";
	public static final String ICO_URI_PREFIX = "https://data.gov.sk/id/legal-subject/";
	/**
	 * Must equal the clause's fingerprint method ItemCode, and is written into the record as the
	 * calculation method.
	 */
	public static final String CHF_NAME_SHA256 = "SHA-256";

	public SignatureTokenConnection getToken()
	{
		return token;
	}

	/**
	 * Like every setter here, this one refuses changes with IllegalStateException once the
	 * operation is running, so execute sees stable values.
	 */
	public void setToken(SignatureTokenConnection token)
	{
		if (isRunning())
			throw new IllegalStateException();
		this.token = token;
	}

	public DSSPrivateKeyEntry getKeyEntry()
	{
		return keyEntry;
	}

	public void setKeyEntry(DSSPrivateKeyEntry keyEntry)
	{
		if (isRunning())
			throw new IllegalStateException();
		this.keyEntry = keyEntry;
	}

	public String getOriginalDocumentDescription()
	{
		return originalDocumentDescription;
	}

	public void setOriginalDocumentDescription(String originalDocumentDescription)
	{
		if (isRunning())
			throw new IllegalStateException();
		this.originalDocumentDescription = originalDocumentDescription;
	}

	public String getAttestationClauseId()
	{
		return attestationClauseId;
	}

	public void setAttestationClauseId(String attestationClauseId)
	{
		if (isRunning())
			throw new IllegalStateException();
		this.attestationClauseId = attestationClauseId;
	}

	/**
	 * Turns an ID into a file-name stem by replacing ':', '/' and '.' with '-', so "a:b/c.d"
	 * becomes "a-b-c-d"; the clause, record XML and record container names all use it.
	 */
	private String createFilenameFromId(String id)
	{
		return id.replace(":", "-").replace("/", "-").replace(".", "-");
	}

	public String getNewDocumentFormat()
	{
		// A transformed PDF yields "PDF/A-" plus the first character of its pyPdfaFlavour
		// metadata, so flavour "2b" gives "PDF/A-2". A PNG yields "PNG". Anything else, including
		// an untransformed PDF, throws IllegalStateException.
		if (getFirstInput().isPdf() && FormatFactory.isTransformed(getFirstInput()))
			return "PDF/A-" + getFirstInput().getMetadata().get("pyPdfaFlavour").toString().charAt(0);
		else if (getFirstInput().isPng())
			return "PNG";
		else
			throw new IllegalStateException();
	}

	public Map.Entry<String, String> getNewDocumentFormatCodelistEntry()
	{
		String itemCode;
		String itemNameValue;
		// The format is recomputed from the input metadata on each comparison. PDF/A-1 and PDF/A-2
		// get their own item codes with the format as name, while PDF/A-3 maps to a separate code
		// "Iny" and its own name.
		if (getNewDocumentFormat().equals("PDF/A-1"))
		{
			itemCode = "PDFA1";
			itemNameValue = getNewDocumentFormat();
		}
		else if (getNewDocumentFormat().equals("PDF/A-2"))
		{
			itemCode = "PDFA2";
			itemNameValue = getNewDocumentFormat();
		}
		else if (getNewDocumentFormat().equals("PDF/A-3"))
		{
			itemCode = "Iny";
			itemNameValue = "In"+ '\u00fd';
		}
		else
		{
			// Only PNG reaches this branch, since getNewDocumentFormat throws for other inputs;
			// here the format string serves as both code and name.
			itemCode = itemNameValue = getNewDocumentFormat();
		}
		return Map.entry(itemCode, itemNameValue);
	}

	public String getAttestationClauseXml()
	{
		return attestationClauseXml;
	}

	public void setAttestationClauseXml(String attestationClauseXml)
	{
		if (isRunning())
			throw new IllegalStateException();
		// The clause ID must be set first, because the evidence number check below derives its
		// expected value from it.
		if (getAttestationClauseId() == null)
			throw new IllegalStateException("Attestation clause ID must not be null.");
		// Each mismatch between the clause and the input throws IllegalArgumentException and
		// leaves the stored clause unchanged. The checks cover the document name, the format code
		// and name, the base64 SHA-256 fingerprint, the method code, the evidence number and the
		// identifier.
		if (!getFirstInput().getName().equals(XmlUtils.getXmlElementValue(attestationClauseXml,
				"/ConversionCertificateOfPaperToElectronicDocument/NewDocumentInfo/NewDocumentName")))
			throw new IllegalArgumentException();
		if (!getNewDocumentFormatCodelistEntry().getKey().equals(XmlUtils.getXmlElementValue(attestationClauseXml,
				"/ConversionCertificateOfPaperToElectronicDocument/NewDocumentInfo/NewDocumentFormat/Codelist/CodelistItem/ItemCode")))
			throw new IllegalArgumentException();
		if (!getNewDocumentFormatCodelistEntry().getValue().equals(XmlUtils.getXmlElementValue(attestationClauseXml,
				"/ConversionCertificateOfPaperToElectronicDocument/NewDocumentInfo/NewDocumentFormat/Codelist/CodelistItem/ItemName")))
			throw new IllegalArgumentException();
		if (!getFirstInput().getDigest(DigestAlgorithm.SHA256).getBase64Value().equals(XmlUtils.getXmlElementValue(attestationClauseXml,
				"/ConversionCertificateOfPaperToElectronicDocument/NewDocumentInfo/ElectronicFingerprintValue")))
			throw new IllegalArgumentException();
		if (!CHF_NAME_SHA256.equals(XmlUtils.getXmlElementValue(attestationClauseXml,
				"/ConversionCertificateOfPaperToElectronicDocument/NewDocumentInfo/ElectronicFingerprintCalculationMethod/Codelist/CodelistItem/ItemCode")))
			throw new IllegalArgumentException();
		// For ID "abc" the expected value is CRN_URI_PREFIX + "abc", while an ID that already
		// starts with the prefix is used unchanged.
		String expectedAttestationClauseId = getAttestationClauseId().startsWith(CRN_URI_PREFIX)
				?  getAttestationClauseId() : (CRN_URI_PREFIX + getAttestationClauseId());
		if (!expectedAttestationClauseId.equals(XmlUtils.getXmlElementValue(attestationClauseXml,
				"/ConversionCertificateOfPaperToElectronicDocument/ConversionRecordEvidenceNumber")))
			throw new IllegalArgumentException();
		String expectedICO = ICO_URI_PREFIX + ico;
		if (!expectedICO.equals(XmlUtils.getXmlElementValue(attestationClauseXml,
				"/ConversionCertificateOfPaperToElectronicDocument/PersonPerformingConversion/PersonData/ID/IdentifierValue")))
			throw new IllegalArgumentException();
		// Replace the conversion time with the value retrieved from the server.
		attestationClauseXml = attestationClauseXml.replaceFirst("<ConversionExecutionDateTime>[^<]+",
				"<ConversionExecutionDateTime>" + FormatFactory.getISO8601DateCentralEurope(getConversionTime()));
		// The regex needs at least one character after the opening tag. An empty or absent
		// ConversionExecutionDateTime is therefore left as it is, while a filled one is replaced
		// with the conversion time formatted by FormatFactory.
		this.attestationClauseXml = attestationClauseXml;
	}

	public long getConversionTime()
	{
		return conversionTime;
	}

	/**
	 * Invalid ico or tsaProfile throws at once. Input problems instead cancel the operation with a
	 * localized message, so the object still exists and reports why it cannot run.
	 */
	public P2E_Operation(Blob input, File outputDir, String ico, TsaProfile tsaProfile, OperationRecorder operationRecorder)
	{
		super(List.of(input), operationRecorder);
		Objects.requireNonNull(ico, "ICO must not be null.");
		if (ico.isBlank())
			throw new IllegalArgumentException("ICO must not be blank.");
		Objects.requireNonNull(tsaProfile, "TSA profile must not be null.");
		if (!tsaProfile.getQualified())
			throw new IllegalArgumentException("TSA must be qualified.");
		this.outputDir = outputDir;
		this.ico = ico;
		this.tsaProfile = tsaProfile;
		// A null server time leads to -1, and that triggers the first cancel branch below.
		Long serverTime = ClientContext.getServerTime();
		// Dropping the milliseconds keeps the time whole seconds, so 12345 becomes 12000, as used
		// in the ISO 8601 strings written to the clause and the record.
		conversionTime = serverTime != null ? (serverTime - (serverTime % 1000)) : -1;
		// The branches are checked in order: missing server time first, then an input that is not
		// transformable or is XML, then a transformable input not yet transformed; only an input
		// that passes all three is marked ready.
		if (conversionTime < 0)
			cancel(App.get().getResourceBundle().getString("p2e_operation.server_time_not_available"));
		else if (!FormatFactory.isTransformable(input) || input.isXml())
			cancel(App.get().getResourceBundle().getString("p2e_operation.input_not_convertible"));
		else if (!FormatFactory.isTransformed(input))
			cancel(App.get().getResourceBundle().getString("p2e_operation.input_not_convertible_but_transformable"));
		else
			updateMessage(App.get().getResourceBundle().getString("p2e_operation.ready"));
	}

	public P2E_Operation(FormatOperation predecessor, File outputDir, String ico, TsaProfile tsaProfile, OperationRecorder operationRecorder)
	{
		this(predecessor.getValue(), outputDir, ico, tsaProfile, operationRecorder);
		// When the predecessor produced a new blob rather than passing its input through, its
		// message is appended to this operation's status message.
		if (predecessor.getFirstInput() != predecessor.getValue())
			updateMessage(getMessage() + " " + predecessor.getMessage());
	}

	private ValidationContext analyzeSignatureContainer(DSSDocument signatureContainer)
	{
		DocumentAnalyzer documentAnalyzer = new ASiCContainerWithXAdESAnalyzer(signatureContainer);
		// The analyzer is run only so that callers can read the processed timestamps from the
		// returned validation context.
		documentAnalyzer.setCertificateVerifier(new CommonCertificateVerifier(true));
		ValidationContext validationContext = documentAnalyzer.validate();
		return validationContext;
	}

	private DSSDocument createOutputContainer() throws Exception
	{
		// The clause is wrapped in memory under the ID-derived name with ".xml", and its detected
		// root namespace must equal FORM_NAMESPACE, otherwise IllegalStateException.
		Blob tmpAttestationClause = new MemoryBlob(getAttestationClauseXml().getBytes(StandardCharsets.UTF_8),
				createFilenameFromId(getAttestationClauseId()) + ".xml");
		// Only the root element XML namespace is validated here.
		if (!tmpAttestationClause.getMetadata().get("pyXmlRootElementNamespaceUri").equals(FORM_NAMESPACE))
			throw new IllegalStateException("Invalid attestation clause version");
		// The clause is formatted into an XML data container through FormatOperation; a null
		// result aborts with IllegalStateException.
		FormatOperation formatOperation = new FormatOperation(tmpAttestationClause, new SimpleFormatFactory());
		formatOperation.start();
		Blob attestationClauseXmlDataContainer = formatOperation.get();
		if (attestationClauseXmlDataContainer == null)
			throw new IllegalStateException("Could not create XML data container with the attestation clause");
		// The clause data container is listed first and the converted input second; both are
		// signed together in one container.
		List<DSSDocument> documentsToSign = new ArrayList<>();
		documentsToSign.add(attestationClauseXmlDataContainer);
		documentsToSign.add(getFirstInput());
		// The online TSP source uses the qualified TSA's URL, credentials, policy OID and the
		// user's proxy settings.
		TSPSource tspSource = SignOperation.createOnlineTSPSource(tsaProfile.getUrl(), tsaProfile.getUsername(), tsaProfile.getPassword(),
				tsaProfile.getPolicyOid(), UserData.getProxyConfig());
		DSSDocument signatureContainer = SignatureCreator.createASiCwithXAdES(documentsToSign, tspSource, getToken(), getKeyEntry(), false);
		// The timestamp production time is read from the analyzed signature container.
		ValidationContext validationContext = analyzeSignatureContainer(signatureContainer);
		// The first processed timestamp supplies the production time; if the container had no
		// timestamp, iterator().next() would throw NoSuchElementException.
		long timestampProductionTime = validationContext.getProcessedTimestamps().iterator().next().getCreationDate().getTime();
		// The conversion time must be strictly earlier than the timestamp, so equal values are
		// also rejected with IllegalStateException.
		if (getConversionTime() >= timestampProductionTime)
		{
			throw new IllegalStateException("Conversion execution time (" + getConversionTime() + ") is greater or equal to timestamp production time ("
					+ timestampProductionTime + ").");
		}
		return signatureContainer;
	}

	/**
	 * Builds the identifier-type codelist for the record's ID with codelist code "4001", item code
	 * "7" and an item name tagged with language "sk".
	 */
	private CodelistDataElementCType createICOCodeListType(ObjectFactory objectFactory)
	{
		CodelistDataElementCType codelistDataElementCType = objectFactory.createCodelistDataElementCType();
		// CodelistDataElementCType
		CodelistCType codelistCType = objectFactory.createCodelistCType();
		codelistDataElementCType.setCodelist(codelistCType);
		// CodelistCType
		codelistCType.setCodelistCode("4001");
		codelistCType.setCodelistItem(objectFactory.createCodelistItemCType());
		// CodelistItemCType
		codelistCType.getCodelistItem().setItemCode("7");
		codelistCType.getCodelistItem().setItemName(objectFactory.createItemNameSCType());
		// ItemNameSCType
		codelistCType.getCodelistItem().getItemName().setLanguage("sk");
		codelistCType.getCodelistItem().getItemName().setValue("I"+ '\u010c' + 'O' + " (Identifika"+ '\u010d' + "n"+ '\u00e9' + " "+ '\u010d' + '\u00ed' +
				"slo organiz"+ '\u00e1' + "cie)");
		return codelistDataElementCType;
	}

	/**
	 * Copies the clause's original-document details, person and legal-subject data into a new
	 * conversion record and adds facts taken from the input. The record is marshalled, wrapped as
	 * an XML data container, signed alone, and held to the same timestamp check as the output
	 * container.
	 */
	DSSDocument createRecordContainer() throws Exception
	{
		ObjectFactory objectFactory = new ObjectFactory();
		ConversionRecordOfPaperToElectronicDocumentCType conversionRecord = objectFactory.createConversionRecordOfPaperToElectronicDocumentCType();
		// ConversionCertificateOfPaperToElectronicDocumentCType
		OriginalDocumentInfoCType originalDocumentInfoCType = objectFactory.createOriginalDocumentInfoCType();
		// OriginalDocumentInfoCType
		originalDocumentInfoCType.setOriginalDocumentName(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
				"/ConversionCertificateOfPaperToElectronicDocument/OriginalDocumentInfo/OriginalDocumentName"));
		// The order is fixed at 1, because the record describes a single original document.
		originalDocumentInfoCType.setOriginalDocumentOrder(BigInteger.valueOf(1));
		originalDocumentInfoCType.setOriginalDocumentType(getOriginalDocumentDescription());
		// Integer.parseInt throws NumberFormatException for a missing or non-numeric value; that
		// exception is not among those caught in execute, so it propagates unchanged.
		originalDocumentInfoCType.setOriginalDocumentNumberOfSheets(Integer.parseInt(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
				"/ConversionCertificateOfPaperToElectronicDocument/OriginalDocumentInfo/OriginalDocumentNumberOfSheets")));
		originalDocumentInfoCType.setOriginalDocumentNonEmptyPageCount(Integer.parseInt(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
				"/ConversionCertificateOfPaperToElectronicDocument/OriginalDocumentInfo/OriginalDocumentNonEmptyPageCount")));
		// OriginalDocumentInfoCType.OriginalDocumentPaperSize
		OriginalDocumentInfoCType.OriginalDocumentPaperSize originalDocumentPaperSize = objectFactory.createOriginalDocumentInfoCTypeOriginalDocumentPaperSize();
		// OriginalDocumentPaperSizeCType
		originalDocumentPaperSize.setPaperSize(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
				"/ConversionCertificateOfPaperToElectronicDocument/OriginalDocumentInfo/OriginalDocumentPaperSize/PaperSize/Codelist/CodelistItem/ItemCode"));
		// Only one paper-size entry is created, from single-value lookups of the paper size code
		// and its sheet count.
		originalDocumentPaperSize.setPaperSizeNumberOfSheets(BigInteger.valueOf(Integer.parseInt(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
				"/ConversionCertificateOfPaperToElectronicDocument/OriginalDocumentInfo/OriginalDocumentPaperSize/PaperSizeNumberOfSheets"))));
		originalDocumentInfoCType.getOriginalDocumentPaperSize().add(originalDocumentPaperSize);
		// OriginalDocumentInfoCType.DocumentSecurityElementsDetails
		try (InputStream inputStream = new ByteArrayInputStream(getAttestationClauseXml().getBytes(StandardCharsets.UTF_8)))
		{
			// The clause is parsed again as a DOM, because the security element details can repeat
			// and need node-set XPath evaluation.
			DocumentBuilderFactory documentBuilderFactory = DomUtils.getSecureDocumentBuilderFactory();
			// Namespaces are disabled so that the XPath expressions without prefixes match.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/namespaces", false);
			Document document = documentBuilderFactory.newDocumentBuilder().parse(inputStream);
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList securityElements = (NodeList) xPath.evaluate("/ConversionCertificateOfPaperToElectronicDocument/OriginalDocumentInfo/DocumentSecurityElementsDetails",
					document, XPathConstants.NODESET);
			// Each DocumentSecurityElementsDetails node produces one record entry; when there are
			// none, the list stays empty.
			for (int i = 0; i < securityElements.getLength(); i++)
			{
				Node securityElement = securityElements.item(i);
				// OriginalDocumentSecurityElementsDescriptionSCType
				String securityElementDescription = (String) xPath.evaluate(
						"OriginalDocumentSecurityElementsDescription/Codelist/CodelistItem/ItemCode", securityElement, XPathConstants.STRING);
				// For this one literal code, the free-text "Other" value is appended in
				// parentheses, so an Other value "stamp" turns the code into code + " (stamp)".
				if (securityElementDescription.equals("in"+ '\u00fd' + " manu"+ '\u00e1' + "lny vstup"))
				{
					securityElementDescription += (" (" + (String) xPath.evaluate(
							"OriginalDocumentSecurityElementsDescriptionOther", securityElement, XPathConstants.STRING) + ")");
				}
				// OriginalDocumentInfoCType.DocumentSecurityElementsDetails
				OriginalDocumentInfoCType.DocumentSecurityElementsDetails documentSecurityElementsDetails = objectFactory.createOriginalDocumentInfoCTypeDocumentSecurityElementsDetails();
				// DocumentSecurityElementsDetailsCType
				documentSecurityElementsDetails.setOriginalDocumentSecurityElementsDescription(securityElementDescription);
				// An absent child element evaluates to an empty string, and parseInt then throws
				// NumberFormatException.
				documentSecurityElementsDetails.setOriginalDocumentSecurityElementsPage(Integer.parseInt((String) xPath.evaluate(
						"OriginalDocumentSecurityElementsPage", securityElement, XPathConstants.STRING)));
				documentSecurityElementsDetails.setOriginalDocumentSecurityElementsSheet(Integer.parseInt((String) xPath.evaluate(
						"OriginalDocumentSecurityElementsSheet", securityElement, XPathConstants.STRING)));
				documentSecurityElementsDetails.setOriginalDocumentSecurityElementsLocation((String) xPath.evaluate(
						"OriginalDocumentSecurityElementsLocation/Codelist/CodelistItem/ItemCode", securityElement, XPathConstants.STRING));
				documentSecurityElementsDetails.setNewDocumentSecurityElementsPage(Integer.parseInt((String) xPath.evaluate(
						"NewDocumentSecurityElementsPage", securityElement, XPathConstants.STRING)));
				// /OriginalDocumentInfoCType.DocumentSecurityElementsDetails
				originalDocumentInfoCType.getDocumentSecurityElementsDetails().add(documentSecurityElementsDetails);
			}
		}
		catch (XPathExpressionException | ParserConfigurationException | IOException | SAXException ex)
		{
			// When xml was already parsed, this should not happen.
			throw new IllegalArgumentException("Could not parse xml.", ex);
		}
		// /OriginalDocumentInfoCType
		conversionRecord.getOriginalDocumentInfo().add(originalDocumentInfoCType);
		// NewDocumentInfoCType
		NewDocumentInfoCType newDocumentInfoCType = objectFactory.createNewDocumentInfoCType();
		conversionRecord.setNewDocumentInfo(newDocumentInfoCType);
		// The name, format and fingerprint come from the input itself rather than from the clause;
		// setAttestationClauseXml has already checked that they agree.
		newDocumentInfoCType.setNewDocumentName(getFirstInput().getName());
		newDocumentInfoCType.setNewDocumentFormat(getNewDocumentFormat());
		// The record stores the raw SHA-256 bytes, so the base64 digest is decoded here.
		newDocumentInfoCType.setElectronicFingerprintValue(
				Base64.getDecoder().decode(getFirstInput().getDigest(DigestAlgorithm.SHA256).getBase64Value()));
		newDocumentInfoCType.setElectronicFingerprintCalculationMethod(CHF_NAME_SHA256);
		// /ConversionCertificateOfPaperToElectronicDocumentCType
		// ConversionRecordType
		conversionRecord.setConversionRecordEvidenceNumber(getAttestationClauseId());
		// The evidence number set above is the raw clause ID, without the CRN prefix used in the
		// clause check; UsedDevice gets toolInfo.
		conversionRecord.setUsedDevice(toolInfo);
		// The same conversion time is written into the clause, so both documents carry an
		// identical execution time.
		XMLGregorianCalendar executionDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(
				FormatFactory.getISO8601DateCentralEurope(getConversionTime()));
		conversionRecord.setConversionExecutionDateTime(executionDate);
		conversionRecord.setPersonPerformingConversion(objectFactory.createPersonPerformingConversionCType());
		// PersonPerformingConversionCType
		conversionRecord.getPersonPerformingConversion().setPersonData(objectFactory.createPersonDataCType());
		// PersonDataCType
		conversionRecord.getPersonPerformingConversion().getPersonData().setPhysicalPerson(objectFactory.createPhysicalPersonCType());
		// PhysicalPersonCType
		conversionRecord.getPersonPerformingConversion().getPersonData().getPhysicalPerson()
				.setPersonName(objectFactory.createPersonNameCType());
		// PersonNameCType
		conversionRecord.getPersonPerformingConversion().getPersonData().getPhysicalPerson().getPersonName()
				.setGivenName(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
						"/ConversionCertificateOfPaperToElectronicDocument/PersonPerformingConversion/PersonData/PhysicalPerson/PersonName/GivenName"));
		conversionRecord.getPersonPerformingConversion().getPersonData().getPhysicalPerson().getPersonName()
				.setFamilyName(XmlUtils.getXmlElementValue(getAttestationClauseXml(), 
						"/ConversionCertificateOfPaperToElectronicDocument/PersonPerformingConversion/PersonData/PhysicalPerson/PersonName/FamilyName"));
		conversionRecord.getPersonPerformingConversion().getPersonData().getPhysicalPerson()
				.setPosition(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
						"/ConversionCertificateOfPaperToElectronicDocument/PersonPerformingConversion/PersonData/PhysicalPerson/Position"));
		// /PhysicalPersonCType
		conversionRecord.getPersonPerformingConversion().getPersonData().setLegalSubject(objectFactory.createLegalSubjectCType());
		// LegalSubjectCType
		conversionRecord.getPersonPerformingConversion().getPersonData().getLegalSubject()
				.setName(XmlUtils.getXmlElementValue(getAttestationClauseXml(),
						"/ConversionCertificateOfPaperToElectronicDocument/PersonPerformingConversion/PersonData/LegalSubject/Name"));
		// /LegalSubjectCType
		conversionRecord.getPersonPerformingConversion().getPersonData().setID(objectFactory.createIDCType());
		// IDCType
		conversionRecord.getPersonPerformingConversion().getPersonData().getID().setIdentifierType(createICOCodeListType(objectFactory));
		conversionRecord.getPersonPerformingConversion().getPersonData().getID().setIdentifierValue(XmlUtils.getXmlElementValue(getAttestationClauseXml(), 
				"/ConversionCertificateOfPaperToElectronicDocument/PersonPerformingConversion/PersonData/ID/IdentifierValue"));
		// /IDCType
		// /PersonDataCType
		// /PersonPerformingConversionCType
		// /ConversionRecordType
		// /ConversionCertificateOfPaperToElectronicDocumentCType
		String recordStringXml = XmlUtils.marshalObject(objectFactory.createConversionRecord(conversionRecord),
				ConversionRecordOfPaperToElectronicDocumentCType.class);
		// The marshalled record is named from the clause ID with ".record.xml" before it is
		// formatted into a data container.
		Blob recordBlobXml = new MemoryBlob(recordStringXml.getBytes(StandardCharsets.UTF_8),
				createFilenameFromId(getAttestationClauseId()) + ".record.xml");
		FormatOperation formatOperation = new FormatOperation(recordBlobXml, new SimpleFormatFactory());
		formatOperation.start();
		Blob recordBlobXdc = formatOperation.get();
		if (recordBlobXdc == null)
			throw new IllegalStateException("Could not create XML data container with the conversion record");
		List<DSSDocument> documentsToSign = new ArrayList<>();
		documentsToSign.add(recordBlobXdc);
		TSPSource tspSource = SignOperation.createOnlineTSPSource(tsaProfile.getUrl(), tsaProfile.getUsername(), tsaProfile.getPassword(),
				tsaProfile.getPolicyOid(), UserData.getProxyConfig());
		// The record is signed with the same token, key entry and TSA settings as the output
		// container, but as the only document in its container.
		DSSDocument signatureContainer = SignatureCreator.createASiCwithXAdES(documentsToSign, tspSource, getToken(), getKeyEntry(), false);
		ValidationContext validationContext = analyzeSignatureContainer(signatureContainer);
		long timestampProductionTime = validationContext.getProcessedTimestamps().iterator().next().getCreationDate().getTime();
		// This repeats the output container's rule: the conversion time must be strictly earlier
		// than the record's timestamp.
		if (getConversionTime() >= timestampProductionTime)
			throw new IllegalStateException("Conversion execution time (" + getConversionTime() + ") is greater or equal to timestamp production time ("
					+ timestampProductionTime + ").");
		return signatureContainer;
	}

	/**
	 * Assembles the operation record. The input and the output pass false to createBlobDto while
	 * the record passes true, and the signer certificate is taken from the key entry.
	 */
	private P2E_OperationDto createDto(Blob output, Blob record)
	{
		List<BlobDto> inputBlobDtos = getInput().stream()
				.map(blob -> OperationRecorder.createBlobDto(blob, false))
				.collect(Collectors.toList());
		SignatureParametersDto signatureParametersDto = new SignatureParametersDto(
				null, true, new SignatureParametersDto.TsaDto(
				tsaProfile.getName(), tsaProfile.getUrl(), tsaProfile.getPolicyOid(), tsaProfile.getQualified(),
				tsaProfile.getCustom(), tsaProfile.getBillable()));
		CertificateDto certificateDto = OperationRecorder.createCertificateDto(getKeyEntry().getCertificate().getCertificate(), true);
		CryptoMaterialDto cryptoMaterialDto = new CryptoMaterialDto(certificateDto, null);
		AttestationClauseDto attestationClauseDto = new AttestationClauseDto(getAttestationClauseId(), getAttestationClauseXml());
		P2E_OperationDto.InputDto inputDto = new P2E_OperationDto.InputDto(inputBlobDtos, signatureParametersDto, cryptoMaterialDto, attestationClauseDto);
		P2E_OperationDto.OutputDto outputDto = new P2E_OperationDto.OutputDto(OperationRecorder.createBlobDto(output, false),
				OperationRecorder.createBlobDto(record, true));
		// Title.valueOf takes the simple class name, so an enum constant with that exact name must
		// exist, otherwise IllegalArgumentException.
		P2E_OperationDto p2e_operationDto = new P2E_OperationDto(getId(), Title.valueOf(getClass().getSimpleName()), inputDto, outputDto);
		return p2e_operationDto;
	}

	@Override
	protected Blob execute() throws Exception
	{
		// All five values set before the run are required; each null fails with
		// NullPointerException before any signing starts.
		Objects.requireNonNull(getToken(), "Token must not be null.");
		Objects.requireNonNull(getKeyEntry(), "Key entry must not be null.");
		Objects.requireNonNull(getOriginalDocumentDescription(), "Original document description must not be null.");
		Objects.requireNonNull(getAttestationClauseId(), "Attestation clause ID must not be null.");
		Objects.requireNonNull(getAttestationClauseXml(), "Attestation clause XML must not be null.");
		try
		{
			updateMessage(App.get().getResourceBundle().getString("p2e_operation.in_progress"));
			// Produces signed output document.
			DSSDocument outputDocument = createOutputContainer();
			// The container is named after the input plus ".asice", so "scan.pdf" becomes
			// "scan.pdf.asice". It is saved or kept in memory before the record is built, so a
			// later failure leaves the output already written.
			outputDocument.setName(getFirstInput().getName() + ".asice");
			// At this point, conversion was successfully finished.
			Blob output = outputDir == null ? new MemoryBlob(outputDocument) : save(outputDocument, outputDir);
			// The clause ID is attached to the output's metadata under pyEzzkIdentifier.
			output.getMetadata().put("pyEzzkIdentifier", getAttestationClauseId());
			// Produces record document.
			DSSDocument recordDocument = createRecordContainer();
			// The record container always stays in memory, named from the clause ID with
			// ".record.asice", and reaches callers only through the operation DTO.
			Blob record = new MemoryBlob(recordDocument.openStream(),
					createFilenameFromId(getAttestationClauseId()) + ".record.asice");
			// The DTO is set only after both containers exist, so a failure in either step records
			// nothing.
			setOperationDto(createDto(output, record));
			updateMessage(App.get().getResourceBundle().getString("p2e_operation.finished"));
			return output;
		}
		catch (TokenActionCancelledException ex)
		{
			// A user cancelling the token action cancels the operation and returns null instead of
			// throwing.
			cancel(App.get().getResourceBundle().getString("operation.cancelled.by_the_user"));
			return null;
		}
		catch (IncorrectPinException ex)
		{
			// PIN and token errors are each wrapped in an OperationException with their own
			// localized message.
			throw new OperationException(App.get().getResourceBundle().getString("token.pin_incorrect"), ex);
		}
		catch (BlockedPinException ex)
		{
			throw new OperationException(App.get().getResourceBundle().getString("token.pin_blocked"), ex);
		}
		catch (PinLengthRangeException ex)
		{
			throw new OperationException(App.get().getResourceBundle().getString("token.pin_length_range"), ex);
		}
		catch (TokenRemovedException ex)
		{
			throw new OperationException(App.get().getResourceBundle().getString("token.removed"), ex);
		}
		catch (DSSException ex)
		{
			// DSS failures map to a generic localized error; other exceptions, such as
			// IllegalStateException from the timestamp checks, propagate unchanged.
			throw new OperationException(App.get().getResourceBundle().getString("p2e_operation.error_occurred"), ex);
		}
	}
}
