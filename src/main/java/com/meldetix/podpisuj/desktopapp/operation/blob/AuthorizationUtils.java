package com.meldetix.podpisuj.desktopapp.operation.blob;

import com.meldetix.podpisuj.desktopapp.commons.X509Utils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;

/**
 * A class which obtains information about authorization (i.e. if signing
 * certificate had a mandate and if so, who provided the mandate). The {@link X509Certificate}
 * is supposed to be the signing certificate of a signer belonging to the
 * signature which is supposed to be valid.
 * 
 */
class AuthorizationUtils {
    /**
     * Resolves to the enclosing class AuthorizationUtils through an anonymous inner class.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
    
    /**
     * Builds an identifier string: the name for a physical person, otherwise the organization
     * name, then each serial number found, each after ", ". The name falls back from given name
     * plus surname, to common name, to the full subject DN. Example: given name "A", surname "B"
     * and one PNO value give "A B, " followed by that value.
     */
    static String getAuthorizationPersonId(X509Certificate cert) {
        StringBuilder personId = new StringBuilder();
        if (X509Utils.isPhysicalPerson(cert)) {
            if (X509Utils.getSubjectGivenName(cert) != null && X509Utils.getSubjectSurname(cert) != null) {
                personId.append(X509Utils.getSubjectGivenName(cert) + " " + X509Utils.getSubjectSurname(cert));
            } else if (X509Utils.getSubjectCommonName(cert) != null ) {
                personId.append(X509Utils.getSubjectCommonName(cert));
            } else {
                personId.append(X509Utils.getSubjectDistinguishedName(cert));
            }
            
            // Absent identifiers are skipped, so no empty ", " parts appear. The order of these
            // checks fixes the order in the output.
            if (X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "PNO") != null) {
                personId.append(", " + X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "PNO"));
            }
            if (X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "IDC") != null) {
                personId.append(", " + X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "IDC"));
            }
            if (X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "PAS") != null) {
                personId.append(", " + X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "PAS"));
            }
        } else {
            personId.append(X509Utils.getSubjectOrganizationName(cert));
            if (X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "VAT") != null) {
                personId.append(", " + X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "VAT"));
            }
            if (X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "NTR") != null) {
                personId.append(", " + X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "NTR"));
            }
            if (X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "SZ:") != null) {
                personId.append(", " + X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, "SZ:"));
            }
        }
        return personId.toString();
    }
    
    /**
     * Returns the string representation of a legal representative exemplified
     * in the {@code certificate} as "a mandate". This representation is
     * obtained from the subject's organization, organization identifier and
     * serial number RDN values carrying the "MANDANT " prefix. If none of them
     * brings any result and the {@code certificate} contains a certain policy
     * OID, a legal representative is extracted from the organization and
     * organization identifier RDN values of the directory name in the
     * Subject Alternative Name extension.
     * <p>
     * Returns an empty string in case the {@code certificate} does not
     * have mandate.
     * <p>
     * This method compares the {@code certificate} against a list of known
     * structures for representing a legal representative and returns an empty
     * string in case an unknown one is detected.
     * 
     * @param cert an {@link X509Certificate}.
     * 
     * @see X509Utils#hasMandate(X509Certificate) 
     * 
     * @return a string containing the representation of a legal representative
     * as seen by the {@code certificate} or an empty string in case the
     * certificate does not have mandate or an unknown structure for
     * representing a legal representative was detected.
     */
    static String getAuthorizationRepresentative(X509Certificate cert) {
        String representative;
        if (X509Utils.hasMandate(cert)) {
            /**
             * A list of legal representative representation strings extracted
             * from a certificate subject in certain areas
             */
            List<String> listOfValues = new ArrayList<>();


            // The prefix is stripped from each value found. The list keeps first-seen order and
            // drops duplicates, so a mandant stored in several attributes appears once.
            String valuePrefix = "MANDANT ";
            String value;

            // 1. mandate representation: string with prefix in organization

            value = X509Utils.getSubjectRdnValue(cert, BCStyle.O, valuePrefix);
            if (value != null) {
                value = value.replaceFirst(valuePrefix, "");
                listOfValues.add(value);
            }

            // 2. mandate representation: string with prefix in organizationIdentifier

            value = X509Utils.getSubjectRdnValue(cert, BCStyle.ORGANIZATION_IDENTIFIER, valuePrefix);
            if (value != null) {
                value = value.replaceFirst(valuePrefix, "");
                if (!listOfValues.contains(value)) {
                    listOfValues.add(value);
                }
            }

            // 3. mandate representation: string with prefix in serial number

            value = X509Utils.getSubjectRdnValue(cert, BCStyle.SERIALNUMBER, valuePrefix);
            if (value != null) {
                value = value.replaceFirst(valuePrefix, "");
                if (!listOfValues.contains(value)) {
                    listOfValues.add(value);
                }
            }

            // Add specific representation by looking for PolicyID OID
            if (listOfValues.isEmpty() && X509Utils.getPolicies(cert).stream().anyMatch(pi -> String.valueOf(
                    pi.getPolicyIdentifier().getIdentifier()).equals("1.3.6.1.4.1.23624.10.1.192.1.0"))) {

                // Only reached when no prefixed subject value was found and the certificate has
                // the policy OID above. Any exception in this block is logged and leaves the list
                // empty, which then triggers the warning below. That includes a certificate that
                // is not an X509CertImpl.
                try {
                    SubjectAlternativeNameExtension extension = ((X509CertImpl) cert).getSubjectAlternativeNameExtension();

                    X500Name sunDirectoryName = extension.getNames().names().stream()
                            .filter(gn -> gn.getType() == GeneralNameInterface.NAME_DIRECTORY && gn.getName() instanceof X500Name)
                            .map(GeneralName::getName).map(X500Name.class::cast).findFirst()
                            .orElse(null);
                    // Re-encoded as a BouncyCastle X500Name because X509Utils.getRdnValue takes
                    // that type. It is null when the extension has no directory name.
                    org.bouncycastle.asn1.x500.X500Name directoryName = (sunDirectoryName != null) ?
                            org.bouncycastle.asn1.x500.X500Name.getInstance(sunDirectoryName.getEncoded()) : null;

                    // Only this mandate number takes organization and organization identifier from
                    // the directory name. Other numbers add nothing here.
                    if (directoryName != null && X509Utils.getMandateNumber(cert).equals("1042"))  /* find SAK AND its NTR */ {
                        String value1 = X509Utils.getRdnValue(directoryName, org.bouncycastle.asn1.x500.style.BCStyle.O, "Slovensk\u00e1 advok\u00e1tska komora");
                        if (value1 != null) {
                            if (!listOfValues.contains(value1)) {
                                listOfValues.add(value1);
                            }
                        }
                        value1 = X509Utils.getRdnValue(directoryName, org.bouncycastle.asn1.x500.style.BCStyle.ORGANIZATION_IDENTIFIER, "NTRSK-30795141");
                        if (value1 != null) {
                            if (!listOfValues.contains(value1)) {
                                listOfValues.add(value1);
                            }
                        }
                    }


                } catch (Exception ex) {
                    logger.error("Exception caught", ex);
                }

            }

            // Values "X" and "Y" give "X, Y". An empty list gives "" and logs a warning, so
            // callers get "" both for no mandate and for an unrecognised structure.
            representative = String.join(", ", listOfValues);
            if (representative.isEmpty()) {
                logger.warn("Could not get representative (a.k.a. mandant) from what is supposed to be a mandate certificate.");
            }
        } else {
            representative = "";
        }
        return representative;
    }
    
    /**
     * Returns "" when there is no mandate. Otherwise returns the first explicit-text entry that
     * holds the mandate number as a separate token, or the bare number when no entry does.
     */
    static String getAuthorizationMandate(X509Certificate cert) {
        String mandate;
        if (X509Utils.hasMandate(cert)) {
            String mandateNumber = X509Utils.getMandateNumber(cert);
            // The number must follow a space and be followed by a space or comma. For number 12,
            // "see 12, ..." matches, but "see 123 " does not, and neither does text that starts
            // with "12 ".
            List<String> listOfValues = X509Utils.getMandateExplicitText(cert);
            
            /* try to find mandate number in the mandate explicit text */
            Optional<String> value = listOfValues.stream().filter(s -> Pattern.compile(" " + mandateNumber + "[ ,]").matcher(s).find()).findFirst();
            mandate = value.orElse(mandateNumber);
        } else {
            mandate = "";
        }
        return mandate;
    }
    
    /**
     * Unlike getAuthorizationPersonId, this prefers the common name over given name plus surname.
     * Organizations yield only the organization name, without identifiers.
     */
    static String getAuthorizationPerson(X509Certificate cert) {
        String person;
        if (X509Utils.isPhysicalPerson(cert)) {
            if (X509Utils.getSubjectCommonName(cert) != null) {
                person = X509Utils.getSubjectCommonName(cert);
            } else if (X509Utils.getSubjectGivenName(cert) != null && X509Utils.getSubjectSurname(cert) != null) {
                person = X509Utils.getSubjectGivenName(cert) + " " + X509Utils.getSubjectSurname(cert);
            } else {
                person = X509Utils.getSubjectDistinguishedName(cert);
            }
        } else {
            person = X509Utils.getSubjectOrganizationName(cert);
        }
        return person;
    }
}
