package com.meldetix.podpisuj.desktopapp.operation.blob.format;

import com.meldetix.podpisuj.desktopapp.commons.OSUtils;
import com.meldetix.podpisuj.desktopapp.io.AbstractBlob;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.comp.helper.BootstrapException;
import com.sun.star.connection.NoConnectException;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for initiating a LibreOffice/UNO bootstrap process and handling the connection.
 */
class OfficeBootstrap {

	/**
	 * The anonymous subclass yields this class, so the logger is named after it.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	/**
	 * Ports 8100 to 8110 inclusive are handed out round robin, eleven in total.
	 */
	private final static int portMin = 8100;
	private final static int portMax = 8110;

	/**
	 * Returns null on any failure, including platforms where these private Preferences methods do
	 * not exist.
	 */
	private static String queryRegValue(boolean systemRoot, final String key, final String subkey) {
		// Query registry of windows to get the installation path of LibreOffice.
		//
		// There is no native support by the standard api. Only by
		// the JRE windows registry intern class. This class is used via reflection here.
		//
		// The entry is stored in HKLM\\SOFTWARE\\LibreOffice\\UNO\\InstallPath.
		// Safe to use even if the requested entry is not present.
		try {
			Preferences preferences = systemRoot ? Preferences.systemRoot() : Preferences.userRoot();
			Class class_preferences = preferences.getClass();
			Class[] params1 = { byte[].class, int.class, int.class };
			Method method_openKey = class_preferences.getDeclaredMethod( "openKey", params1);
			method_openKey.setAccessible(true);
			Class[] params2 = { long.class };
			Method method_closeKey = class_preferences.getDeclaredMethod("closeKey", params2);
			method_closeKey.setAccessible(true);
			Method method_WindowsRegQueryValueEx = class_preferences.getDeclaredMethod("WindowsRegQueryValueEx", long.class, byte[].class);
			method_WindowsRegQueryValueEx.setAccessible(true);

			// The registry calls take NUL-terminated bytes, so the appended space is overwritten
			// with 0. For example "AB" becomes {'A','B',0}.
			byte[] keyb = (key + " ").getBytes();
			keyb[keyb.length - 1] = 0;
			int KEY_READ = 0x20019;

			long hKey=((Long)method_openKey.invoke(preferences, keyb, KEY_READ, KEY_READ)).longValue();
			byte[] subkeyb = (subkey + " ").getBytes();
			subkeyb[subkeyb.length - 1] = 0;
			byte[] byteValue = (byte[]) method_WindowsRegQueryValueEx.invoke( preferences, Long.valueOf(hKey), subkeyb);
			method_closeKey.invoke(Preferences.systemRoot(), hKey);
			
			// trim also strips the trailing NUL, because String.trim removes every char up to and
			// including the space.
			String result = byteValue != null ? new String(byteValue).trim() : null;
			return result;
        } catch(Exception ex) {
			logger.error("Could not access key " + key + "\\" + subkey, ex);
			return null;
		}
	}

	/**
	 * Search order: the user registry, then the system registry, each in the native and then the
	 * Wow6432Node view. Then the two default folders are tried, and finally the bare name resolved
	 * through PATH. A null lookup gives "null\soffice.exe", which fails isFile and moves on.
	 */
	private static String getUnoInstallPath() {
		if (OSUtils.OS_TYPE == OSUtils.OSType.windows) {
			// That registry entry might be present or not.

			String unoInstallPath = queryRegValue(false, "SOFTWARE\\LibreOffice\\UNO\\InstallPath", "") + "\\soffice.exe";
			if (new java.io.File(unoInstallPath).isFile()) {
				return unoInstallPath;
			}

			unoInstallPath = queryRegValue(true, "SOFTWARE\\LibreOffice\\UNO\\InstallPath", "") + "\\soffice.exe";
			if (new java.io.File(unoInstallPath).isFile()) {
				return unoInstallPath;
			}

			unoInstallPath = queryRegValue(false, "SOFTWARE\\Wow6432Node\\LibreOffice\\UNO\\InstallPath", "") + "\\soffice.exe";
			if (new java.io.File(unoInstallPath).isFile()) {
				return unoInstallPath;
			}

			unoInstallPath = queryRegValue(true, "SOFTWARE\\Wow6432Node\\LibreOffice\\UNO\\InstallPath", "") + "\\soffice.exe";
			if (new java.io.File(unoInstallPath).isFile()) {
				return unoInstallPath;
			}

			unoInstallPath = "C:\\Program Files\\LibreOffice\\program\\soffice.exe";
			if (new java.io.File(unoInstallPath).isFile()) {
				return unoInstallPath;
			}

			unoInstallPath = "C:\\Program Files (x86)\\LibreOffice\\program\\soffice.exe";
			if (new java.io.File(unoInstallPath).isFile()) {
				return unoInstallPath;
			}

			// We assume the user's Path environment variable is set correctly, so we can just launch the executable.
			return "soffice.exe";
		}
		else if (OSUtils.OS_TYPE == OSUtils.OSType.mac) {
			String unoInstallPath = "/Applications/LibreOffice.app/Contents/MacOS/soffice";
			if (new java.io.File(unoInstallPath).isFile()) {
				return unoInstallPath;
			}

			// We assume the user's PATH is set correctly, so we can just launch the executable.
			return "soffice";
		}
		else {
			// We assume the user's PATH environment variable is set correctly, so we can just launch the executable.
			return "soffice";
		}
	}

