package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.docusols.rest.api.client.dto.v1_5.TsaProfile;
import com.meldetix.docusols.rest.api.commons.BlobDto;
import com.meldetix.docusols.rest.api.commons.CertificateDto;
import com.meldetix.docusols.rest.api.commons.CryptoMaterialDto;
import com.meldetix.docusols.rest.api.commons.SignOperationDto;
import com.meldetix.docusols.rest.api.commons.SignatureParametersDto;
import com.meldetix.docusols.rest.api.commons.enumerations.Title;
import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureCreator;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignaturePosition;
import com.meldetix.podpisuj.desktopapp.crypto.BlockedPinException;
import com.meldetix.podpisuj.desktopapp.crypto.IncorrectPinException;
import com.meldetix.podpisuj.desktopapp.crypto.PinLengthRangeException;
import com.meldetix.podpisuj.desktopapp.crypto.TokenActionCancelledException;
import com.meldetix.podpisuj.desktopapp.crypto.TokenRemovedException;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.BlobType;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.operation.OperationException;
import com.meldetix.podpisuj.desktopapp.operation.OperationRecorder;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatOperation;

import eu.europa.esig.dss.alert.exception.AlertException;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

import org.apache.commons.io.IOUtils;

/**
 * <p>
 * A Sign operation creates a new AdES signature in a file.</p>
 *
 */
public class SignOperation extends BlobToBlobOperation {

    private final File outputDir;
    private final TsaProfile tsaProfile;

    /**
     * Creates an instance of an {@link OnlineTSPSource}
     * used for accessing a Time Stamping Service.
     *
     * @param tsaServerUrl URL of the TSA server; may not be null
     * @param username optional username for the basic authentication
     * @param password optional password for the basic authentication
     * @param policyOid optional policy OID
     * @param proxyConfig proxy configuration
     * @return an instance of {@link OnlineTSPSource}
     * @throws IOException when the URL is malformed or the SSL truststore cannot be read
     */
    protected static OnlineTSPSource createOnlineTSPSource(String tsaServerUrl, String username, String password, String policyOid, ProxyConfig proxyConfig)
            throws IOException {
        // A null URL fails before any loader is set up.
        Objects.requireNonNull(tsaServerUrl, "TSA server must not be null.");

        TimestampDataLoader timestampDataLoader = new TimestampDataLoader();
        timestampDataLoader.setProxyConfig(proxyConfig);

        // Basic authentication is registered only when both the username and the password are
        // non-empty. If only one of them is given, no credentials are sent.
        if ((username != null) && !username.isEmpty()
                && (password != null) && !password.isEmpty()) {
            URL url = new URL(tsaServerUrl);
            // The port comes from the URL when one is given, otherwise it is 80 for http and 443
            // for https, and -1 for any other protocol. For example, an https URL without a port
            // registers the credentials for port 443.
            int port = url.getPort() != -1 ? url.getPort()
                    : "http".equals(url.getProtocol()) ? 80
                            : "https".equals(url.getProtocol()) ? 443 : -1;
            timestampDataLoader.addAuthentication(url.getHost(), port, null,
                    username, password.toCharArray());
        }

        // The match is case-insensitive. When the URL contains this host fragment, the bundled
        // PKCS12 truststore is used for the TLS connection to the TSA.
        if (tsaServerUrl.toLowerCase().contains("ica.cz")) {
            final String truststoreName = "ica-ssl-truststore.p12";
            // The document is built while the resource stream is open, and try-with-resources
            // closes the stream afterwards.
            try (InputStream sslTruststore = SignOperation.class.getResourceAsStream("/" + truststoreName)) {
                DSSDocument truststore = new InMemoryDocument(sslTruststore, truststoreName);
                timestampDataLoader.setSslTruststore(truststore);
                timestampDataLoader.setSslTruststoreType("PKCS12");
            }
        }

        OnlineTSPSource tspSource = new OnlineTSPSource(tsaServerUrl);
        tspSource.setDataLoader(timestampDataLoader);

        // An empty policy OID is treated the same as none, and no policy is set.
        if ((policyOid != null) && !policyOid.isEmpty()) {
            tspSource.setPolicyOid(policyOid);
        }

        return tspSource;
    }

    /**
     * Returns the directory where the output AdES signatures will be saved.
     *
     * @return the directory where the output AdES signatures will be saved.
     */
    public File getOutputDir() {
        return outputDir;
    }

