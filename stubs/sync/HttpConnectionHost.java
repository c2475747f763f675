package com.quanetro.stubs.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the host's HTTP stack behind HttpURLConnection (http and https): on a device the
 * connection answers getResponseCode() and the headers whatever doInput says, and only
 * getInputStream() needs doInput; the JVM's connection, which Robolectric leaves in place, refuses
 * getResponseCode() when doInput is false, so the sync engine's OPTIONS request fails. Connections
 * made here are the JVM's, asked for the status with doInput on, while the app's doInput choice
 * guards getInputStream() as on a device. Over https the connection is an HttpsURLConnection whose
 * socket factory and host name verifier (the defaults the app sets, or its own) are the JVM
 * connection's; plain http connections are the same class, its https members unused.
 * Call HttpConnectionHost.install() in a test's setup (once per JVM; later calls do nothing).
 */
public final class HttpConnectionHost extends URLStreamHandler {
	private static boolean sInstalled;
	private final URL mJvmBase;

	private HttpConnectionHost(URL jvmBase) {
		mJvmBase = jvmBase;
	}

	public static synchronized void install() {
		if (sInstalled)
			return;
		try {
			// made before the factory is set, these URLs keep the JVM's own http and https handlers
			final URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
			URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new HttpConnectionHost(http)
					: "https".equals(p) ? new HttpConnectionHost(https) : null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		sInstalled = true;
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return new Connection(u, (HttpURLConnection) new URL(mJvmBase, u.toExternalForm()).openConnection());
	}

	private static final class Connection extends HttpsURLConnection {
		private final HttpURLConnection c;

		Connection(URL u, HttpURLConnection jvm) {
			super(u);
			c = jvm;
		}

		@Override public void setDoInput(boolean v) { doInput = v; }
		@Override public boolean getDoInput() { return doInput; }
		@Override public InputStream getInputStream() throws IOException {
			if (!doInput)
				throw new ProtocolException("This protocol does not support input");
			return c.getInputStream();
		}
		@Override public void connect() throws IOException { c.connect(); connected = true; }
		@Override public void disconnect() { c.disconnect(); }
		@Override public boolean usingProxy() { return c.usingProxy(); }
		@Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
		@Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
		@Override public String getHeaderField(int n) { return c.getHeaderField(n); }
		@Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
		@Override public String getHeaderField(String name) { return c.getHeaderField(name); }
		@Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
		@Override public InputStream getErrorStream() { return c.getErrorStream(); }
		@Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
		@Override public void setRequestMethod(String m) throws ProtocolException { c.setRequestMethod(m); }
		@Override public String getRequestMethod() { return c.getRequestMethod(); }
		@Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
		@Override public void addRequestProperty(String k, String v) { c.addRequestProperty(k, v); }
		@Override public String getRequestProperty(String k) { return c.getRequestProperty(k); }
		@Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
		@Override public void setDoOutput(boolean v) { c.setDoOutput(v); }
		@Override public boolean getDoOutput() { return c.getDoOutput(); }
		@Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
		@Override public int getConnectTimeout() { return c.getConnectTimeout(); }
		@Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
		@Override public int getReadTimeout() { return c.getReadTimeout(); }
		@Override public void setInstanceFollowRedirects(boolean f) { c.setInstanceFollowRedirects(f); }
		@Override public boolean getInstanceFollowRedirects() { return c.getInstanceFollowRedirects(); }
		@Override public void setUseCaches(boolean u) { c.setUseCaches(u); }
		@Override public boolean getUseCaches() { return c.getUseCaches(); }
		@Override public void setFixedLengthStreamingMode(int n) { c.setFixedLengthStreamingMode(n); }
		@Override public void setFixedLengthStreamingMode(long n) { c.setFixedLengthStreamingMode(n); }
		@Override public void setChunkedStreamingMode(int n) { c.setChunkedStreamingMode(n); }
		private HttpsURLConnection https() { return (HttpsURLConnection) c; }
		@Override public void setSSLSocketFactory(SSLSocketFactory f) { https().setSSLSocketFactory(f); }
		@Override public SSLSocketFactory getSSLSocketFactory() { return https().getSSLSocketFactory(); }
		@Override public void setHostnameVerifier(HostnameVerifier v) { https().setHostnameVerifier(v); }
		@Override public HostnameVerifier getHostnameVerifier() { return https().getHostnameVerifier(); }
		@Override public String getCipherSuite() { return https().getCipherSuite(); }
		@Override public Certificate[] getLocalCertificates() { return https().getLocalCertificates(); }
		@Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return https().getServerCertificates(); }
	}
}
