/*
 * Base for calls to an external Java application that runs as a child process. It finds the java
 * executable and the application jar, taking explicit paths first and per-OS defaults second. It
 * launches the jar with environment, log and proxy settings as system properties. It also gives
 * subclasses helpers to read the child's output: lines ending in CR/LF, and length-prefixed binary
 * blocks. The constants are the exact reply lines that subclasses compare against.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602;

import com.meldetix.podpisuj.desktopapp.ades.BootstrapException;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;

import eu.europa.esig.dss.service.http.proxy.ProxyConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class SecusignBaseCall {

  /**
   * Expected first output line once the child process is ready.
   */
  protected static final String READY_STRING_GOOD = "Ready";
  
  /**
   * Expected status line after a successful request; the other status constants are the exact
   * texts of known error replies.
   */
  protected static final String STATUS_STRING_GOOD = "AdES_WP response|0|Succeeded";

  protected static final String STATUS_STRING_VERSION_OBSOLETE = "AdES_WP response|94| code 2004: Deprecated SecuSign version. Please upgrade.";
  
  protected static final String STATUS_STRING_VALIDATION_LIMIT = "AdES_WP response|94| code 2003: Validation limit has been reached.";
  
  protected static final String STATUS_STRING_ROLE_NOT_AVAILABLE = "AdES_WP response|94|9999|code 9999: The role for validation not available.";
  
  /**
   * Default java and jar locations per OS. Other systems take them from the system properties
   * podpisujSecusignJavaPath and podpisujSecusignAppPath (null when unset).
   */
  private static String[] getInstallPaths() {
    if (OSUtils.OS_TYPE == OSUtils.OSType.windows) {
      return new String[] {
        "C:\\Program Files\\Software602\\SecuSign Java SDK\\jre\\bin\\java.exe",
        "C:\\Program Files\\Software602\\SecuSign Java SDK\\AdES_WP.jar"
      };
    }
    else if (OSUtils.OS_TYPE == OSUtils.OSType.mac) {
      return new String[] {
        "/Applications/SecuSign Java SDK.app/Contents/Resources/jre/Contents/Home/bin/java",
        "/Applications/SecuSign Java SDK.app/Contents/Resources/AdES_WP.jar"
       };
    }
    else {
      return new String[] { System.getProperty("podpisujSecusignJavaPath", null), System.getProperty("podpisujSecusignAppPath", null) };
    }
  }
  
  private final String javaPath;
  private final String secusignAppPath;
  private final String environment;
  private final String logDir;
  private final ProxyConfig proxyConfig;

  public SecusignBaseCall(String javaPath, String secusignAppPath, String environment, String logDir, ProxyConfig proxyConfig) {
    this.javaPath = javaPath;
    this.secusignAppPath = secusignAppPath;
    this.environment = environment;
    this.logDir = logDir;
    this.proxyConfig = proxyConfig;
  }

  /**
   * Returns the jar's last-modified time when both the java executable and the jar exist as
   * regular files, and null otherwise. For each path, the constructor argument wins over the
   * default from getInstallPaths; if both are null, the check fails before any File is built.
   */
  final Long canBoostrap() {
    String[] installPaths = getInstallPaths();
    if (
      (javaPath != null || installPaths[0] != null) && (secusignAppPath != null || installPaths[1] != null) &&
      new File(javaPath != null ? javaPath : installPaths[0]).isFile() &&
      new File(secusignAppPath != null ? secusignAppPath : installPaths[1]).isFile()
    ) {
      return new File(secusignAppPath != null ? secusignAppPath : installPaths[1]).lastModified();
    }
    return null;
  }

  /**
   * Builds the command java, -Denvironment, optional log and proxy properties, -jar and the jar
   * path, then starts it. Log properties are added only when logDir names an existing directory.
   * Proxy properties are added separately for each of HTTP and HTTPS that is configured. A launch
   * IOException becomes a BootstrapException.
   */
  final Process start() {
    String[] installPaths = getInstallPaths();
    List<String> arguments = new ArrayList<>();
    arguments.add(javaPath != null ? javaPath : installPaths[0]);
    arguments.add("-Denvironment=" + environment);
    if (logDir != null && new File(logDir).isDirectory()) {
      arguments.add("-Dclogdir=" + logDir);
      arguments.add("-Dclogpath=" + logDir + File.separator + "debug.log");
    }
    if (proxyConfig != null) {
      if (proxyConfig.getHttpProperties() != null) {
        arguments.add("-Dhttp.proxyHost=" + proxyConfig.getHttpProperties().getHost());
        arguments.add("-Dhttp.proxyPort=" + proxyConfig.getHttpProperties().getPort());
      }
      if (proxyConfig.getHttpsProperties() != null) {
        arguments.add("-Dhttps.proxyHost=" + proxyConfig.getHttpsProperties().getHost());
        arguments.add("-Dhttps.proxyPort=" + proxyConfig.getHttpsProperties().getPort());
      }
    }
    arguments.add("-jar");
    arguments.add(secusignAppPath != null ? secusignAppPath : installPaths[1]);
    try {
      return new ProcessBuilder(arguments).start();
    }
    catch (IOException ex) {
      throw new BootstrapException(ex);
    }
  }

  /**
   * Reads bytes up to EOF, CR or LF and decodes them as UTF-8. Values 239, 187 and 191 are dropped
   * only at positions 0, 1 and 2 respectively, each checked on its own: a line of 239 followed by
   * A yields just A. An empty line or immediate EOF returns null.
   */
  final String readLine(InputStream stm) throws IOException {
    int b, cnt = 0;
    try (ByteArrayOutputStream tmp = new ByteArrayOutputStream()) {
      while ((b = stm.read()) != -1 && b != 13 && b != 10) {
        if ((cnt != 0 || b != 239) && (cnt != 1 || b != 187) && (cnt != 2 || b != 191)) {
          tmp.write(b);
        }
        ++cnt;
      }
      // After a CR, one more byte is consumed, so a CRLF pair ends the line without leaving an
      // empty line behind.
      if (b == 13) {
        b = stm.read();
      }
      return tmp.size() != 0 ? tmp.toString(StandardCharsets.UTF_8) : null;
    }
  }

  final InputStream getStream(InputStream stm) throws IOException {
    return getStream(stm, false);
  }

  final InputStream getStream(InputStream stm, boolean has_to_return) throws IOException {
    String s = readLine(stm);
    int len = Integer.parseInt(s);
    ByteArrayInputStream ret = null;

    if (len != 0) {
      byte[] buff = new byte[len];
      int nRead = 0;
      int nTotalRead = 0;
      // Loops because one read may return fewer bytes than asked. If EOF comes first, the buffer's
      // tail stays zero-filled.
      while (nRead >= 0 && nTotalRead < len) {
        nRead = stm.read(buff, nTotalRead, len - nTotalRead);
        if (nRead >= 0) {
          nTotalRead += nRead;
        }
      }
      ret = new ByteArrayInputStream(buff);
    }
    if (!has_to_return) {
      return ret;
    }
    if (ret == null) {
      throw new IOException("No input retrieved");
    }
    return ret;
  }
}
