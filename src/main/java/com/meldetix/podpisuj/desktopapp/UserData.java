/*
 * Reads and writes the user's persistent settings through the Java Preferences API, under a node
 * built from the lowercased company name and "signer". Global settings live in that node, while
 * per-function settings live in a child node named after an AppFunction constant; several signing
 * settings always sit under the esig child. Getters apply defaults and validate stored values,
 * falling back to null or a default when a value is missing or out of range, and most setters
 * remove the key when given null. The class also resolves the documents folder used as a fallback
 * directory, and builds a proxy configuration from system properties or the default proxy
 * selector.
 */
package com.meldetix.podpisuj.desktopapp;

import com.meldetix.podpisuj.desktopapp.ades.SignatureValidationService;
import com.meldetix.podpisuj.desktopapp.ades.dss.SignatureValidator;
import com.meldetix.podpisuj.desktopapp.ades.sw602.SW602ValidationService;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.FormatFactory;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.OfficeFormatFactory;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.PdfBoxFormatFactory;
import com.meldetix.podpisuj.desktopapp.operation.blob.format.SimpleFormatFactory;

import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.http.proxy.ProxyProperties;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.util.Pair;

import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserData {

    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    /**
     * Node names are lowercased, so the path is userRoot, then the company name, then "signer";
     * values persist across runs in the platform's user preferences store.
     */
    private static final Preferences localStore = Preferences.userRoot()
            .node(App.COMPANY_NAME.toLowerCase())
            .node("Signer".toLowerCase());

    /**
     * Key names inside the preference nodes; renaming one leaves values already stored under the
     * old key unreachable.
     */
    private static final String SETTING_OFFICE_PATH = "officepath";
    private static final String SETTING_OFFICE_TIMEOUT = "officetimeout";
    private static final String SETTING_FORMAT_FACTORY = "formatfactory";
    private static final String SETTING_REMEMBERME_USER = "rmuser";
    private static final String SETTING_REMEMBERME_SECRET = "rmsecret";
    private static final String SETTING_LAST_USER = "lastuser";
    private static final String SETTING_PROCESSED_DIR = "processeddir";
    private static final String SETTING_OUTPUT_DIR = "outputdir";
    private static final String SETTING_PREFERRED_SIGNATURE_LEVEL = "preferredsignaturelevel";
    private static final String SETTING_PREFERRED_SIGNATURE_TYPE = "preferredsignaturetype";
    private static final String SETTING_VISIBLE_SIGNATURE_MARKER_TYPE = "visiblesignaturemarkertype";
    private static final String SETTING_STANDARDIZE_AUTOMATICALLY = "standardizeautomatically";
    private static final String SETTING_DEFAULT_CERTIFICATE = "defaultcertificate";
    private static final String SETTING_VALIDATION_SERVICE = "validationservice";
    private static final String SETTING_REQUESTED_COUNTRIES = "requestedcountries";
    private static final String SETTING_TEMPLATE_DIR = "templatedir";
    private static final String SETTING_DETAILED_LOGGING = "detailedlogging";
    private static final String SETTING_LANGUAGE = "language";
    private static final String SETTING_REMOTE_SIGNING_URL = "remotesigningurl";
    private static final String SETTING_REMOTE_SIGNING_USERNAME = "remotesigningusername";
    private static final String SETTING_REMOTE_SIGNING_PASSWORD = "remotesigningpassword";
    private static final String SETTING_REMOTE_SIGNING_AUTH_CERT_KEYSTORE = "remotesigningauthcertkeystore";
    private static final String SETTING_REMOTE_SIGNING_AUTH_CERT_KEYSTORE_PASSWORD = "remotesigningauthcertkeystorepassword";
    private static final String SETTING_SIGNATURE_PIN_CACHING_PERIOD = "signaturepincachingperiod";

    /**
     * Windows uses the file-system view's default directory; macOS and Linux try ~/Documents, then
     * ~/Dokumenty, then the home folder itself; any other OS gets the home folder.
     */
    private static String getMyDocumentsFolderPath() {
        if (OSUtils.OS_TYPE == OSUtils.OSType.windows) {
            return FileSystemView.getFileSystemView().getDefaultDirectory().toString();
        } else if ((OSUtils.OS_TYPE == OSUtils.OSType.mac) || (OSUtils.OS_TYPE == OSUtils.OSType.linux)) {
            if (new File(System.getProperty("user.home") + File.separator + "Documents").isDirectory()) {
                return System.getProperty("user.home") + File.separator + "Documents";
            } else if (new File(System.getProperty("user.home") + File.separator + "Dokumenty").isDirectory()) {
                return System.getProperty("user.home") + File.separator + "Dokumenty";
            } else {
                return System.getProperty("user.home");
            }
        } else {
            return System.getProperty("user.home");
        }
    }

    public static String getOfficePath() {
        return localStore.get(SETTING_OFFICE_PATH, null);
    }

    /**
     * Null deletes the key, so the getter returns null again instead of a leftover path.
     */
    public static void setOfficePath(String officePath) {
        if (officePath != null) {
            localStore.put(SETTING_OFFICE_PATH, officePath);
        } else {
            localStore.remove(SETTING_OFFICE_PATH);
        }
    }

    public static int getOfficeTimeout() {
        // Defaults to 15 when the key is absent or cannot be parsed as an int.
        return localStore.getInt(SETTING_OFFICE_TIMEOUT, 15);
    }

    public static void setOfficeTimeout(int officeTimeout) {
        localStore.putInt(SETTING_OFFICE_TIMEOUT, officeTimeout);
    }

    /**
     * The class is stored by simple name; a missing or unknown name falls back to
     * PdfBoxFormatFactory.
     */
    public static Class<? extends FormatFactory> getFormatFactory() {
        String settingFormatFactory = localStore.get(SETTING_FORMAT_FACTORY, null);
        if (OfficeFormatFactory.class.getSimpleName().equals(settingFormatFactory)) {
            return OfficeFormatFactory.class;
        } else if (SimpleFormatFactory.class.getSimpleName().equals(settingFormatFactory)) {
            return SimpleFormatFactory.class;
        } else {
            return PdfBoxFormatFactory.class;
        }
    }

    public static void setFormatFactory(Class<? extends FormatFactory> formatFactoryClass) {
        // Only the simple name is stored, so getFormatFactory recognizes just the Office and
        // Simple factories; any other class reads back as PdfBoxFormatFactory.
        localStore.put(SETTING_FORMAT_FACTORY, formatFactoryClass.getSimpleName());
    }

    public static String getRememberMeUser() {
        return localStore.get(SETTING_REMEMBERME_USER, null);
    }

    public static void setRememberMeUser(String rememberMeUser) {
        if (rememberMeUser != null) {
            localStore.put(SETTING_REMEMBERME_USER, rememberMeUser);
        } else {
            localStore.remove(SETTING_REMEMBERME_USER);
        }
    }

    public static String getRememberMeSecret() {
        return localStore.get(SETTING_REMEMBERME_SECRET, null);
    }

    public static void setRememberMeSecret(String rememberMeSecret) {
        if (rememberMeSecret != null) {
            localStore.put(SETTING_REMEMBERME_SECRET, rememberMeSecret);
        } else {
            localStore.remove(SETTING_REMEMBERME_SECRET);
        }
    }

    public static String getLastUser() {
        return localStore.get(SETTING_LAST_USER, null);
    }

    public static void setLastUser(String lastUser) {
        if (lastUser != null) {
            localStore.put(SETTING_LAST_USER, lastUser);
        } else {
            localStore.remove(SETTING_LAST_USER);
        }
    }

    /**
     * Stored per AppFunction in a child node; a stored path that no longer names an existing
     * directory is reported as null.
     */
    public static String getProcessedDir(AppFunction appFunction) {
        String dir = localStore.node(appFunction.name()).get(SETTING_PROCESSED_DIR, null);
        if ((dir != null) && new File(dir).isDirectory()) {
            return dir;
        }
        return null;
    }

    public static void setProcessedDir(AppFunction appFunction, String dir) {
        if (dir != null) {
            localStore.node(appFunction.name()).put(SETTING_PROCESSED_DIR, dir);
        } else {
            localStore.node(appFunction.name()).remove(SETTING_PROCESSED_DIR);
        }
    }

    public static String getOutputDir(AppFunction appFunction) {
        // Only esig, qc_p2e and qc_e2p have an output folder; for any other function null is
        // returned, even if setOutputDir stored a value.
        if (appFunction == AppFunction.esig || appFunction == AppFunction.qc_p2e || appFunction == AppFunction.qc_e2p) {
            String dir = localStore.node(appFunction.name()).get(SETTING_OUTPUT_DIR, null);
            if ((dir != null) && new File(dir).isDirectory()) {
                return dir;
            }
            return null;
        }
        return null;
    }

    public static void setOutputDir(AppFunction appFunction, String dir) {
        if (dir != null) {
            localStore.node(appFunction.name()).put(SETTING_OUTPUT_DIR, dir);
        } else {
            localStore.node(appFunction.name()).remove(SETTING_OUTPUT_DIR);
        }
    }

    public static String getPreferredSignatureLevel() {
        String sigLevel = localStore.node(AppFunction.esig.name()).get(SETTING_PREFERRED_SIGNATURE_LEVEL, null);
        // String.matches must match the whole string, so only exactly "B" or "T" pass; for
        // example, "b" or "BT" read back as null.
        if (sigLevel != null && sigLevel.matches("B|T")) {
            return sigLevel;
        }
        return null;
    }

    public static void setPreferredSignatureLevel(String preferredSignatureLevel) {
        if (preferredSignatureLevel != null) {
            localStore.node(AppFunction.esig.name()).put(SETTING_PREFERRED_SIGNATURE_LEVEL, preferredSignatureLevel);
        } else {
            localStore.node(AppFunction.esig.name()).remove(SETTING_PREFERRED_SIGNATURE_LEVEL);
        }
    }

    public static String getPreferredSignatureType() {
        // Returned as stored, without validation.
        return localStore.node(AppFunction.esig.name()).get(SETTING_PREFERRED_SIGNATURE_TYPE, null);
    }

    public static void setPreferredSignatureType(String preferredSignatureType) {
        if (preferredSignatureType != null) {
            localStore.node(AppFunction.esig.name()).put(SETTING_PREFERRED_SIGNATURE_TYPE, preferredSignatureType);
        } else {
            localStore.node(AppFunction.esig.name()).remove(SETTING_PREFERRED_SIGNATURE_TYPE);
        }
    }

    public static String getVisibleSignatureMarkerType() {
        String markerType = localStore.node(AppFunction.esig.name()).get(SETTING_VISIBLE_SIGNATURE_MARKER_TYPE, null);
        // Whole-string, case-sensitive match against the five accepted marker types; for example,
        // a stored "Default" yields null.
        if (markerType != null && markerType.matches("none|default|userimage|orgimage|auto")) {
            return markerType;
        }
        return null;
    }

    /**
     * Writes the same key that getVisibleSignatureMarkerType reads, without validating the value.
     */
    public static void setImageInVisibleSignature(String markerType) {
        if (markerType != null) {
            localStore.node(AppFunction.esig.name()).put(SETTING_VISIBLE_SIGNATURE_MARKER_TYPE, markerType);
        } else {
            localStore.node(AppFunction.esig.name()).remove(SETTING_VISIBLE_SIGNATURE_MARKER_TYPE);
        }
    }

    /**
     * The default depends on the function: true for qc_p2e when nothing is stored, false for every
     * other function.
     */
    public static boolean getStandardizeAutomatically(AppFunction appFunction) {
        boolean standardizeAutomatically;
        if (appFunction == AppFunction.qc_p2e) {
            standardizeAutomatically = localStore.node(appFunction.name()).getBoolean(SETTING_STANDARDIZE_AUTOMATICALLY, true);
        } else {
            standardizeAutomatically = localStore.node(appFunction.name()).getBoolean(SETTING_STANDARDIZE_AUTOMATICALLY, false);
        }
        return standardizeAutomatically;
    }

    public static void setStandardizeAutomatically(AppFunction appFunction, boolean standardizeAutomatically) {
        localStore.node(appFunction.name()).putBoolean(SETTING_STANDARDIZE_AUTOMATICALLY, standardizeAutomatically);
    }

    public static Pair<String, String> getDefaultCertificate() {
        String defaultCertificate = localStore.get(SETTING_DEFAULT_CERTIFICATE, null);
        // Stored as ATR and subject joined by '|'; any value that does not split into exactly two
        // parts reads back as null. For example, a subject containing '|' gives three parts, and
        // "A|" gives one because split drops trailing empty strings.
        if ((defaultCertificate != null) && defaultCertificate.split("\\|").length == 2) {
            String atr = defaultCertificate.split("\\|")[0];
            String subject = defaultCertificate.split("\\|")[1];
            return new Pair(atr, subject);
        }
        return null;
    }

    public static void setDefaultCertificate(String atr, String subject) {
        // Both parts are required; if either is null, the stored default certificate is cleared.
        if (atr != null && subject != null) {
            localStore.put(SETTING_DEFAULT_CERTIFICATE, atr + '|' + subject);
        } else {
            localStore.remove(SETTING_DEFAULT_CERTIFICATE);
        }
    }

    /**
     * Stored under the esig node by simple name; any value other than SW602ValidationService's
     * name selects SignatureValidator.
     */
    public static Class<? extends SignatureValidationService> getValidationService() {
        String settingPreferredValidationService = localStore.node(AppFunction.esig.name()).get(SETTING_VALIDATION_SERVICE, null);
        if (SW602ValidationService.class.getSimpleName().equals(settingPreferredValidationService)) {
            return SW602ValidationService.class;
        } else {
            return SignatureValidator.class;
        }
    }

    public static void setValidationService(Class<? extends SignatureValidationService> validationServiceClass) {
        localStore.node(AppFunction.esig.name()).put(SETTING_VALIDATION_SERVICE, validationServiceClass.getSimpleName());
    }

    public static Set<String> getRequestedCountries() {
        Set<String> requestedCountries = null;
        // Defaults to AT,CZ,HU,PL,SK, so a set is always built. Items are not trimmed and
        // duplicates collapse; for example, "AT, CZ,AT" yields "AT" and " CZ".
        String requestedCountriesStr = localStore.get(SETTING_REQUESTED_COUNTRIES, "AT,CZ,HU,PL,SK");
        if (requestedCountriesStr != null) {
            requestedCountries = new HashSet<>(Arrays.asList(requestedCountriesStr.split(",")));
        }
        return requestedCountries;
    }

    public static void setRequestedCountries(Set<String> requestedCountries) {
        if (requestedCountries == null) {
            localStore.remove(SETTING_REQUESTED_COUNTRIES);
        } else {
            // Joined with commas in the set's iteration order; an empty set stores an empty
            // string, which reads back as a set holding one empty string.
            localStore.put(SETTING_REQUESTED_COUNTRIES, String.join(",", requestedCountries));
        }
    }

    public static String getTemplateDir() {
        // Kept under the qc_p2e node; a missing or vanished directory falls back to the documents
        // folder instead of null.
        String templateDir = localStore.node(AppFunction.qc_p2e.name()).get(SETTING_TEMPLATE_DIR, null);
        if ((templateDir != null) && new File(templateDir).isDirectory()) {
            return templateDir;
        }
        return getMyDocumentsFolderPath();
    }

    public static void setTemplateDir(String templateDir) {
        if (templateDir != null) {
            localStore.node(AppFunction.qc_p2e.name()).put(SETTING_TEMPLATE_DIR, templateDir);
        } else {
            localStore.node(AppFunction.qc_p2e.name()).remove(SETTING_TEMPLATE_DIR);
        }
    }

    public static boolean getDetailedLogging() {
        // Podpisuj.main reads this before anything else to configure logging.
        return localStore.getBoolean(SETTING_DETAILED_LOGGING, false);
    }

    public static void setDetailedLogging(boolean detailedLogging) {
        localStore.putBoolean(SETTING_DETAILED_LOGGING, detailedLogging);
    }

    public static String getLanguage() {
        // Only "sk" and "en" are accepted; any other stored code, for example "cs", reads back as
        // "sk".
        String language = localStore.get(SETTING_LANGUAGE, "sk");
        if (language.equals("sk") || language.equals("en")) {
            return language;
        } else {
            return "sk";
        }
    }

    public static void setLanguage(String language) {
        if (language != null) {
            localStore.put(SETTING_LANGUAGE, language);
        } else {
            localStore.remove(SETTING_LANGUAGE);
        }
    }

    public static String getRemoteSigningUrl() {
        // This class has no setters for the remote-signing values; each getter reads from the esig
        // node and returns null when the key is absent.
        String url = localStore.node(AppFunction.esig.name()).get(SETTING_REMOTE_SIGNING_URL, null);
        return url;
    }

    public static String getRemoteSigningUsername() {
        String username = localStore.node(AppFunction.esig.name()).get(SETTING_REMOTE_SIGNING_USERNAME, null);
        return username;
    }

    public static String getRemoteSigningPassword() {
        String password = localStore.node(AppFunction.esig.name()).get(SETTING_REMOTE_SIGNING_PASSWORD, null);
        return password;
    }

    public static byte[] getRemoteSigningAuthCertKeystore() {
        // Preferences keeps byte arrays as Base64 text; getByteArray returns the null default when
        // the key is absent or the text is not valid Base64.
        byte[] keystore = localStore.node(AppFunction.esig.name()).getByteArray(SETTING_REMOTE_SIGNING_AUTH_CERT_KEYSTORE, null);
        return keystore;
    }

    public static String getRemoteSigningAuthCertKeystorePassword() {
        String keystorepassword = localStore.node(AppFunction.esig.name()).get(SETTING_REMOTE_SIGNING_AUTH_CERT_KEYSTORE_PASSWORD, null);
        return keystorepassword;
    }

    public static int getSignaturePinCachingPeriod() {
        // Clamped to 0..30 with a default of 5; for example, a stored 45 gives 30, and -3 gives 0.
        return Math.min(Math.max(localStore.node(AppFunction.esig.name()).getInt(SETTING_SIGNATURE_PIN_CACHING_PERIOD, 5), 0), 30);
    }

    public static void setSignaturePinCachingPeriod(int signaturePinCachingPeriod) {
        // Written with putLong but read with getInt; both store a decimal string, so any int value
        // reads back unchanged.
        localStore.node(AppFunction.esig.name()).putLong(SETTING_SIGNATURE_PIN_CACHING_PERIOD, signaturePinCachingPeriod);
    }

    /**
     * Explicit http(s).proxyHost/proxyPort system properties take precedence, and each scheme is
     * set only when both its host and port exist. Otherwise the default ProxySelector is asked
     * about the EU trusted-list URL, and its first answer is used for both schemes if it is an
     * HTTP proxy with a socket address.
     */
    public static ProxyConfig getProxyConfig() {
        try {
            final String httpProxyHost = System.getProperty("http.proxyHost");
            logger.debug("Http proxy host=" + httpProxyHost);
            final String httpProxyPort = System.getProperty("http.proxyPort");
            logger.debug("Http proxy port=" + httpProxyPort);
            final String httpsProxyHost = System.getProperty("https.proxyHost");
            logger.debug("Https proxy host=" + httpsProxyHost);
            final String httpsProxyPort = System.getProperty("https.proxyPort");
            logger.debug("Https proxy port=" + httpsProxyPort);
            if ((httpProxyHost != null && httpProxyPort != null) || (httpsProxyHost != null && httpsProxyPort != null)) {
                ProxyConfig proxyConfig = new ProxyConfig();
                if (httpProxyHost != null && httpProxyPort != null) {
                    ProxyProperties httpProxyProperties = new ProxyProperties();
                    httpProxyProperties.setHost(httpProxyHost);
                    // A non-numeric port throws NumberFormatException, which the catch below turns
                    // into a null result for the whole method.
                    httpProxyProperties.setPort(Integer.parseInt(httpProxyPort));
                    proxyConfig.setHttpProperties(httpProxyProperties);
                }
                if (httpsProxyHost != null && httpsProxyPort != null) {
                    ProxyProperties httpsProxyProperties = new ProxyProperties();
                    httpsProxyProperties.setHost(httpsProxyHost);
                    httpsProxyProperties.setPort(Integer.parseInt(httpsProxyPort));
                    proxyConfig.setHttpsProperties(httpsProxyProperties);
                }
                return proxyConfig;
            }
            logger.debug("Java net use system proxies=" + System.getProperty("java.net.useSystemProxies"));
            ProxySelector proxySelector = ProxySelector.getDefault();
            // The selector is asked about this specific HTTPS URL, so the answer reflects the
            // proxy chosen for that host.
            List<Proxy> proxies = proxySelector.select(new URI("https://ec.europa.eu/tools/lotl/eu-lotl.xml"));
            // When no proxy applies, the selector normally returns a DIRECT entry, which fails the
            // HTTP check below and yields null.
            if (proxies.isEmpty()) {
                return null;
            }
            logger.debug("Proxy returned by proxy selector: " + proxies.get(0));
            // SOCKS and DIRECT entries are ignored, and only the first entry is considered even if
            // later ones are HTTP.
            if (proxies.get(0).type() == Proxy.Type.HTTP && proxies.get(0).address() instanceof InetSocketAddress) {
                ProxyProperties proxyProperties = new ProxyProperties();
                // getHostName may perform a reverse lookup when the address was created from an
                // IP.
                proxyProperties.setHost(((InetSocketAddress) proxies.get(0).address()).getHostName());
                proxyProperties.setPort(((InetSocketAddress) proxies.get(0).address()).getPort());
                ProxyConfig proxyConfig = new ProxyConfig();
                proxyConfig.setHttpProperties(proxyProperties);
                proxyConfig.setHttpsProperties(proxyProperties);
                return proxyConfig;
            }
            return null;
        } catch (Exception ex) {
            logger.error("Could not set proxy properties", ex);
            return null;
        }
    }

}