	/**
	 * Wraps from 8110 back to 8100, so the twelfth call returns 8100 again. The counter has no
	 * locking of its own.
	 */
	private static int port = portMin;
	private static int getPort() {
		int _port = port;
		port++;
		if (port > portMax) port = portMin;
		return _port;
	}

	private final File profilePath;
	public File getProfilePath() {
		return profilePath;
	}
	
	private final Process process;
	public Process getProcess() {
		return process;
	}
	
	private final XComponentContext xContext;
	public XComponentContext getXComponentContext() {
		return xContext;
	}

	/**
	 * Checks if LibreOffice/UNO can be executed from command line.
	 * 
	 * @param unoInstallPath Path to soffice.exe binary.
	 * @return true if the process could be started.
	 */
	static boolean canBootstrap(String unoInstallPath) {
		// Use default path if unoInstallPath is null.
		if (unoInstallPath == null) unoInstallPath = getUnoInstallPath();

		// Select parameter - on windows --terminate_after_init makes soffice.exe start and terminate immediately,
		// elsewhere --version is used.
		String param = OSUtils.OS_TYPE == OSUtils.OSType.windows ? "--terminate_after_init" : "--version";
		String[] cmdArray = new String[]{ unoInstallPath, "--headless", param };

		Process process = null;
		try {
			// Try to start a new LibreOffice/UNO process with headless and the specified parameter.
			process = Runtime.getRuntime().exec(cmdArray);
			// Handle potential process errors.
			pipe(process.getInputStream(), true);
			// Both streams are drained on background threads so a full pipe buffer cannot block
			// the child process.
			pipe(process.getErrorStream(), false);
			// Wait max 1000ms for the process to terminate.
			process.waitFor(1000, TimeUnit.MILLISECONDS);
			// Returns true as soon as the process starts, whatever its exit code and whether it
			// ended within the second. Only a failed exec yields false.
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			// A process still running after the wait is killed, so the check leaves nothing
			// behind.
			if (process != null && process.isAlive()) {
				process.destroy();
			}
		}
	}
	