    /**
     * Indicates whether this operation can produce a simple PAdES signature
     * based on the input of this operation.
     *
     * @return true when this operation can produce a simple PAdES signature;
     */
    public boolean canCreatePAdES() {
        // This is true only for exactly one input that is a PDF.
        return (getInput().size() == 1) && (getFirstInput().isPdf());
    }

    private final ReadOnlyBooleanWrapper createASiC = new ReadOnlyBooleanWrapper(false);

    /**
     * Sets whether this operation will produce an ASiC signature.
     *
     * @param createASiC true if this operation should produce an ASiC signature
     */
    public void setCreateASiC(boolean createASiC) {
        // Settings are frozen while the operation runs.
        if (isRunning()) {
            throw new IllegalStateException();
        }
        // Turning ASiC off is accepted only when a PAdES signature is possible, that is, for a
        // single PDF input.
        if (!createASiC && !canCreatePAdES()) {
            throw new IllegalArgumentException();
        }
        this.createASiC.set(createASiC);
    }

    public final ReadOnlyBooleanProperty createASiCProperty() {
        checkThread();
        return createASiC.getReadOnlyProperty();
    }

    /**
     * Indicates whether this operation will produce an ASiC signature.
     *
     * @return true when this operation will produce an ASiC signature
     */
    public boolean isCreateASiC() {
        return createASiC.get();
    }

    private boolean reuseASiC = false;

    /**
     * Indicates whether the input ASiC signature container will be reused (when
     * present in the input - one input ASice container and one or more other
     * files) or not (asics, single ASice container, other asice(s) present in
     * the input).
     *
     * @return true if ASiC-E container will be reused
     */
    public boolean isReuseASiC() {
        return reuseASiC;
    }

    /**
     * Sets whether the ASiC-E container on the input of this operation will be
     * reused to create the output signed container; or a completely new ASiC-E
     * container will be created from all input blobs.
     *
     * @param reuseASiC
     */
    private void setReuseASiC(boolean reuseASiC) {
        // Reuse only applies to ASiC output, so createASiC must already be true when this is
        // called.
        if (!isCreateASiC()) {
            throw new IllegalStateException();
        }

        // Reuse is allowed only for two or more inputs with no ASiC-S and exactly one ASiC-E. For
        // example, [x.asice, a.txt] passes, while [x.asice, y.asice] or [x.asice] alone throws.
        if (reuseASiC && ((getInput().size() <= 1)
                || (getInput().stream().filter((blob) -> blob.isAsics()).count() != 0)
                || (getInput().stream().filter((blob) -> blob.isAsice()).count() != 1))) {
            // the input must contain exactly one ASiC-E (and one or more other files).
            throw new IllegalArgumentException("Cannot reuse ASiC with the given input blobs.");
        }

        this.reuseASiC = reuseASiC;
    }

    private boolean isCreateASiCwithXAdES() {
        if (!isCreateASiC()) {
            throw new IllegalStateException();
        }
        //XAdES signature in ASiC
        // must be used when the input is not just a pure ASiC-S (or multiple ASiC-S, or ASiC-S-es and other files)
        long numberOfAsicWithCAdES = getInput().stream().filter((blob) -> blob.isAsicWithCades()).count();
        // When an ASiC-E is reused, XAdES is used unless some input is an ASiC already signed with
        // CAdES. Without reuse, CAdES is chosen only for a single input that is an ASiC with
        // CAdES. Any other case gets XAdES.
        if (reuseASiC) {
            return (numberOfAsicWithCAdES == 0); // the reused ASiC-E is not signed with CAdES
        } else {
            return (getInput().size() > 1) // we cannot add CAdES as a XAdES, we need to create a new ASiC-E
                    || (numberOfAsicWithCAdES == 0); //one regular file in input (other than .asics)
        }
    }

    private final ReadOnlyObjectWrapper<SignaturePosition> signaturePosition = new ReadOnlyObjectWrapper(null);

    public SignaturePosition getSignaturePosition() {
        return signaturePosition.get();
    }

    /**
     * This operation creates AdES signature for an input file. If the input
     * file is PDF, the output signature can be PAdES. Optionally, when the PDF
     * signature will be PAdES, a signature field and its position (page and
     * coordinate the left-top corner) can be specified.
     *
     * @param signaturePosition signature field size and location; may be null
     * if not specified
     */
    public final void setSignaturePosition(SignaturePosition signaturePosition) {
        if (isRunning()) {
            throw new IllegalStateException();
        }
        this.signaturePosition.set(signaturePosition);
    }

