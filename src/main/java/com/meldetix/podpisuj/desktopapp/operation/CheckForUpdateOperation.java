/*
 * Checks the service's installer directory for a newer build of the application. The listing page
 * is fetched as text, and file names for this machine's architecture and installer type are
 * extracted and sorted by version. The newest one is reported with its download URL and two flags:
 * whether it is newer than the running version, and whether the running version is still listed.
 * function runs on the Operation's worker thread and ends by cancelling rather than failing when
 * the check cannot be made.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.ClientContext;
import com.meldetix.podpisuj.desktopapp.commons.OSUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class CheckForUpdateOperation extends Operation<CheckForUpdateOperation.Output>
{
	public static class Output
	{
		private final String latestVersion;
		private final String latestVersionUrl;
		private final boolean isUpdate;
		private final boolean allowDefer;

		public String getLatestVersion()
		{
			return latestVersion;
		}

		public String getLatestVersionUrl()
		{
			return latestVersionUrl;
		}

		public boolean isUpdate()
		{
			return isUpdate;
		}

		public boolean allowDefer()
		{
			return allowDefer;
		}

		Output(String latestVersion, String latestVersionUrl, boolean isUpdate, boolean allowDefer)
		{
			this.latestVersion = latestVersion;
			this.latestVersionUrl = latestVersionUrl;
			this.isUpdate = isUpdate;
			this.allowDefer = allowDefer;
		}
	}

	/**
	 * Matches "podpisuj-<version triplet>" with an optional "-<machineArch>" suffix, then "." and
	 * installerType, ignoring case. Each distinct name is kept once, and names are sorted in
	 * ascending order by SoftwareVersion.compareTo, so the newest is last. machineArch and
	 * installerType are inserted into the pattern unquoted, so any regex syntax in them takes
	 * effect.
	 */
	static List<String> parseInstallerList(String installerList, String machineArch, String installerType)
	{
		Pattern pattern = Pattern.compile("podpisuj-" + SoftwareVersion.VERSION_NUMBER_TRIPLET_PATTERN + "(-" + machineArch + ")?\\." + installerType,
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(installerList);

		List<String> list = new ArrayList<>();

		while (matcher.find())
			if (!list.contains(matcher.group()))
				list.add(matcher.group());

		list.sort((filename1, filename2) ->
		{
			SoftwareVersion version1 = new SoftwareVersion(filename1);
			SoftwareVersion version2 = new SoftwareVersion(filename2);

			return version1.compareTo(version2);
		});

		return list;
	}

	private static final String INSTALLER_LIST_URL = ClientContext.SERVICE_BASE_URL + "/staticweb/install/";

	@Override
	protected Output function() throws Exception
	{
		// An interrupt during this one-second delay throws InterruptedException, which makes the
		// task fail instead of checking.
		Thread.sleep(1000);

		// With no known running version there is nothing to compare against. Task.cancel() is used
		// here, so no log entry or message is written.
		if (App.VERSION.equals("?"))
		{
			cancel();
			return null;
		}

		String installerList;
		try
		{
			// Any network or read error cancels the task with the exception's message instead of
			// failing it.
			installerList = IOUtils.toString(new URL(INSTALLER_LIST_URL), StandardCharsets.UTF_8);
		}
		catch (Exception ex)
		{
			cancel(ex.getMessage());
			return null;
		}

		List<String> sortedInstallerList = parseInstallerList(installerList, OSUtils.MACHINE_ARCH, OSUtils.OS_INSTALLER_TYPE);
		if (sortedInstallerList.isEmpty())
		{
			cancel("Installer list is empty.");
			return null;
		}

		// The list is sorted in ascending order, so the last entry holds the highest version.
		String latestInstaller = sortedInstallerList.get(sortedInstallerList.size() - 1);
		SoftwareVersion latestVersion = new SoftwareVersion(latestInstaller);

		// For example, if App.VERSION is "1.2.3" and "podpisuj-1.2.3-x64.msi" is still listed,
		// allowDefer is true. isUpdate is true only when the running version compares below the
		// newest one.
		return new Output(latestVersion.toString(), INSTALLER_LIST_URL + latestInstaller,
				new SoftwareVersion(App.VERSION).compareTo(latestVersion) < 0,
				sortedInstallerList.stream().anyMatch(s -> s.contains(App.VERSION)));
	}
}
