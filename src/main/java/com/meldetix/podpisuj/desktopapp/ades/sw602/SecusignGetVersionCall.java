/*
 * Asks the external application for its version. It starts the child process and writes the
 * getVersion command, then closes stdin. It reads all of stdout once the process closes it and
 * parses the reply line by line. The reply must start with the ready line and then the success
 * status line; after those come a length line, which is only logged, and the version text.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecusignGetVersionCall extends SecusignBaseCall {

  private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

  public SecusignGetVersionCall(String javaPath, String secusignAppPath, String environment, String logDir) {
    super(javaPath, secusignAppPath, environment, logDir, null);
  }

  public String run() throws Exception {
    Process process = start();
    // Closing stdin after the command ends the child's input; reading all of stdout afterwards
    // waits until the child closes its output.
    try (OutputStream stdIn = process.getOutputStream()) {
      stdIn.write("Secusign_getVersion".getBytes(StandardCharsets.UTF_8));
      stdIn.flush();
    }
    byte[] stdOutAllBytes;
    try (InputStream stdOut = process.getInputStream()) {
      stdOutAllBytes = stdOut.readAllBytes();
      if (logger.isDebugEnabled()) {
        logger.debug("Secusign output:\n" + new String(stdOutAllBytes, StandardCharsets.UTF_8));
      }
    }
    try (InputStream stdOut = new ByteArrayInputStream(stdOutAllBytes)) {
      String readyString = readLine(stdOut);
      logger.info("Ready string: " + readyString);
      // Any ready or status line other than the expected one is thrown as a RuntimeException with
      // that line as its message.
      if (!READY_STRING_GOOD.equals(readyString)) {
        throw new RuntimeException(readyString);
      }

      String statusString = readLine(stdOut);
      logger.info("Status string: " + statusString);
      if (!STATUS_STRING_GOOD.equals(statusString)) {
        throw new RuntimeException(statusString);
      }

      String length = readLine(stdOut);
      logger.info("Length: " + length);

      String version = readLine(stdOut);
      return version;
    }
  }
}
