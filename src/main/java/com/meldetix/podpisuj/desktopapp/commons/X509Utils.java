/*
 * Reads display and classification data from X.509 certificates: subject and issuer names, single
 * subject name attributes, public key size and algorithm, qualified-status flags from the QC
 * statements, and certificate policies. The mandate methods build on each other. hasMandate needs
 * qualified status plus two policy identifiers. getMandateNumber works only once hasMandate holds
 * and strips the shared prefix from the matching policy. getMandateExplicitText reuses that number
 * to find the same policy again and read its qualifiers. isPhysicalPerson combines the name
 * lookups with prefixed serial-number RDN lookups through getRdnValue.
 */
package com.meldetix.podpisuj.desktopapp.commons;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.model.x509.X500PrincipalHelper;
import eu.europa.esig.dss.model.x509.extension.QcStatements;
import eu.europa.esig.dss.spi.CertificateExtensionsUtils;
import eu.europa.esig.dss.spi.DSSASN1Utils;

import java.security.PublicKey;
import java.security.cert.PolicyQualifierInfo;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.PolicyInformation;
import sun.security.x509.X509CertImpl;

public final class X509Utils {
    /**
     * The anonymous subclass's enclosing class is X509Utils, so the logger is named after this
     * class without writing the class literal.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * Shared by hasMandate, getMandateNumber and getMandateExplicitText. Because it ends in a dot,
     * a match must carry at least one more arc, and whatever follows the prefix becomes the
     * mandate number.
     */
    private static final String mandatePolicyIdentifierOidPrefix = "1.3.158.36061701.1.1.";

    public static String getIssuerDistinguishedName(X509Certificate cert) {
        return cert.getIssuerX500Principal().toString();
    }

    public static String getSubjectDistinguishedName(X509Certificate cert) {
        return cert.getSubjectX500Principal().toString();
    }

