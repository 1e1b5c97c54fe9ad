/*
 * Loads the EU trusted lists into a DSS TrustedListsCertificateSource: the list of lists plus the
 * national lists for the countries the user requested. The source is held in a static field shared
 * by every instance. function, holding a class-wide lock, returns the held source unless none
 * exists yet or a refresh is requested. Otherwise it builds a fresh source through
 * TrustedListValidator, running an offline and/or online refresh against a disk cache, and stores
 * it only after the job finishes. A static initializer schedules an online-only refresh every six
 * hours. Output wraps a source and reports missing or unusable lists.
 */
package com.meldetix.podpisuj.desktopapp.operation;

import com.meldetix.podpisuj.desktopapp.App;
import com.meldetix.podpisuj.desktopapp.UserData;
import com.meldetix.podpisuj.desktopapp.ades.dss.TrustedListValidator;

import eu.europa.esig.dss.model.tsl.LOTLInfo;
import eu.europa.esig.dss.model.tsl.ParsingInfoRecord;
import eu.europa.esig.dss.model.tsl.TLInfo;
import eu.europa.esig.dss.model.tsl.ValidationInfoRecord;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.job.TLValidationJob;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTrustedListOperation extends Operation<GetTrustedListOperation.Output>
{
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

	/**
	 * Shared by all instances and read or replaced only inside the class-level lock in function.
	 */
	private static TrustedListsCertificateSource trustedListsCertificateSource;

	public static class Output
	{
		private final TrustedListsCertificateSource trustedListsCertificateSource;
		private final Set<String> requestedCountries;

		public TrustedListsCertificateSource getTrustedListsCertificateSource()
		{
			return trustedListsCertificateSource;
		}

		public Set<String> getRequestedCountries()
		{
			// A null set means no country filter, and getMissing and getUnusable then check every
			// entry of ALL_COUNTRIES.
			return requestedCountries != null ? Collections.unmodifiableSet(requestedCountries) : null;
		}

		/**
		 * "EU" counts as missing when no list of lists was loaded. A country counts as missing
		 * when the first list of lists holds no list for that territory with a parsed issue date.
		 */
		private boolean isMissing(String territory)
		{
			List<LOTLInfo> lotlInfos = trustedListsCertificateSource.getSummary().getLOTLInfos();
			if (territory.equals("EU"))
				return lotlInfos.isEmpty();
			else
				return lotlInfos.isEmpty() || lotlInfos.get(0).getTLInfos().stream()
						.filter(tl -> territory.equals(tl.getParsingCacheInfo().getTerritory()) && tl.getParsingCacheInfo().getIssueDate() != null)
						.collect(Collectors.toList())
						.isEmpty();
		}

		/**
		 * If the list of lists itself is missing, only "EU" is reported, because the country lists
		 * are reached through it.
		 */
		public Set<String> getMissing()
		{
			Set<String> missing = new HashSet<>();

			if (isMissing("EU"))
				missing.add("EU");
			else
			{
				for (String country : ALL_COUNTRIES)
					if (requestedCountries == null || requestedCountries.contains(country))
						if (isMissing(country))
							missing.add(country);
			}

			return missing;
		}

		/**
		 * A parsed list whose next update date is absent or already past is stale, so a list due
		 * yesterday returns false. A validation result that exists but is invalid also returns
		 * false. Lists with no parse or validation result yet count as usable.
		 */
		private boolean isUsable(TLInfo tlInfo)
		{
			ParsingInfoRecord parsingCacheInfo = tlInfo.getParsingCacheInfo();
			if (parsingCacheInfo.isResultExist())
			{
				Date currentDate = new Date();
				Date nextUpdateDate = parsingCacheInfo.getNextUpdateDate();
				if (nextUpdateDate == null || currentDate.after(nextUpdateDate))
					return false;
			}

			ValidationInfoRecord validationCacheInfo = tlInfo.getValidationCacheInfo();
			if (validationCacheInfo.isResultExist() && !validationCacheInfo.isValid())
			{
				return false;
			}

			return true;
		}

		/**
		 * An unusable list of lists is reported as "EU" alone. get(0) cannot fail here because
		 * isMissing just found at least one list with the same territory and issue-date filter.
		 */
		public Set<String> getUnusable()
		{
			Set<String> unusable = new HashSet<>();

			if (!isMissing("EU"))
			{
				LOTLInfo lotlInfo = trustedListsCertificateSource.getSummary().getLOTLInfos().get(0);

				if (isUsable(lotlInfo))
				{
					for (String country : ALL_COUNTRIES)
					{
						if (requestedCountries == null || requestedCountries.contains(country))
							if (!isMissing(country))
							{
								TLInfo tlInfo = lotlInfo
										.getTLInfos()
										.stream()
										.filter(tl -> country.equals(tl.getParsingCacheInfo().getTerritory()) && tl.getParsingCacheInfo().getIssueDate() != null)
										.collect(Collectors.toList())
										.get(0);

								if (!isUsable(tlInfo))
									unusable.add(country);
							}
					}
				}
				else
					unusable.add("EU");
			}

			return unusable;
		}

		Output(TrustedListsCertificateSource trustedListsCertificateSource, Set<String> requestedCountries)
		{
			this.trustedListsCertificateSource = trustedListsCertificateSource;
			this.requestedCountries = requestedCountries;
		}
	}

	/**
	 * Territory codes checked for national lists, in this order. The codes must match the
	 * territory values found in the parsed lists.
	 */
	public static final String[] ALL_COUNTRIES = {
			"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "EL", "ES",
			"FI", "FR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU",
			"LV", "MT", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK",
			"UK" };

	/**
	 * Read once when the class loads, so later changes to the user's selection do not reach this
	 * class.
	 */
	private static final Set<String> requestedCountries = UserData.getRequestedCountries();

	/**
	 * Nullable flags: null behaves like false, because each test uses Boolean.TRUE.equals.
	 */
	private final Boolean refreshOffline;
	private final Boolean refreshOnline;

	/**
	 * 18 hours in milliseconds: 18 × 3600 × 1000 = 64,800,000, passed to the validation job as its
	 * cache expiration.
	 */
	private static final long cacheExpirationTime = 18 * 3600 * 1000;

	private static final ScheduledService<Output> refreshTrustedListService;
	static {
		// Runs when the class is first loaded. Each scheduled run builds a new task with
		// refreshOffline false and refreshOnline true, so it only refreshes online.
		logger.warn("Creating scheduled service for periodic trusted list online refresh.");

		refreshTrustedListService = new ScheduledService<>() {
			@Override
			protected Task<Output> createTask()
			{
				Task<Output> getTrustedListOperation = new GetTrustedListOperation(false, true);
				getTrustedListOperation.setOnRunning(event -> logger.warn("Running scheduled task for trusted list online refresh."));
				return getTrustedListOperation;
			}
		};

		// Both the first run and the gap between runs are six hours after the class loads.
		refreshTrustedListService.setPeriod(Duration.hours(6));
		refreshTrustedListService.setDelay(Duration.hours(6));

		refreshTrustedListService.start();
	}

	public GetTrustedListOperation(Boolean refreshOffline, Boolean refreshOnline)
	{
		this.refreshOffline = refreshOffline;
		this.refreshOnline = refreshOnline;
	}

	@Override
	protected Output function() throws Exception
	{
		// Serializes every run, including the scheduled ones, so only one refresh builds at a time
		// and the shared field is never read mid-update.
		synchronized (GetTrustedListOperation.class)
		{
			Output output;

			// Fast path: a source already exists and neither refresh flag is true.
			if (trustedListsCertificateSource != null && !Boolean.TRUE.equals(refreshOffline) && !Boolean.TRUE.equals(refreshOnline))
			{
				output = new Output(trustedListsCertificateSource, requestedCountries);
			}
			else
			{
				logger.warn("Refreshing trusted list " + requestedCountries
						+ " because it does not exist (" + trustedListsCertificateSource + ") or a refresh has been requested ("
						+ refreshOffline + "/" + refreshOnline + ").");

				CommonsDataLoader commonsDataLoader = new CommonsDataLoader();
				commonsDataLoader.setProxyConfig(UserData.getProxyConfig());

				File tlCacheDirectory = new File(App.CACHE_DIRECTORY + File.separator + "trusted-lists");
				// The return value of mkdirs is ignored, so an already existing directory is fine.
				tlCacheDirectory.mkdirs();

				TrustedListsCertificateSource newTrustedListsCertificateSource = new TrustedListsCertificateSource();
				TLValidationJob validationJob = TrustedListValidator.createValidationJob(newTrustedListsCertificateSource, commonsDataLoader,
						tlCacheDirectory, cacheExpirationTime, null, requestedCountries);

				// With no source yet, both refreshes run whatever the flags say, offline first and
				// then online. For example, a first call with (false, false) does both.
				if (trustedListsCertificateSource == null || Boolean.TRUE.equals(refreshOffline))
					validationJob.offlineRefresh();

				if (trustedListsCertificateSource == null || Boolean.TRUE.equals(refreshOnline))
					validationJob.onlineRefresh();

				// A cancelled Task interrupts its thread. Throwing here keeps the half-built
				// source from replacing the shared one.
				boolean isInterrupted = Thread.currentThread().isInterrupted();
				if (isInterrupted)
					throw new RuntimeException("Trusted list validation job has been interrupted.");

				output = new Output(newTrustedListsCertificateSource, requestedCountries);

				// Missing or unusable lists are only logged; the new source is stored anyway.
				Set<String> missing = output.getMissing();
				if (!missing.isEmpty())
					logger.warn("Following trusted lists could not be retrieved: " + missing);

				Set<String> unusable = output.getUnusable();
				if (!unusable.isEmpty())
					logger.warn("Following trusted lists are not usable: " + unusable);

				// The shared source is replaced only after both refreshes and the checks, so
				// readers never see a partially loaded source.
				trustedListsCertificateSource = newTrustedListsCertificateSource;
			}

			return output;
		}
	}
}