    public final ReadOnlyObjectProperty<SignaturePosition> signaturePositionProperty() {
        checkThread();
        return signaturePosition.getReadOnlyProperty();
    }

    private final ReadOnlyStringWrapper reason = new ReadOnlyStringWrapper(null);
    private SignatureTokenConnection token;
    private DSSPrivateKeyEntry keyEntry;

    /**
     * Returns a property for the reason of the signature.
     *
     * @return a property for the reason of the signature
     */
    public ReadOnlyStringProperty reasonProperty() {
        return reason.getReadOnlyProperty();
    }

    /**
     * The reason that will be stored in the PAdES or PAdES/CAdES signature. May
     * be null or empty when no reason should be stored. Ignored when signing a
     * generic file; in this case, the container will be ASiC-S or ASiC-E
     * (depending on the number of the input files).
     *
     * @return the reason of the signature; may be null or empty
     */
    public String getReason() {
        return reason.get();
    }

    /**
     * Sets the reason of the signature. May be null or empty to indicate
     * missing reason. The reason can only be set before the {@link #start() }
     * method is called.
     *
     * @param reason
     */
    public void setReason(String reason) {
        if (isRunning()) {
            throw new IllegalStateException();
        }
        this.reason.set(reason);
    }

    /**
     * Returns the token used in this operation.
     *
     * @return the token used in this operation
     */
    public SignatureTokenConnection getToken() {
        return token;
    }

    /**
     * Sets the token used in this operation.
     *
     * @param token a token
     */
    public void setToken(SignatureTokenConnection token) {
        if (isRunning()) {
            throw new IllegalStateException();
        }
        this.token = token;
    }

    /**
     * Returns the key entry used in this operation.
     *
     * @return a key entry (alias/cert/key) used in this operation
     */
    public DSSPrivateKeyEntry getKeyEntry() {
        return keyEntry;
    }

    /**
     * Sets the key entry used in this operation.
     *
     * @param keyEntry
     */
    public void setKeyEntry(DSSPrivateKeyEntry keyEntry) {
        if (isRunning()) {
            throw new IllegalStateException();
        }
        this.keyEntry = keyEntry;
    }

    /**
     * Creates an instance of {@link SignOperation} from a single blob as input.
     * The type of the signature will be chosen automatically from the input
     * blob; ASiC is preferred if the preferAsic parameter is true.
     *
     * @param input the single input blob; may not be null
     * @param outputDir the directory where the signed file should be saved
     * @param preferAsic true if the ASiC signature container is preferred
     * @param tsaProfile timestamp authority; may be null
     * @param operationRecorder the operation recorder
     */
    public SignOperation(Blob input, File outputDir, boolean preferAsic, TsaProfile tsaProfile, OperationRecorder operationRecorder) {
        super(List.of(input), operationRecorder);
        this.outputDir = outputDir;
        // A PDF output is chosen only when the caller does not prefer ASiC and the input is a
        // single PDF. setCreateASiC(false) would throw in any other case.
        setCreateASiC(preferAsic || !canCreatePAdES());
        this.tsaProfile = tsaProfile;
        if (input.isElectronicForm()) {
            updateMessage(App.get().getResourceBundle().getString("signoperation.ready.eform_detected"));
        } else {
            updateMessage(App.get().getResourceBundle().getString("signoperation.ready.single"));
        }
    }

    /**
     * Creates an instance of {@link SignOperation} from multiple blobs as
     * input.
     *
     * @param input
     * @param outputDir
     * @param reuseASiC
     * @param tsaProfile timestamp authority; may be null
     * @param operationRecorder
     */
    public SignOperation(List<Blob> input, File outputDir, boolean reuseASiC, TsaProfile tsaProfile, OperationRecorder operationRecorder) {
        super(input, operationRecorder);
        this.outputDir = outputDir;
        // This must run before setReuseASiC, which throws IllegalStateException unless ASiC output
        // is already set.
        this.setCreateASiC(true);
        setReuseASiC(reuseASiC);
        this.tsaProfile = tsaProfile;

        if (getInput().size() == 1) {
            if (input.get(0).isElectronicForm()) {
                updateMessage(App.get().getResourceBundle().getString("signoperation.ready.eform_detected"));
            } else {
                updateMessage(App.get().getResourceBundle().getString("signoperation.ready.single"));
            }
        } else {
            updateMessage(App.get().getResourceBundle().getString("signoperation.ready.multiple"));
        }
    }

