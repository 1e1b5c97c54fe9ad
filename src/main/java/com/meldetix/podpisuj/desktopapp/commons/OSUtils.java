/*
 * Computes constants describing the host once, at class initialization: the OS family from
 * os.name, a package type, the machine architecture, JVM and OS bitness, a platform string built
 * from these, and a FOP configuration. Each later step branches on OS_TYPE, so its detection must
 * run first. An unrecognized OS leaves OS_TYPE, the installer type and the architecture null.
 */
package com.meldetix.podpisuj.desktopapp.commons;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OSUtils {
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_VERSION = System.getProperty("os.version");

    public static OSType OS_TYPE;
    public static String OS_INSTALLER_TYPE;
    public static final String MACHINE_ARCH;
    public static final String JAVA_VENDOR;
    public static final String JAVA_VERSION;
    public static final String JAVA_VM_BITS;
    public static int OS_BITS;
    public static final String PLATFORM_TRIPLET;
    public static final String FOP_CONFIG;

    static {
        // os type
        if (OS_NAME.toLowerCase().contains("windows")) {
            OS_TYPE = OSType.windows;
        } else if (
                OS_NAME.toLowerCase().contains("mac") ||
                OS_NAME.toLowerCase().contains("darwin")
        ) {
            OS_TYPE = OSType.mac;
        } else if (OS_NAME.toLowerCase().contains("linux")) {
            OS_TYPE = OSType.linux;
        } else {
            OS_TYPE = null;
        }

        // installer type
        if (OS_TYPE == OSType.windows) {
            OS_INSTALLER_TYPE = "msi";
        } else if (OS_TYPE == OSType.mac) {
            OS_INSTALLER_TYPE = "dmg";
        } else if (OS_TYPE == OSType.linux) {
            // The Linux package type depends on which package manager binary is present. apt-get
            // is checked first, so a system with both gets deb, and one with neither gets null.
            if (new File("/usr/bin/apt-get").isFile()) {
                OS_INSTALLER_TYPE = "deb";
            } else if (new File("/usr/bin/yum").isFile()) {
                OS_INSTALLER_TYPE = "rpm";
            } else {
                OS_INSTALLER_TYPE = null;
            }
        } else {
            OS_INSTALLER_TYPE = null;
        }

        // os arch
        String machineArch;
        try {
            if (OS_TYPE == OSType.windows) {
                // environmental variables contain info about architecture
                String env_PROCESSOR_ARCHITEW6432 = System.getenv("PROCESSOR_ARCHITEW6432");
                // PROCESSOR_ARCHITEW6432 is set for a 32-bit process on 64-bit Windows, and then
                // it holds the machine's architecture. That is why it is preferred over
                // PROCESSOR_ARCHITECTURE, which reports the process's own architecture.
                String env_PROCESSOR_ARCHITECTURE = System.getenv("PROCESSOR_ARCHITECTURE");

                machineArch = env_PROCESSOR_ARCHITEW6432 != null
                        ? env_PROCESSOR_ARCHITEW6432 : env_PROCESSOR_ARCHITECTURE;
            } else if (OS_TYPE == OSType.mac) {
                // sysctl reports whether arm64 is supported
                Process process = new ProcessBuilder("sysctl", "hw.optional.arm64").start();

                try (
                        InputStream inputStream = process.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))
                ) {
                    // process output
                    String processOutput = reader.readLine();
                    // Only the first output line is read, and the process is not waited for. Any
                    // output other than exactly "hw.optional.arm64: 1", including no output at
                    // all, is taken as x86_64.
                    machineArch = processOutput != null &&
                                    processOutput.trim().equals("hw.optional.arm64: 1") ? "arm64" : "x86_64";
                }

            } else if (OS_TYPE == OSType.linux) {
                // uname command returns architecture
                Process process = new ProcessBuilder("uname", "-m").start();

                try (
                        InputStream inputStream = process.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))
                ) {
                    // process output
                    String processOutput = reader.readLine();
                    // uname -m prints the hardware name, such as x86_64 or aarch64. Empty or
                    // missing output gives null.
                    machineArch = processOutput != null && !processOutput.trim().isEmpty()
                            ? processOutput.trim() : null;
                }
            } else {
                machineArch = null;
            }
        } catch (Exception ex) {
            // Any failure, such as start() throwing because the command is not installed, leaves
            // the architecture null instead of failing class initialization.
            machineArch = null;
        }

        MACHINE_ARCH = machineArch;
        JAVA_VENDOR = System.getProperty("java.vendor");
        JAVA_VERSION = System.getProperty("java.version");
        JAVA_VM_BITS = System.getProperty("sun.arch.data.model");
        if (OS_TYPE == OSType.windows) {
            // Windows bitness comes from directories that exist only on 64-bit Windows, not from
            // the JVM, so a 32-bit JVM on 64-bit Windows still reports 64. Elsewhere the OS
            // bitness follows the JVM, and any value other than "32" counts as 64.
            OS_BITS = (new File("C:\\Program Files (x86)").isDirectory() || new File("C:\\Windows\\SysWOW64").isDirectory()) ? 64 : 32;
        } else {
            OS_BITS = JAVA_VM_BITS.equals("32") ?
                    32 : 64;
        }
        // For example, a 32-bit JVM on 64-bit Windows gives "windows-64-32". The enum constants
        // are lowercase, so they appear here unchanged.
        PLATFORM_TRIPLET = OS_TYPE + "-" + OS_BITS + "-" + (JAVA_VM_BITS.equals("32") ? 32 : 64);

        StringBuilder fopConfig = new StringBuilder();

        // The font directories are the only OS-dependent part. An unknown OS gets a fonts element
        // that holds only a comment.
        fopConfig.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<fop version=\"1.0\">\n")
                .append("    <accessibility>true</accessibility>\n")
                .append("    <complex-scripts disabled=\"true\"/>\n")
                .append("    <renderers>\n")
                .append("        <renderer mime=\"application/pdf\">\n")
                .append("            <fonts>\n");

        if (OSUtils.OS_TYPE == OSUtils.OSType.windows) { // Windows
            fopConfig.append("                <!-- Windows -->\n")
                    .append("                <directory>c:\\windows\\fonts</directory>\n");
        } else if (OSUtils.OS_TYPE == OSUtils.OSType.mac) { // MacOS
            fopConfig.append("                <!-- Mac -->\n")
                    .append("                <!-- https://support.apple.com/en-us/HT201722 -->\n")
                    .append("                <directory recursive=\"true\">/Library/Fonts</directory>\n")
                    .append("                <directory recursive=\"true\">/System/Library/Fonts</directory>\n");
        } else if (OSUtils.OS_TYPE == OSUtils.OSType.linux) { // GNU/Linux
            fopConfig.append("                <!-- Linux -->\n")
                    .append("                <directory recursive=\"true\">/usr/share/fonts</directory>\n")
                    .append("                <directory recursive=\"true\">/usr/local/share/fonts</directory>\n");
        } else { // Unknown
            fopConfig.append("                <!-- Unknown -->\n");
        }

        fopConfig.append("            </fonts>\n")
                .append("        </renderer>\n")
                .append("    </renderers>\n")
                .append("</fop>");

        FOP_CONFIG = fopConfig.toString();
    }

    public enum OSType {
        windows,
        mac,
        linux
    }
}
