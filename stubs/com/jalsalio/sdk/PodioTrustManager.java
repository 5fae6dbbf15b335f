/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): trusts the servers whose certificate chain
 * ends in the certificate read from a raw resource.
 */
package com.jalsalio.sdk;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PodioTrustManager implements X509TrustManager {

	private X509TrustManager delegate;

	public PodioTrustManager(Context context, int rawResId) {
		try (InputStream in = context.getResources().openRawResource(rawResId)) {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(null, null);
			store.setCertificateEntry("podio", CertificateFactory.getInstance("X.509").generateCertificate(in));
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(store);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					delegate = (X509TrustManager) manager;
				}
			}
		} catch (Exception e) {
			// Without the certificate no server is trusted.
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trusted().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trusted().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
	}

	private X509TrustManager trusted() throws CertificateException {
		if (delegate == null) {
			throw new CertificateException("No trusted certificate");
		}
		return delegate;
	}
}