    public static String getSubjectCommonName(X509Certificate cert) {
        return DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.CN, new X500PrincipalHelper(cert.getSubjectX500Principal()));
    }

    public static String getSubjectGivenName(X509Certificate cert) {
        return DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.GIVENNAME, new X500PrincipalHelper(cert.getSubjectX500Principal()));
    }

    public static String getSubjectSurname(X509Certificate cert) {
        return DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.SURNAME, new X500PrincipalHelper(cert.getSubjectX500Principal()));
    }

    public static String getSubjectOrganizationName(X509Certificate cert) {
        return DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.O, new X500PrincipalHelper(cert.getSubjectX500Principal()));
    }

    public static String getSubjectCountryName(X509Certificate cert) {
        return DSSASN1Utils.extractAttributeFromX500Principal(BCStyle.C, new X500PrincipalHelper(cert.getSubjectX500Principal()));
    }

    /**
     * Bit size is taken per key type. RSA uses the modulus size, so a 2048-bit modulus gives 2048.
     * EC uses the curve order, so a 256-bit order gives 256, or 0 when the key has no parameters.
     * DSA uses P, or Y when parameters are missing. Any other key type returns null.
     */
    public static Integer getKeyLength(X509Certificate cert) {
        PublicKey publicKey = cert.getPublicKey();
        Integer len = null;
        if (publicKey instanceof RSAPublicKey rsapub) {
            len = rsapub.getModulus().bitLength();
        } else if (publicKey instanceof ECPublicKey ecpriv) {
            ECParameterSpec spec = ecpriv.getParams();
            if (spec != null) {
                len = spec.getOrder().bitLength();
            } else {
                len = 0;
            }
        } else if (publicKey instanceof DSAPublicKey dsapub) {
            if (dsapub.getParams() != null)
                len = dsapub.getParams().getP().bitLength();
            else
                len = dsapub.getY().bitLength();
        }
        return len;
    }

    public static String getKeyAlgorithm(X509Certificate cert) {
        PublicKey publicKey = cert.getPublicKey();
        if (publicKey instanceof RSAPublicKey) {
            return "RSA";
        } else if (publicKey instanceof ECPublicKey) {
            return "EC";
        } else if (publicKey instanceof DSAPublicKey) {
            return "DSA";
        } else {
            // Unknown key types fall back to the key object's string form rather than a short
            // algorithm name.
            return publicKey.toString();
        }
    }

    /**
     * Wraps the certificate in a DSS token to read QC statements; a null result, meaning no
     * statements were found, counts as not qualified.
     */
    public static boolean isQualified(X509Certificate cert) {
        QcStatements qcStatements = CertificateExtensionsUtils.getQcStatements(new CertificateToken(cert));
        return qcStatements != null && qcStatements.isQcCompliance();
    }

    public static boolean isOnQscd(X509Certificate cert) {
        QcStatements qcStatements = CertificateExtensionsUtils.getQcStatements(new CertificateToken(cert));
        return qcStatements != null && qcStatements.isQcQSCD();
    }

    /**
     * Works only on the JDK's internal certificate implementation; other implementations get an
     * empty list and a warning. Read failures are logged and also give an empty list, so callers
     * never receive null.
     */
    public static List<PolicyInformation> getPolicies(X509Certificate cert) {
        if (!(cert instanceof X509CertImpl)) {
            logger.warn("Input object is not a X509CertImpl class instance.");
            return List.of();
        }

        try {
            // The extension getter is called up to three times; a missing extension or a missing
            // policy list both collapse to an empty list.
            return ((X509CertImpl) cert).getCertificatePoliciesExtension() != null && ((X509CertImpl) cert).getCertificatePoliciesExtension().getCertPolicies() != null
                    ? ((X509CertImpl) cert).getCertificatePoliciesExtension().getCertPolicies()
                    : List.of();
        } catch (Exception ex) {
            logger.error("Could not read certificate policies extension or policy information list", ex);
        }

        return List.of();
    }

    /**
     * True only when all three hold: the certificate is qualified, one policy equals the fixed
     * identifier, and one policy starts with the mandate prefix.
     */
    public static boolean hasMandate(X509Certificate cert) {
        final String qualifiedCertificatePoliciesQualifierId = "1.3.158.36061701.0.0.0.1.2.2";

        List<PolicyInformation> policyInformationList = getPolicies(cert);

        // Identifiers are compared as dotted strings, so the match is exact text and not an
        // OID-aware comparison.
        boolean has_oid_1_3_158_36061701_0_0_0_1_2_2 = policyInformationList.stream().anyMatch(policyInformation -> String.valueOf(policyInformation.getPolicyIdentifier().getIdentifier()).equals(qualifiedCertificatePoliciesQualifierId));
        boolean has_oid_1_3_158_36061701_1_1_xyz = policyInformationList.stream().anyMatch(policyInformation -> String.valueOf(policyInformation.getPolicyIdentifier().getIdentifier()).startsWith(mandatePolicyIdentifierOidPrefix));
        return isQualified(cert) && has_oid_1_3_158_36061701_0_0_0_1_2_2 && has_oid_1_3_158_36061701_1_1_xyz;
    }

    public static String getMandateNumber(X509Certificate cert) {
        if (hasMandate(cert)) {
            // hasMandate has just confirmed at least one prefixed policy, so get(0) has an
            // element; with several matches, the first in extension order wins.
            PolicyInformation mandatePolicyInformation = getPolicies(cert).stream()
                    .filter(policyInformation -> String.valueOf(policyInformation.getPolicyIdentifier().getIdentifier()).startsWith(mandatePolicyIdentifierOidPrefix))
                    .toList().get(0);
            // Stripping the prefix leaves the trailing arcs, e.g. an identifier of the prefix
            // followed by "7" yields "7".
            return String.valueOf(mandatePolicyInformation.getPolicyIdentifier().getIdentifier()).replace(mandatePolicyIdentifierOidPrefix, "");
        }
        return null;
    }

    /**
     * Returns null when there is no mandate; otherwise it returns a list that may be empty if the
     * policy has no qualifiers of the wanted type.
     */
    public static List<String> getMandateExplicitText(X509Certificate cert) {
        if (hasMandate(cert)) {
            String mandateNumber = getMandateNumber(cert);
            // Prefix plus number rebuilds the full identifier picked by getMandateNumber, so the
            // exact-match lookup returns that same first policy.
            PolicyInformation mandatePolicyInformation = getPolicies(cert).stream()
                    .filter(policyInformation -> String.valueOf(policyInformation.getPolicyIdentifier().getIdentifier()).equals(mandatePolicyIdentifierOidPrefix + mandateNumber))
                    .collect(Collectors.toList()).get(0);

            List<String> listOfValues = new ArrayList<>();

            // Only qualifiers with this identifier are kept; each one's encoded value is parsed as
            // an ASN.1 sequence, and the string form of its first element is collected.
            List<PolicyQualifierInfo> policyQualifierInfoList = mandatePolicyInformation.getPolicyQualifiers().stream().filter(policyQualifierInfo -> policyQualifierInfo.getPolicyQualifierId().equals("1.3.6.1.5.5.7.2.2")).collect(Collectors.toList());
            for (PolicyQualifierInfo policyQualifierInfo : policyQualifierInfoList) {
                ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(policyQualifierInfo.getPolicyQualifier());
                listOfValues.add(asn1Sequence.getObjectAt(0).toString());
            }

            return listOfValues;
        }
        return null;
    }

    public static String getSubjectRdnValue(X509Certificate cert, ASN1ObjectIdentifier oid, String rdnValuePrefix) {
        // Re-parses the encoded subject with BouncyCastle so RDNs can be selected by OID.
        X500Name x500Name = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        return getRdnValue(x500Name, oid, rdnValuePrefix);
    }

    /**
     * Takes the first attribute of every RDN of the given type, converts it to a string, and
     * returns the first one that starts with the prefix, or null if none does. An empty prefix
     * matches any value.
     */
    public static String getRdnValue(X500Name x500Name, ASN1ObjectIdentifier oid, String rdnValuePrefix) {
        Optional<String> value = Arrays.stream(x500Name.getRDNs(oid))
                .map(RDN::getFirst)
                .map(AttributeTypeAndValue::getValue)
                .map(Object::toString)
                .filter(s -> s.startsWith(rdnValuePrefix))
                .findFirst();
        return value.orElse(null);
    }

    public static boolean isPhysicalPerson(X509Certificate cert) {
        // True for a given name with a surname, or for a serial number beginning with any of the
        // three prefixes; the checks short-circuit left to right.
        return (getSubjectGivenName(cert) != null && getSubjectSurname(cert) != null) ||
                getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "PAS") != null ||
                getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "IDC") != null ||
                getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "PNO") != null;
    }
}
