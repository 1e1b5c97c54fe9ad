/*
 * Runs one validation exchange with a process from start(). It builds the whole request in memory,
 * writes it to the process's standard input and closes that stream, then reads all standard output
 * before parsing it. The request is an init block, a pipe-separated command line with
 * semicolon-separated options, and two length-prefixed binary payloads. The reply must open with a
 * ready line and a success status line. On success two streams follow and are returned as the XML
 * and PDF reports.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602;

import com.meldetix.podpisuj.desktopapp.ades.VersionObsoleteException;

import eu.europa.esig.dss.service.http.proxy.ProxyConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecusignValidateCall extends SecusignBaseCall {

	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	private final String policyId;
	private final byte[] authCertKeystore;
	private final byte[] authCertKeystorePassword;
	private final String saEmail;
	private final String saPassword;

	public SecusignValidateCall(String javaPath, String secusignAppPath, String environment, String policyId,
			String logDir, byte[] authCertKeystore, byte[] authCertKeystorePassword, String saEmail, String saPassword,
			ProxyConfig proxyConfig) {
		super(javaPath, secusignAppPath, environment, logDir, proxyConfig);

		this.policyId = policyId;
		this.authCertKeystore = authCertKeystore;
		this.authCertKeystorePassword = authCertKeystorePassword;
		this.saEmail = saEmail;
		this.saPassword = saPassword;
	}

	public Output run(byte[] documentBytes, String documentName, byte[] externalSignatureBytes,
			String externalSignatureName, String docType, Date validationTime) throws Exception {
		Process process = start();

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			// Init block: the command name, the Base64 keystore and its password on separate
			// lines, then four literal null lines.
			baos.write("AdES_WP_init\n".getBytes(StandardCharsets.UTF_8));
			baos.write(Base64.getEncoder().encode(authCertKeystore));
			baos.write("\n".getBytes(StandardCharsets.UTF_8));
			baos.write(Base64.getEncoder().encode(authCertKeystorePassword));
			baos.write("\n".getBytes(StandardCharsets.UTF_8));
			baos.write("null\n".getBytes(StandardCharsets.UTF_8));
			baos.write("null\n".getBytes(StandardCharsets.UTF_8));
			baos.write("null\n".getBytes(StandardCharsets.UTF_8));
			baos.write("null\n".getBytes(StandardCharsets.UTF_8));
			
			// Fields are pipe-separated, and two of them are sent empty. extsigname is empty
			// whenever no signature bytes are given, even if a name is passed. policyid and
			// validationTime are left out when null.
			StringBuilder command = new StringBuilder();
			command.append("AdES_wrapper_validate");
			command.append("|");
			command.append(docType);
			command.append("|");
			command.append("|");
			command.append("|");
			command.append("filename=\"" + documentName + "\"");
			command.append(";extsigname=\"" + (externalSignatureBytes != null ? externalSignatureName : "") + "\"");
			command.append(policyId != null ? ";policyid=" + policyId : "");
			command.append(";sa_email=" + saEmail);
			command.append(";sa_pass=" + saPassword);
			// Example: a Date at epoch millisecond 0 becomes validationTime=1970-01-01T00:00:00Z.
			command.append(validationTime != null
					? ";validationTime=" + Instant.ofEpochMilli(validationTime.getTime()).toString()
					: "");
			command.append(";get_pdf=True");
			command.append(";report_lang=en-US");
			command.append("|");

			command.append("\n");
			baos.write(command.toString().getBytes(StandardCharsets.UTF_8));

			// Each payload is its decimal byte length on its own line, then the raw bytes. For
			// example, 1234 bytes are sent as "1234\n" followed by the data. A missing signature
			// is sent as "0\n" with no bytes, and the document always comes after it.
			if (externalSignatureBytes == null) {
				baos.write("0".getBytes(StandardCharsets.UTF_8));
				baos.write("\n".getBytes(StandardCharsets.UTF_8));
			} else {
				baos.write(String.valueOf(externalSignatureBytes.length).getBytes(StandardCharsets.UTF_8));
				baos.write("\n".getBytes(StandardCharsets.UTF_8));
				baos.write(externalSignatureBytes);
			}

			baos.write(String.valueOf(documentBytes.length).getBytes(StandardCharsets.UTF_8));
			baos.write("\n".getBytes(StandardCharsets.UTF_8));
			baos.write(documentBytes);

			// Closing standard input marks the end of the request before any output is read.
			try (OutputStream stdIn = process.getOutputStream()) {
				stdIn.write(baos.toByteArray());
				stdIn.flush();
			}
		}

		byte[] stdOutAllBytes;
		// Output is buffered in full so it can be logged at debug level and then parsed from
		// memory.
		try (InputStream stdOut = process.getInputStream()) {
			stdOutAllBytes = stdOut.readAllBytes();
			if (logger.isDebugEnabled()) {
				logger.debug("Secusign output:\n" + new String(stdOutAllBytes, StandardCharsets.UTF_8));
			}
		}

		try (InputStream stdOut = new ByteArrayInputStream(stdOutAllBytes)) {
			String readyString = readLine(stdOut);
			logger.info("Ready string: " + readyString);
			// Any first line other than Ready is thrown with that line as the message.
			if (!"Ready".equals(readyString)) {
				throw new RuntimeException(readyString);
			}

			String statusString = readLine(stdOut);
			logger.info("Status string: " + statusString);
			// Status lines are matched exactly, so a failure not listed here ends in a generic
			// RuntimeException.
			if (!"AdES_WP response|0|Succeeded".equals(statusString)) {
				if ("AdES_WP response|94| code 2004: Deprecated SecuSign version. Please upgrade."
						.equals(statusString)) {
					throw new VersionObsoleteException(statusString);
				} else if ("AdES_WP response|94| code 2003: Validation limit has been reached."
						.equals(statusString)) {
					throw new ValidationLimitException(statusString);
				} else if ("AdES_WP response|94|9999|code 9999: The role for validation not available."
						.equals(statusString)) {
					throw new RoleNotAvailableException(statusString);
				}

				throw new RuntimeException(statusString);
			}

			// The XML report is read before the PDF report, so this order must match the order of
			// the output.
			byte[] xmlReport = getStream(stdOut).readAllBytes();
			byte[] pdfReport = getStream(stdOut).readAllBytes();

			return new Output(xmlReport, pdfReport);
		}
	}

	/**
	 * Holds the two report byte arrays that run returns.
	 */
	static class Output {
		public final byte[] xmlReport;
		public final byte[] pdfReport;

		Output(byte[] _xmlReport, byte[] _pdfReport) {
			xmlReport = _xmlReport;
			pdfReport = _pdfReport;
		}
	}
}
