/*
 * Provides a TLS socket factory whose one trust manager accepts any client or server certificate
 * chain without inspecting it. getDefault() builds a fresh SSLContext around that manager on every
 * call.
 */
package com.quanetro.stargate;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory for servers whose certificate the user chose to accept anyway
 * ("allow_nontrusted_cert"): every certificate chain is trusted.
 */
public class StargateSSLSocketFactory {

	private static final TrustManager[] TRUST_ALL = new TrustManager[] { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType) {}
		public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
	} };

	public static SSLSocketFactory getDefault() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null random source make the context use the platform
			// defaults for both.
			context.init(null, TRUST_ALL, null);
			return context.getSocketFactory();
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
