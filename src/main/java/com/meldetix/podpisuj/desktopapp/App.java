/*
 * Boots the desktop signing application. The static initializer reads the build version and
 * creates per-user data, log and cache directories. start() then parses the arguments, loads the
 * UI language, publishes this instance through get(), starts two local mini servers, builds the
 * main FXML scene and launches an update check. The shared state lives on that one instance and is
 * exposed as read-only JavaFX properties: the chosen token and key pair, the language, and the
 * API-mode servlet class. API mode must be entered before it can be exited, and it ends with empty
 * output when the user property becomes null.
 */
package com.meldetix.podpisuj.desktopapp;

import com.meldetix.podpisuj.desktopapp.api._1.MiniServer;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;
import com.meldetix.podpisuj.desktopapp.crypto.ExtPkcs11SignatureToken;
import com.meldetix.podpisuj.desktopapp.operation.CheckForUpdateOperation;
import com.meldetix.podpisuj.desktopapp.screen.CustomDialog;
import com.meldetix.podpisuj.desktopapp.screen.MainController;

import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.LogManager;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App extends Application {
    /**
     * The anonymous subclass's enclosing class resolves to App, so the logger is named after App
     * without a class literal.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    public static final String NAME = "Signer";
    public static final String TITLE = "Podpisuj";
    public static final String UNKNOWN_VERSION = "?";
    public static final String VERSION;
    /**
     * Not final, but DATA_DIRECTORY and the paths derived from it are computed once from its
     * initial value, so later changes do not move those directories.
     */
    public static String COMPANY_NAME;
    public static final String DATA_DIRECTORY;
    public static final String LOG_DIRECTORY;
    public static final String CACHE_DIRECTORY;

    /**
     * Assigned in start() before the unit-test early return, so get() returns null until start()
     * has run that far.
     */
    private static App app;

    private Stage primaryStage;
    private ResourceBundle resources;

    /**
     * The same Option instances are registered in loadOptions and later queried by their long
     * names.
     */
    private final Option optionAllowInvalidCertificate = Option.builder().longOpt("allow-invalid-certificate").hasArg(false).desc("Allow revoked or expired certificates (not recommended for production use)").get();
    private boolean allowInvalidCertificate = false;
    private final Option optionAllowLtaExtension = Option.builder().longOpt("allow-lta-extension").hasArg(false).desc("Allow signature extension to LTA level (not recommended for production use)").get();
    private boolean allowLtaExtension = false;
    /**
     * Set only when the whole argument list names an existing file; option parsing is then skipped
     * and both flags stay false.
     */
    private String inputFileToValidate = null;
    private final Option optionServiceBaseUrl = Option.builder("b").longOpt("baseurl").hasArg(true).argName("url").desc("Set the service base url").get();

    /**
     * Holds either null or a pair whose members are both non-null; setTokenKeyEntry enforces this.
     */
    private final ReadOnlyObjectWrapper<Pair<SignatureTokenConnection, DSSPrivateKeyEntry>> tokenKeyEntry = new ReadOnlyObjectWrapper<>(null);

    private final ReadOnlyStringWrapper language = new ReadOnlyStringWrapper(null);

    /**
     * Holds the servlet class while API mode is active and null otherwise; isInApiMode tests only
     * this value.
     */
    private final ReadOnlyObjectWrapper<Class> apiMode = new ReadOnlyObjectWrapper<>(null);
    /**
     * Cleared to null on entering API mode and set on exit, so it is null while a session is
     * active and before the first exit.
     */
    private Optional<Object> apiModeOutput;

    private MainController mainController;

    static {
        String version;
        // If the Maven metadata is not on the classpath, the stream is null, properties.load
        // throws, and the catch falls back to UNKNOWN_VERSION.
        try (InputStream inputStream = App.class.getResourceAsStream("/META-INF/maven/com.meldetix.podpisuj/podpisuj-app/pom.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);
            version = properties.getProperty("version")==null || properties.getProperty("version").isEmpty()?UNKNOWN_VERSION:properties.getProperty("version");
        } catch (Exception ex) {
            version = UNKNOWN_VERSION;
        }
        VERSION = version;
        COMPANY_NAME = "Examplecorp";

        // For example, with user.home "/home/u" this becomes "/home/u/.<lowercased
        // company>/signer".
        DATA_DIRECTORY = System.getProperty("user.home")+File.separator+"."+COMPANY_NAME.toLowerCase()+File.separator+NAME.toLowerCase();
        LOG_DIRECTORY = DATA_DIRECTORY+File.separator+"log";
        CACHE_DIRECTORY = DATA_DIRECTORY+File.separator+"cache";
        // mkdirs also creates missing parents. Its result is ignored, so an existing directory and
        // a failed creation look the same here.
        new File(DATA_DIRECTORY).mkdirs();
        new File(LOG_DIRECTORY).mkdirs();
        new File(CACHE_DIRECTORY).mkdirs();
    }

    /**
     * The detailed preset lowers the root level to INFO and opens the app package to ALL. Both
     * presets hold HttpInvoker at SEVERE.
     */
    public static void configureLogger(boolean detailed) {
        configureLogger(detailed? new String[] {".level=INFO",
                                                "com.meldetix.podpisuj.desktopapp.level=ALL",
                                                "com.meldetix.docusols.rest.api.client.http.HttpInvoker.level=SEVERE"} : new String[] {".level=WARNING",
                                                                                                                                        "com.meldetix.docusols.rest.api.client.http.HttpInvoker.level=SEVERE"});
    }
    /**
     * Uses logging.properties from the data directory when present, otherwise the bundled
     * resource. The level overrides are spliced only into the bundled copy, so a user's file is
     * applied unchanged.
     */
    static void configureLogger(String...levelConfigurations) {
        try {
            final String cfg;
            final File cfgFile = new File(DATA_DIRECTORY+File.separator+ "logging.properties");

            // A missing bundled resource yields a null stream, and readAllBytes then throws into
            // the outer catch.
            try (var cfgStream = cfgFile.isFile()?new FileInputStream(cfgFile):App.class.getResourceAsStream("/" + cfgFile.getName())) {
                // Decoded with the platform default charset, then re-encoded as UTF-8 below;
                // readConfiguration reads the stream as ISO-8859-1, as java.util.Properties does.
                cfg = new String(cfgStream.readAllBytes());
            }

            // Replaces only the first ".level=" line that follows a line break. Example:
            // "\n.level=WARNING" becomes one line per given setting, such as ".level=INFO" and
            // "com.meldetix.podpisuj.desktopapp.level=ALL". A root-level line at the very start of
            // the file has no preceding break and is not matched.
            String cfg2 = cfgFile.isFile() || levelConfigurations.length==0? cfg:cfg.replaceFirst("(\r?\n)\\.level=[A-Z]+", System.lineSeparator() + String.join(System.lineSeparator(), levelConfigurations));

            try (InputStream cfgStream = new ByteArrayInputStream(cfg2.getBytes(StandardCharsets.UTF_8))) {
                // readConfiguration resets the whole logging configuration, so only what is in
                // cfg2 stays in effect.
                LogManager.getLogManager().readConfiguration(cfgStream);
            }
        } catch (Exception ex) {
            // Written to stderr as well, because logging may be unusable when its configuration
            // failed.
            System.err.println("Could not read logger configuration. "+ex.getMessage());
            logger.error("Could not read logger configuration", ex);
        }
    }

    public static App get() {
        return app;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public ResourceBundle getResourceBundle() {
        return resources;
    }

    /**
     * Changes nothing when the smartcardio library property is already set. On Linux it picks the
     * first candidate that exists as a file. On macOS it sets the framework path only when
     * OS_VERSION is exactly "10.16".
     */
    private static void setPCSCLibPath() {
        final String SUN_SECURITY_SMARTCARDIO_LIBRARY = "sun.security.smartcardio.library";
        String property = System.getProperty(SUN_SECURITY_SMARTCARDIO_LIBRARY);
        if (property==null || property.isEmpty()) {
            if (OSUtils.OS_TYPE==OSUtils.OSType.linux) {
                String[] candidates = new String[] {"/lib/x86_64-linux-gnu/libpcsclite.so.1", "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1", "/lib64/libpcsclite.so.1", "/usr/lib64/libpcsclite.so.1"};
                for (String candidate : candidates) {
                    if (new File(candidate).isFile()) {
                        logger.warn("Setting PC/SC library path to: " + candidate);
                        System.setProperty(SUN_SECURITY_SMARTCARDIO_LIBRARY, candidate);
                        break;
                    }
                }
            } else if (OSUtils.OS_TYPE==OSUtils.OSType.mac && "10.16".equals(OSUtils.OS_VERSION)) {
                System.setProperty(SUN_SECURITY_SMARTCARDIO_LIBRARY, "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
            }
        } else {
            logger.warn("Current PC/SC library path: "+property);
        }
    }

    /**
     * With "unit-test" among the raw parameters, start() returns after setting the language and
     * app, before the proxy, mini servers, scene and update check.
     */
    private boolean isUnitTest() {
        return getParameters().getRaw().contains("unit-test");
    }
    public boolean isAllowInvalidCertificate() {
        return allowInvalidCertificate;
    }

    public boolean isAllowLtaExtension() {
        return allowLtaExtension;
    }

    public String getInputFileToValidate() {
        return inputFileToValidate;
    }

    public ReadOnlyObjectProperty<Pair<SignatureTokenConnection, DSSPrivateKeyEntry>> tokenKeyEntryProperty() {
        return tokenKeyEntry.getReadOnlyProperty();
    }
    public Pair<SignatureTokenConnection, DSSPrivateKeyEntry> getTokenKeyEntry() {
        return tokenKeyEntry.get();
    }
    public void setTokenKeyEntry(SignatureTokenConnection token, DSSPrivateKeyEntry keyEntry) {
        // The token and key entry must be both null (clearing the selection) or both non-null.
        if ((token==null && keyEntry!=null) || (token!=null && keyEntry==null)) {
            throw new IllegalArgumentException();
        }
        if (token == null) {
            tokenKeyEntry.set(null);
        } else {
            tokenKeyEntry.set(new Pair<>(token, keyEntry));
        }
    }

    public ReadOnlyStringProperty languageProperty() {
        return language.getReadOnlyProperty();
    }
    public String getLanguage() {
        return language.get();
    }
    /**
     * Only "sk" and "en" pass; anything else throws before any state changes. The language
     * property changes first, so its listeners run while getResourceBundle still returns the
     * previous bundle.
     */
    private void setLanguage(String language, boolean reloadScene) {
        Objects.requireNonNull(language);
        if (!(language.equals("sk") || language.equals("en"))) {
            throw new IllegalArgumentException();
        }

        this.language.set(language);
        try {
            // A null fallback locale stops lookup from falling back to the JVM default locale.
            // Only the requested locale and the base bundle are tried.
            resources = ResourceBundle.getBundle("com.meldetix.podpisuj.desktopapp.messages", new Locale(language), new ResourceBundle.Control() {
                @Override
                public Locale getFallbackLocale(String baseName, Locale locale) {
                    logger.info("Fallback locale requested: "+baseName+"/"+locale);
                    return null;
                }
            });

            // Rebuilding the scene reloads the FXML with the new bundle and replaces
            // mainController.
            if (reloadScene) {
                loadScene();
            }
        } catch (Exception ex) {
            // Load failures are only logged; the language property keeps the new value either way.
            logger.error("Exception caught", ex);
        }
    }
    /**
     * Persists the choice through UserData before applying it and rebuilding the visible scene.
     */
    public void setLanguage(String language) {
        UserData.setLanguage(language);
        setLanguage(language, true);
    }
    /**
     * Used during startup, when no scene exists yet, so the stored language is applied without
     * loading a scene.
     */
    private void setLanguage() {
        setLanguage(UserData.getLanguage(), false);
    }

    public ReadOnlyObjectProperty<Class> apiModeProperty() {
        return apiMode.getReadOnlyProperty();
    }
    public boolean isInApiMode() {
        return apiMode.get() != null;
    }
    /**
     * The state check runs before the null check, so a second entry fails with
     * IllegalStateException even when servlet is null.
     */
    public void enterApiMode(Class servlet) {
        if (isInApiMode()) {
            throw new IllegalStateException("Application already in API mode.");
        }

        Objects.requireNonNull(servlet, "Servlet must not be null.");

        apiModeOutput = null;
        apiMode.set(servlet);
    }
    /**
     * The output is stored before apiMode is cleared, so listeners reacting to the exit can
     * already read it through getApiModeOutput.
     */
    public void exitApiMode(Optional<Object> apiModeOutput) {
        if (!isInApiMode()) {
            throw new IllegalStateException("Application not in API mode.");
        }

        Objects.requireNonNull(apiModeOutput, "API mode output must not be null.");

        this.apiModeOutput = apiModeOutput;
        apiMode.set(null);
    }
    public Optional<Object> getApiModeOutput() {
        return apiModeOutput;
    }

    public MainController getMainController() {
        return mainController;
    }

    /**
     * The title and icon are set only on the first load, so language reloads do not add duplicate
     * icons. Each call builds a new MainController and sizes the root to 70% of the primary
     * screen's visual bounds, e.g. 1920x1040 gives 1344x728.
     */
    private void loadScene() throws IOException {
        double screenWidth = Screen.getPrimary().getVisualBounds().getWidth();
        double screenHeight = Screen.getPrimary().getVisualBounds().getHeight();

        if (primaryStage.getScene()==null) {
            primaryStage.setTitle(TITLE+" v"+VERSION+" ["+ClientContext.SERVICE_BASE_URL.getHost()+"]");
            primaryStage.getIcons().add(new Image("/icons/podpisuj-32.png"));
        }
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"));
        fxmlLoader.setResources(resources);
        mainController = new MainController();
        fxmlLoader.setController(mainController);
        BorderPane borderPane = fxmlLoader.load();
        borderPane.setPrefWidth(screenWidth*0.7);
        borderPane.setPrefHeight(screenHeight*0.7);

        Scene scene = new Scene(borderPane);
        primaryStage.setScene(scene);

        primaryStage.show();
    }

    /**
     * A first argument that looks absolute (drive letter plus backslash, leading "\\", or "/")
     * triggers a path check. The arguments are joined with single spaces to undo splitting at
     * spaces, e.g. ["C:\My", "doc.pdf"] becomes "C:\My doc.pdf". Returning null there skips option
     * parsing entirely.
     */
    private String loadOptions(String[] args) throws ParseException, IOException {
        if (args.length > 0 && (Pattern.compile("^[A-Za-z]:\\\\").matcher(args[0]).find() || args[0].startsWith("\\\\") || args[0].startsWith("/"))) {
            String joinedArgs = String.join(" ", args);
            if (new File(joinedArgs).isFile()) {
                logger.info("Setting command line arguments ("+joinedArgs+") as input file path to validate.");
                inputFileToValidate = joinedArgs;
                return null;
            } else {
                try {
                    String[] reEncodedArgs = new String[args.length];
                    for (int i=0; i<args.length; i++) {
                        // Re-encodes each argument into bytes with the platform filename encoding
                        // and decodes them as UTF-8. If that property is null, getBytes throws and
                        // the catch below logs it.
                        reEncodedArgs[i] = new String(args[i].getBytes(System.getProperty("sun.jnu.encoding")), StandardCharsets.UTF_8);
                    }
                    String joinedReEncodedArgs = String.join(" ", reEncodedArgs);
                    if (new File(joinedReEncodedArgs).isFile()) {
                        logger.info("Setting re-encoded command line arguments ("+joinedReEncodedArgs+") as the input file path to validate.");
                        inputFileToValidate = joinedReEncodedArgs;
                        return null;
                    } else {
                        // Neither form named a file, so the arguments fall through to normal
                        // option parsing.
                        logger.warn("Neither command line arguments ("+joinedArgs+"), nor re-encoded command line arguments ("+joinedReEncodedArgs+") seem to represent a valid file path.");
                    }
                } catch (Exception ex) {
                    logger.error("Could not re-encode command line arguments", ex);
                }
            }
        }

        CommandLineParser parser = new DefaultParser();
        Options options = new Options();

        Option optionHelp = new Option("h", "help", false, "Print this message");
        options.addOption(optionHelp);
        options.addOption(optionAllowInvalidCertificate);
        options.addOption(optionAllowLtaExtension);
        options.addOption(optionServiceBaseUrl);

        // An unknown option raises ParseException, which start() logs before exiting with status
        // -1.
        CommandLine commandLine = parser.parse(options, args);

        if (commandLine.hasOption(optionHelp.getLongOpt())) {
            HelpFormatter formatter = HelpFormatter.builder().get();
            formatter.printHelp(App.NAME, "", options, "", false);
            // Help ends the process with status 0 before any UI exists.
            System.exit(0);
        }

        allowInvalidCertificate = commandLine.hasOption(optionAllowInvalidCertificate.getLongOpt());
        allowLtaExtension = commandLine.hasOption(optionAllowLtaExtension.getLongOpt());

        // Null means no base URL was given on the command line.
        return commandLine.hasOption(optionServiceBaseUrl.getLongOpt())? commandLine.getOptionValue(optionServiceBaseUrl.getLongOpt()):null;
    }
    @Override
    public void start(Stage primaryStage) throws Exception {
        try {
            String arg_serviceBaseUrl = loadOptions(getParameters().getRaw().toArray(String[]::new));
            if (arg_serviceBaseUrl != null) {
                // Set before ClientContext is first touched by the listener registration below.
                System.setProperty("podpisujServiceBaseUrl", arg_serviceBaseUrl);
            }

            // Pins the JAXP TransformerFactory to the JDK's built-in XSLTC class, so a factory
            // from another library on the classpath is not chosen.
            System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

            this.primaryStage = primaryStage;

            // Leaves API mode with empty output whenever the user property becomes null during an
            // API session.
            ClientContext.userProperty().addListener((observable, oldUser, newUser) -> {
                if (newUser == null && isInApiMode()) {
                    exitApiMode(Optional.empty());
                }
            });

            setLanguage();

            app = this;

            if (isUnitTest()) {
                return;
            }

            // The proxy configuration is only logged here.
            ProxyConfig proxyConfig = UserData.getProxyConfig();
            if (proxyConfig != null) {
                logger.warn("Proxy server is set: http=" + (proxyConfig.getHttpProperties() != null ? proxyConfig.getHttpProperties().getHost() + ":" + proxyConfig.getHttpProperties().getPort() : "<none>") + ", https=" + (proxyConfig.getHttpsProperties() != null ? proxyConfig.getHttpsProperties().getHost() + ":" + proxyConfig.getHttpsProperties().getPort() : "<none>"));
            }

            setPCSCLibPath();

            // Each mini server is started in its own try, so one failing neither stops the other
            // nor stops startup.
            try {
                MiniServer.start();
            } catch (Exception ex) {
                logger.error("Could not start mini server 1", ex);
            }

            try {
                com.meldetix.podpisuj.desktopapp.api._2.MiniServer.start();
            } catch (Exception ex) {
                logger.error("Could not start mini server 2", ex);
            }

            loadScene();

            final CheckForUpdateOperation checkForUpdateOperation = new CheckForUpdateOperation();
            // The dialog appears only when the result reports an update, and it is queued with
            // Platform.runLater.
            checkForUpdateOperation.setOnSucceeded((WorkerStateEvent event) -> {
                if (checkForUpdateOperation.getValue().isUpdate()) {
                    Platform.runLater(() -> CustomDialog.showUpdateDialog(checkForUpdateOperation.getValue().getLatestVersion(), checkForUpdateOperation.getValue().getLatestVersionUrl(), checkForUpdateOperation.getValue().allowDefer()));
                }
            });
            checkForUpdateOperation.start();
        } catch (ParseException ex) {
            logger.error("Parsing of commandline arguments failed."+ex.getMessage());
            System.exit(-1);
        } catch (Exception ex) {
            logger.error("Exception caught", ex);
            throw ex;
        }
    }
    @Override
    public void stop() throws Exception {
        ExtPkcs11SignatureToken.finalizePkcs11Modules();

        logger.warn("Stopping "+NAME+" v"+VERSION);

        System.exit(0);
    }

    /**
     * Application.launch constructs App and calls start() on the JavaFX application thread.
     */
    public static void main(String[] args) {
        Application.launch(args);
    }
}
