package com.meldetix.podpisuj.desktopapp.ades.dss;

import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.client.http.Protocol;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.CertificateSource;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.spi.x509.aia.DefaultAIASource;

import java.util.Arrays;
import java.util.Objects;

/**
 * Simple configuration wrapper for key validation related components.
 */
public class OnlineCertificateVerifier extends CommonCertificateVerifier {

	/**
	 * Configures all configurable components and uses OCSP validation by default.
	 * 
	 * @param trustedCertificatesSource Source of trusted certificates.
	 * @param proxyConfig Configured proxy with necessary information to fulfill network communication with
	 * the underlying entities.  
	 */
	public OnlineCertificateVerifier(CommonTrustedCertificateSource trustedCertificatesSource, ProxyConfig proxyConfig) {
		// Passing true configures OCSP only, so no CRL source is set.
		this(trustedCertificatesSource, proxyConfig, true);
	}
	
	/**
	 * Configures all configurable components: CRL or OCSP based on the definition of the OCSP 
	 * parameter.
	 * 
	 * @param trustedCertificatesSource Source of trusted certificates.
	 * @param proxyConfig Configured proxy with necessary information to fulfill network communication with
	 * the underlying entities.
	 * @param OCSPoverCRL True uses OCSP, false uses CRL, null uses both.
	 */
	public OnlineCertificateVerifier(CommonTrustedCertificateSource trustedCertificatesSource, 
			ProxyConfig proxyConfig, Boolean OCSPoverCRL) {
		// Checked before any component is configured, so a null source never leaves a half-built
		// verifier.
		Objects.requireNonNull(trustedCertificatesSource, "Trusted certificate source must not be null.");
		// This becomes the only trusted certificate source.
		this.setTrustedCertSources(new CertificateSource[]{trustedCertificatesSource});
		
		// Builds a configured AIA source.
		CommonsDataLoader aiaSourceDataLoader = new CommonsDataLoader();
		// The proxy configuration is passed through without a null check. The same value is given
		// to every data loader built below.
		aiaSourceDataLoader.setProxyConfig(proxyConfig);
		DefaultAIASource defaultAIASource = new DefaultAIASource(aiaSourceDataLoader);
		// Certificate issuer downloads are limited to HTTP and HTTPS. Access locations using other
		// protocols are not fetched.
		defaultAIASource.setAcceptedProtocols(Arrays.asList(Protocol.HTTP, Protocol.HTTPS));
		this.setAIASource(defaultAIASource);
		
		// True or null enables OCSP, so null configures both OCSP and CRL.
		if (OCSPoverCRL == null || OCSPoverCRL) {
			// Builds a configured OCSP source.
			OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();
			// Each source gets its own data loader, so the OCSP and CRL loaders are configured
			// independently.
			OCSPDataLoader ocspDataLoader = new OCSPDataLoader();
			ocspDataLoader.setProxyConfig(proxyConfig);
			onlineOCSPSource.setDataLoader(ocspDataLoader);
			this.setOcspSource(onlineOCSPSource);
		}
		
		// False or null enables CRL.
		if (OCSPoverCRL == null || !OCSPoverCRL) {
			// Builds a configured CRL source.
			OnlineCRLSource onlineCRLSource = new OnlineCRLSource();
			CommonsDataLoader crlDataLoader = new CommonsDataLoader();
			crlDataLoader.setProxyConfig(proxyConfig);
			onlineCRLSource.setDataLoader(crlDataLoader);
			this.setCrlSource(onlineCRLSource);
		}
	}
}
