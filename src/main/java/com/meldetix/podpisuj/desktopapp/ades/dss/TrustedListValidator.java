/*
 * Assembles a DSS TLValidationJob that loads the EU LOTL and the national trusted lists it points
 * to into a certificate source the caller supplies. The single static method wraps the caller's
 * data loader in a file cache for online refresh. It also builds a second cache loader over an
 * ignoring loader for offline refresh. Both loaders share one cache directory, so an offline
 * refresh sees what the last online refresh stored. The LOTL source takes its signer certificates
 * either from a keystore named by system properties or from pivot LOTLs announced in the Official
 * Journal, and it can be narrowed to a set of countries. The job is returned without being run, so
 * the caller starts the refresh.
 */
package com.meldetix.podpisuj.desktopapp.ades.dss;

import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.spi.client.http.IgnoreDataLoader;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.tsl.function.OfficialJournalSchemeInformationURI;
import eu.europa.esig.dss.tsl.function.TLPredicateFactory;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the DSS job that loads the EU list of trusted lists (LOTL) and the national trusted lists
 * it points to.
 */
public class TrustedListValidator {

	/**
	 * The anonymous subclass's enclosing class is TrustedListValidator, so the logger is named
	 * after this class without repeating a class literal.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());

	/**
	 * Address of the LOTL, the EU's published one unless the system property names another.
	 */
	public static final String LOTL_URL = System.getProperty("podpisujLotlUrl", "https://ec.europa.eu/tools/lotl/eu-lotl.xml");

	/**
	 * The Official Journal publication that announces the certificates allowed to sign the LOTL.
	 */
	private static final String OJ_URL = "https://eur-lex.europa.eu/legal-content/EN/TXT/?uri=uriserv:OJ.C_.2019.276.01.0001.01.ENG";

	/**
	 * Creates a job that fills the given source. The online refresh downloads through the data
	 * loader and keeps the files in the cache directory, where a file younger than the expiration
	 * time is reused instead of downloaded again. The offline refresh reads only the cache
	 * directory.
	 * 
	 * The certificates that may sign the LOTL come from the keystore file named by the system
	 * property podpisujLotlKeystore (type podpisujLotlKeystoreType, PKCS12 by default, password
	 * podpisujLotlKeystorePassword, empty by default). Without that property the keystore is empty
	 * and the LOTL signers are taken from the pivot LOTLs announced in the Official Journal.
	 * 
	 * @param trustedListsCertificateSource Source the job fills with the trusted services.
	 * @param dataLoader Loader used for downloads.
	 * @param cacheDirectory Directory of the downloaded lists.
	 * @param cacheExpirationTime Age in milliseconds after which a cached list is downloaded again.
	 * @param proxyConfig Proxy set on the data loader; null keeps the loader's own setting.
	 * @param requestedCountries Country codes of the national lists to load; null loads all of them.
	 */
	public static TLValidationJob createValidationJob(TrustedListsCertificateSource trustedListsCertificateSource,
			CommonsDataLoader dataLoader, File cacheDirectory, long cacheExpirationTime, ProxyConfig proxyConfig,
			Set<String> requestedCountries) throws IOException {
		// The proxy is set on the caller's own loader object, so it stays set on that object after
		// this method returns.
		if (proxyConfig != null) {
			dataLoader.setProxyConfig(proxyConfig);
		}

		// Both cache loaders must point at the same directory, because the offline loader can only
		// serve files that the online one wrote there.
		FileCacheDataLoader onlineLoader = new FileCacheDataLoader(dataLoader);
		onlineLoader.setFileCacheDirectory(cacheDirectory);
		// For example, 86400000 means a file written less than a day ago is read from disk instead
		// of being downloaded.
		onlineLoader.setCacheExpirationTime(cacheExpirationTime);

		// A negative expiration time never expires a cached file, and the ignoring data loader
		// makes sure nothing is downloaded.
		FileCacheDataLoader offlineLoader = new FileCacheDataLoader(new IgnoreDataLoader());
		offlineLoader.setFileCacheDirectory(cacheDirectory);
		offlineLoader.setCacheExpirationTime(-1);

		LOTLSource lotlSource = new LOTLSource();
		// LOTL_URL is a static final read once when the class loads, so changing the system
		// property later does not change the address used here.
		lotlSource.setUrl(LOTL_URL);

		String lotlKeystore = System.getProperty("podpisujLotlKeystore");
		if (lotlKeystore != null) {
			// Type and password are read from system properties, with PKCS12 and an empty password
			// as defaults. Pivot support is not switched on in this branch, so the LOTL signers
			// come from this keystore.
			lotlSource.setCertificateSource(new KeyStoreCertificateSource(new File(lotlKeystore),
					System.getProperty("podpisujLotlKeystoreType", "PKCS12"),
					System.getProperty("podpisujLotlKeystorePassword", "").toCharArray()));
		} else {
			// A null stream gives an empty keystore.
			lotlSource.setCertificateSource(new KeyStoreCertificateSource((InputStream) null, "PKCS12", new char[0]));
			// With pivots followed, the signing certificates come from the chain of pivot LOTLs.
			// The predicate accepts only those announcements whose scheme information URI matches
			// OJ_URL.
			lotlSource.setPivotSupport(true);
			lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI(OJ_URL));
		}

		// Only the national lists of the requested countries are followed from the LOTL.
		if (requestedCountries != null) {
			// The order of the set does not matter. The codes become an array only to fit the
			// factory's varargs parameter.
			lotlSource.setTlPredicate(TLPredicateFactory.createEUTLCountryCodePredicate(requestedCountries.toArray(new String[0])));
		}

		// When the pivot route is used, the keystore appears as null in this log line.
		logger.info("Trusted list validation job for " + LOTL_URL + " (keystore " + lotlKeystore + ", countries "
				+ requestedCountries + ", cache " + cacheDirectory + ").");

		// The job only holds sources, loaders and the target certificate source. Nothing is
		// downloaded until the caller runs a refresh on it.
		TLValidationJob validationJob = new TLValidationJob();
		validationJob.setListOfTrustedListSources(lotlSource);
		validationJob.setOnlineDataLoader(onlineLoader);
		validationJob.setOfflineDataLoader(offlineLoader);
		validationJob.setTrustedListCertificateSource(trustedListsCertificateSource);
		return validationJob;
	}
}