	/**
	 * Bootstraps a new LibreOffice/UNO process (runs "soffice.exe ..." in the background).
	 * 
	 * @param unoInstallPath Path to "soffice.exe".
	 * @param unoTimeout Number of connection attempts, one second apart.
	 * @throws BootstrapException
	 */
	OfficeBootstrap(String unoInstallPath, int unoTimeout) throws BootstrapException {
		// Use default path if unoInstallPath is null.
		if (unoInstallPath == null) unoInstallPath = getUnoInstallPath();

		Process startedProcess = null;
		File createdProfile = null;
		try {
			// Pick the next port to create the connection to.
			int port = getPort();

			// Create a custom profile.
			profilePath = createdProfile = AbstractBlob.createTempDir();

			// Start LibreOffice/UNO instance with the specified port and profile path.
			String[] processArgs = new String[]{ unoInstallPath
				, "--headless"
				, "--invisible"
				, "--nodefault"
				, "--nolockcheck"
				, "--nologo"
				, "--norestore"
				, "--accept=socket,host=127.0.0.1,port=" + port + ";urp;"
				, "-env:UserInstallation=" + profilePath.toPath().toUri()
			};
			// A fresh profile directory per instance, given as a file URI, plus --nolockcheck,
			// lets this instance start apart from any other LibreOffice using the default profile.
			ProcessBuilder processBuilder = new ProcessBuilder(processArgs);
			// Unset `CFProcessPath` environment var before starting the process.
			Map<String, String> processBuilderEnvironment = processBuilder.environment();
			processBuilderEnvironment.remove("CFProcessPath");
			process = startedProcess = processBuilder.start();
			
			// Handle potential process errors.
			pipe(process.getInputStream(), true);
			pipe(process.getErrorStream(), false);

			// Get an initial component context.
			XComponentContext xLocalContext = Bootstrap.createInitialComponentContext(null); 
			XMultiComponentFactory xLocalServiceManager = xLocalContext.getServiceManager();        
			if (xLocalServiceManager == null) {
				throw new BootstrapException("No initial service manager!");
			}

			// Create the UnoUrlResolver on the new ComponentContext.
			XUnoUrlResolver xUrlResolver = UnoUrlResolver.create(xLocalContext);

			// Connect to the running LibreOffice/UNO instance.
			String sConnect = "uno:socket,host=127.0.0.1,port=" + port + ";urp;StarOffice.ComponentContext";
			// Retries once per second until unoTimeout attempts have failed. With unoTimeout 10 it
			// gives up after nine sleeps, about 9 seconds. With 1 or less, the first failure is
			// thrown at once.
			int attempt = 1;
			while (true) {
				XComponentContext _xContext;
				try {
					Object context = xUrlResolver.resolve(sConnect);     
					_xContext = UnoRuntime.queryInterface(XComponentContext.class, context);
					if ( _xContext == null) {
						// A null context is not retried; it aborts the bootstrap.
						throw new BootstrapException("No component context!");
					}
				} catch (NoConnectException ex) {
					logger.warn("Could not connect to LibreOffice (isAlive=" + process.isAlive() + ", attempt=" + attempt + "/" + unoTimeout + ").");
					if (++attempt > unoTimeout) {
						throw ex;
					}
					Thread.sleep(1000);
					continue;
				}
				// The final field is assigned only here, after a successful connect; every other
				// path leaves by an exception.
				xContext = _xContext;
				break;
			}
		} catch (BootstrapException ex) {
			logger.error("Could not bootstrap LibreOffice (" + unoInstallPath + ")", ex);
			cleanup(startedProcess, createdProfile);
			throw ex;
		} catch (NoConnectException ex) {
			// Checked failures are wrapped in BootstrapException, while unchecked ones are
			// rethrown unchanged.
			logger.error("Could not bootstrap LibreOffice (" + unoInstallPath + ")", ex);
			cleanup(startedProcess, createdProfile);
			throw new BootstrapException(ex);
		} catch (RuntimeException ex) {
			logger.error("Could not bootstrap LibreOffice (" + unoInstallPath + ")", ex);
			cleanup(startedProcess, createdProfile);
			throw ex;
		} catch (Exception ex) {
			logger.error("Could not bootstrap LibreOffice (" + unoInstallPath + ")", ex);
			cleanup(startedProcess, createdProfile);
			throw new BootstrapException(ex);
		}
	}

	private static void cleanup(Process proc, File profile) {
		if (proc != null) {
			proc.destroyForcibly();
			try {
				proc.waitFor();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		if (profile != null) {
			try {
				FileUtils.deleteDirectory(profile);
			} catch (IOException ex) {
				logger.warn("Could not delete " + profile, ex);
			}
		}
	}

	/**
	 * Pipes the LibreOffice/UNO process stdout and stderr to the logging framework.
	 * 
	 * @param inputStream stdout/stderr input stream.
	 * @param isStdout Write as debug (stdout) or warning (stderr).
	 * 
	 */
	private static void pipe(final InputStream inputStream, final boolean isStdout) {
		// Reads until end of stream, which arrives when the child closes its output. As a daemon
		// thread it never keeps the JVM alive.
		Thread pipeThread = new Thread(() -> {
			try {
				// Child output is decoded as UTF-8.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					} else {
						if (isStdout) {
							logger.debug("stdout:" + line);
						} else {
							logger.warn("stderr:" + line);
						}
					}
				}
			} catch (IOException ex) {
				logger.error("Exception caught while working with buffered reader", ex);
			}
		});
		pipeThread.setDaemon(true);
		pipeThread.start();
	}
	
}