    /**
     * Creates an instance of {@link SignOperation} that depends on a single
     * predecessor {@link FormatOperation} that transformed the input blob.
     *
     * @param predecessor
     * @param outputDir
     * @param preferAsic
     * @param tsaProfile timestamp authority; may be null
     * @param operationRecorder
     */
    public SignOperation(FormatOperation predecessor, File outputDir, boolean preferAsic, TsaProfile tsaProfile, OperationRecorder operationRecorder) {
        this(predecessor.getValue(), outputDir, preferAsic, tsaProfile, operationRecorder);

        // The predecessor's message is appended only when the format step produced a different
        // blob object than its input.
        if (predecessor.getFirstInput() != predecessor.getValue()) {
            updateMessage(getMessage() + " " + predecessor.getMessage());
        }
    }

    /**
     * Escapes a text so it can be placed inside an XML attribute value.
     */
    private static String escapeXmlAttribute(String text) {
        // "&" is replaced first so that the entities produced by the later replacements are not
        // escaped again. For example, "a&b<c" becomes "a&amp;b&lt;c".
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private SignOperationDto createDto(Blob signedOutput) {
        List<BlobDto> inputBlobDtos = getInput().stream().map((blob) -> OperationRecorder.createBlobDto(blob, false)).collect(Collectors.toList());
        // The signature profile is "ASiC-S" or "ASiC-E" for containers and null for PAdES output.
        SignatureParametersDto signatureParametersDto = new SignatureParametersDto(
                signedOutput.isAsic() ? (signedOutput.isAsics() ? "ASiC-S" : "ASiC-E") : null,
                tsaProfile != null, // UseTimestamp
                tsaProfile != null ? new SignatureParametersDto.TsaDto(
                        tsaProfile.getName(),
                        tsaProfile.getUrl(),
                        tsaProfile.getPolicyOid(),
                        tsaProfile.getQualified(),
                        tsaProfile.getCustom(),
                        tsaProfile.getBillable()) : null
        );
        // This needs the key entry, which execute has already required to be non-null.
        CertificateDto certificateDto = OperationRecorder.createCertificateDto(getKeyEntry().getCertificate().getCertificate(), true);
        CryptoMaterialDto cryptoMaterialDto = new CryptoMaterialDto(certificateDto, null);
        SignOperationDto.InputDto inputDto = new SignOperationDto.InputDto(inputBlobDtos, signatureParametersDto, cryptoMaterialDto);

        SignOperationDto.OutputDto outputDto = new SignOperationDto.OutputDto(OperationRecorder.createBlobDto(signedOutput, false));

        SignOperationDto signOperationDto = new SignOperationDto(getId(), Title.valueOf(getClass().getSimpleName()), inputDto, outputDto);
        return signOperationDto;
    }

    @Override
    protected Blob execute() throws Exception {
        // Both are checked before any progress message is shown.
        Objects.requireNonNull(getToken(), "Token must not be null.");
        Objects.requireNonNull(getKeyEntry(), "Key entry must not be null.");

        try {
            if (getInput().size() == 1) {
                updateMessage(App.get().getResourceBundle().getString("signoperation.in_progress"));
            } else {
                updateMessage(App.get().getResourceBundle().getString("signoperation.in_progress_multiple"));
            }

            TSPSource tspSource = (tsaProfile != null)
                    ? createOnlineTSPSource(
                            tsaProfile.getUrl(),
                            tsaProfile.getUsername(),
                            tsaProfile.getPassword(),
                            tsaProfile.getPolicyOid(),
                            UserData.getProxyConfig())
                    : null;

            DSSDocument outputDocument;

            // The group name is read from the first input only. It is used later just when all
            // inputs match it.
            Object externalGroupName = getFirstInput().getMetadata().get("pyExternalGroupName");

            if (isCreateASiC()) { //ASiC output
                List<DSSDocument> documentsToSign = new ArrayList<>();

                if (isReuseASiC()) {
                    // setReuseASiC required exactly one ASiC-E among the inputs, so findFirst
                    // finds it.
                    Blob oldContainerBlob = getInput().stream().filter((blob) -> blob.isAsice()).findFirst().get();
                    try (ByteArrayOutputStream newContainer = new ByteArrayOutputStream()) {
                        try (ZipOutputStream newContainerZIP = new ZipOutputStream(newContainer)) {

                            // process the old ASiC-E, copy all its content, remember its manifest.xml
                            String newManifest = null;
                            // The manifest is not copied in place. It is held back, extended with
                            // the added files, and written as the last entry.
                            final String MANIFEST_NAME = "META-INF/manifest.xml";

                            try (InputStream oldContainer = oldContainerBlob.openStream();
                                    ZipInputStream oldContainerZip = new ZipInputStream(oldContainer)) {

                                ZipEntry zipEntry;
                                while ((zipEntry = oldContainerZip.getNextEntry()) != null) {

                                    // read the file from the input ZIP
                                    if (zipEntry.isDirectory()) {
                                        // A directory entry aborts the whole operation.
                                        throw new IllegalArgumentException("Zip entry " + zipEntry.getName() + " is a directory.");
                                    }

                                    if (!zipEntry.getName().equals(MANIFEST_NAME)) {
                                        // Only the entry name is carried over. Each copied entry
                                        // is written again with the output stream's default
                                        // compression, not with the original entry's settings.
                                        newContainerZIP.putNextEntry(new ZipEntry(zipEntry.getName()));

                                        oldContainerZip.transferTo(newContainerZIP);
                                        newContainerZIP.closeEntry();
                                    } else {
                                        // read the old manifest to insert the rest there
                                        try (ByteArrayOutputStream copyOf_zipEntry = new ByteArrayOutputStream()) {
                                            oldContainerZip.transferTo(copyOf_zipEntry);
                                            // The manifest is decoded as UTF-8 and encoded as
                                            // UTF-8 again when it is written back.
                                            newManifest = copyOf_zipEntry.toString(StandardCharsets.UTF_8);
                                        }
                                    }
                                }
                            }

                            final String MANIFEST_ENDING = "</manifest:manifest>";
                            if (newManifest != null) {
                                // Every occurrence of the closing tag is removed, and it is
                                // appended exactly once after the new file entries. If the old
                                // container has no manifest, newManifest stays null and the added
                                // files get no manifest entries.
                                newManifest = newManifest.replace(MANIFEST_ENDING, ""); //remove </manifest:manifest>; we will add it again at the end
                            }

                            //ADD the remaining input files
                            List<Blob> oldRemainingBlobs = getInput().stream().filter(b -> !b.isAsice()).collect(Collectors.toList());

                            for (Blob newBlob : oldRemainingBlobs) {
                                // The entry names are the blob names. A name that already exists
                                // in the old container makes ZipOutputStream throw a
                                // duplicate-entry ZipException.
                                newContainerZIP.putNextEntry(new ZipEntry(newBlob.getName()));
                                try (InputStream newBlobStream = newBlob.openStream()) {
                                    newContainerZIP.write(IOUtils.toByteArray(newBlobStream));
                                }
                                newContainerZIP.closeEntry();

                                if (newManifest != null) {
                                    newManifest = newManifest + "<manifest:file-entry manifest:full-path=\"" + escapeXmlAttribute(newBlob.getName()) + "\" manifest:media-type=\"" + newBlob.getMimeType().getMimeTypeString() + "\"/>";
                                }
                            }

                            // add the manifest back
                            if (newManifest != null) {
                                newManifest = newManifest + MANIFEST_ENDING;
                                ZipEntry zipEntry = new ZipEntry(MANIFEST_NAME);
                                newContainerZIP.putNextEntry(zipEntry);
                                newContainerZIP.write(newManifest.getBytes(StandardCharsets.UTF_8));
                                newContainerZIP.closeEntry();
                            }

                            // The container's mimetype is also recorded in the ZIP comment.
                            newContainerZIP.setComment("mimetype=" + BlobType.APPLICATION_VND_ETSI_ASIC_E_ZIP.getMimeTypeString());
                        }

                        // The rebuilt container keeps the old container's name and is the only
                        // document passed to signing.
                        DSSDocument documentToSign = new InMemoryDocument(newContainer.toByteArray(), oldContainerBlob.getName(), BlobType.APPLICATION_VND_ETSI_ASIC_E_ZIP);
                        documentsToSign.add(documentToSign);
                    }
                } else {
                    // Without reuse, every input blob is signed as a separate document.
                    documentsToSign.addAll(getInput());
                }

                if (isCreateASiCwithXAdES()) {
                    outputDocument = SignatureCreator.createASiCwithXAdES(documentsToSign, tspSource, getToken(), getKeyEntry(), false);
                } else {
                    outputDocument = SignatureCreator.createASiCwithCAdES(documentsToSign, tspSource, getToken(), getKeyEntry(), false);
                }

                //set the resulting filename, so it is ready to be saved
                if (externalGroupName != null && getInput().stream().filter((b) -> externalGroupName.equals(b.getMetadata().get("pyExternalGroupName"))).count() == getInput().size()) {
                    outputDocument.setName(externalGroupName + ".asice");
                } else if (getInput().size() == 1) {
                    if (getFirstInput().isAsic()) {
                        outputDocument.setName(getFirstInput().getName());
                    } else {
                        // just add .asice to the original file
                        outputDocument.setName(getFirstInput().getName() + ".asice");
                    }
                } else {
                    outputDocument.setName(App.get().getResourceBundle().getString("signprep.output_filename") + "(" + getInput().size() + ").asice");
                }
            } else { // PDF output
                // This metadata key is expected on the PDF input. Encrypted PDFs are refused
                // before the token is touched.
                if (Boolean.parseBoolean(getFirstInput().getMetadata().get("pyPdfIsEncrypted").toString())) {
                    throw new OperationException(App.get().getResourceBundle().getString("signoperation.error.encrypted_pdf"));
                }

                SignatureImageParameters signatureImageParameters = (getSignaturePosition() != null)
                        ? getSignaturePosition().getSignatureImageParameters(getFirstInput())
                        : null;

                // A blank reason is treated the same as no reason.
                String signatureReason = (getReason() != null) && !getReason().isBlank()
                        ? getReason()
                        : null;

                outputDocument = SignatureCreator.createPAdES(getFirstInput(), signatureImageParameters, signatureReason, tspSource, getToken(), getKeyEntry(), false);

                // The PAdES output keeps the input file name.
                outputDocument.setName(getFirstInput().getName());
            }

            // Without an output directory, the result stays in memory and is not saved.
            Blob output = (outputDir == null)
                    ? new MemoryBlob(outputDocument)
                    : save(outputDocument, outputDir);

            Object externalIdentifier = getFirstInput().getMetadata().get("pyExternalIdentifier");
            // The external identifier is carried over only for a single input, because with
            // several inputs it would belong to just the first one.
            if ((getInput().size() == 1) && (externalIdentifier != null)) {
                output.getMetadata().put("pyExternalIdentifier", externalIdentifier);
            }

            //we can keep the externalGroupName even if there are multiple inputs, of course all of the inputs must have the same external group name
            if (externalGroupName != null && getInput().stream().filter(b -> externalGroupName.equals(b.getMetadata().get("pyExternalGroupName"))).count() == getInput().size()) {
                output.getMetadata().put("pyExternalGroupName", externalGroupName);
            }

            // The record is built from the final output, so a saved blob is recorded after saving.
            setOperationDto(createDto(output));

            if (getInput().size() == 1) {
                updateMessage(App.get().getResourceBundle().getString("signoperation.finished"));
            } else {
                updateMessage(App.get().getResourceBundle().getString("signoperation.finished_multiple"));
            }
            return output;
        } catch (TokenActionCancelledException ex) {
            this.cancel(App.get().getResourceBundle().getString("operation.cancelled.by_the_user"));
            // Returning here keeps the cancellation message from being replaced by the finished
            // message.
            return null; //return from the method before changing the message
        } catch (IncorrectPinException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("token.pin_incorrect"), ex);
        } catch (BlockedPinException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("token.pin_blocked"), ex);
        } catch (PinLengthRangeException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("token.pin_length_range"), ex);
        } catch (TokenRemovedException ex) {
            throw new OperationException(App.get().getResourceBundle().getString("token.removed"), ex);
        } catch (AlertException | DSSException ex) {
            // These DSS errors are recognized only by their message text. The first must match
            // exactly, while the second is matched by prefix because more detail follows it. Both
            // map to the same user message.
            if ((ex.getMessage() != null) && ex.getMessage().equals("The new signature field position overlaps with an existing annotation!")) {
                throw new OperationException(App.get().getResourceBundle().getString("signoperation.error.signature_field_overlaps"), ex);
            }
            if ((ex.getMessage() != null) && ex.getMessage().startsWith("The new signature field position is outside the page dimensions!")) {
                throw new OperationException(App.get().getResourceBundle().getString("signoperation.error.signature_field_overlaps"), ex);
            }
            // Any other DSS error gets the generic message, and the cause is kept.
            throw new OperationException(App.get().getResourceBundle().getString("signoperation.error"), ex);
        }
    }
}
