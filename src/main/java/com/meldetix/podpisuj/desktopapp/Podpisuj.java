/*
 * Program entry point that sets up logging from the stored detailed-logging preference, then logs
 * the version, platform, encoding details and command-line arguments. On macOS it runs
 * platform-specific initialization by reflection before handing the arguments to App.main. Logging
 * is configured first so that every later message follows the user's setting.
 */
package com.meldetix.podpisuj.desktopapp;

import com.meldetix.podpisuj.desktopapp.commons.OSUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Podpisuj {

    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    public static void main(String[] args) {

        // Set up early logger
        App.configureLogger(UserData.getDetailedLogging());

        // Emit version and system properties
        logger.warn("Starting Signer v" + App.VERSION);
        logger.warn("System properties: "
                + OSUtils.MACHINE_ARCH
                + ", " + OSUtils.OS_NAME + " (" + OSUtils.OS_VERSION + "/" +
                OSUtils.OS_BITS + "), " +
                OSUtils.JAVA_VENDOR + " (" + OSUtils.JAVA_VERSION +
                "/" + OSUtils.JAVA_VM_BITS + "), " +
                System.getProperty("sun.jnu.encoding") + ", " + System.getProperty("file.encoding")
        );

        // Log start command line arguments
        logger.warn("Command line arguments: " + (args.length == 0 ? "<none>" : String.join("|", args)));

        // OS specific early initialization
        try {
            if (OSUtils.OS_TYPE == OSUtils.OSType.mac) {
                // The class is loaded by name, so it is resolved only on macOS; only its
                // no-argument constructor is invoked and the instance is discarded.
                Class.forName("com.meldetix.podpisuj.desktopapp.PodpisujMac").getDeclaredConstructor().newInstance();
            }
        } catch (Exception ex) {
            // A failure here is logged, and startup still continues into App.main.
            logger.error("OS specific initialization failed", ex);
        }

        // Launch app
        App.main(args);

    }

}
