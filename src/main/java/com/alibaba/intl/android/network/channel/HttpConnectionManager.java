/*
 * Builds HttpURLConnection objects for the channels. All four public openers call
 * internalOpenConnection and differ only in the stream flag and whether they pass parameters. For
 * GET, the parameters are folded into the URL. The connection then gets default timeouts, which
 * are replaced by per-host TLS settings from NetworkManager's SSLBuilder for HTTPS. Default and
 * caller headers are applied next. For POST, the form body is written before the connection is
 * returned.
 */
package com.alibaba.intl.android.network.channel;

import android.net.Uri;

import com.alibaba.intl.android.network.NetworkManager;
import com.alibaba.intl.android.network.http.ssl.SSLBuilder;
import com.alibaba.intl.android.network.util.UrlUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpConnectionManager {

	/**
	 * Values are milliseconds: 30 s to connect and 45 s to read.
	 */
	public static final int DEFAULT_CONN_TIME_OUT = 30000;
	public static final int DEFAULT_READ_TIME_OUT = 45000;
	public static final int DEFAULT_WRITE_TIME_OUT = 45000;

	/**
	 * Runs after the default timeouts are set, so the SSLBuilder's per-host timeouts replace the
	 * 30 s and 45 s defaults for HTTPS.
	 */
	public static void handleHttpsURLConnection(HttpsURLConnection pUC, String pHost) {
		SSLBuilder sSLBuilder = NetworkManager.getSSLBuilder();
		SSLSocketFactory socketFactory = sSLBuilder.getSocketFactoryInstance(pHost);
		HostnameVerifier hostnameVerifier = sSLBuilder.getHostnameVerifierInstance(pHost);

		pUC.setSSLSocketFactory(socketFactory);
		pUC.setHostnameVerifier(hostnameVerifier);

		pUC.setConnectTimeout((int) sSLBuilder.getConnectionTimeoutMillis(pHost));
		pUC.setReadTimeout((int) sSLBuilder.getReadTimeoutMillis(pHost));
	}

	private static HttpURLConnection internalOpenConnection(boolean pForStream, String pUrl, String pRequestMethod, Map<String, String> pHeaders, Map<String, String> pParameters,
	                                                        String pHost) throws IOException {

		boolean post = false;

		if ("GET".equalsIgnoreCase(pRequestMethod)) {
			post = false;
			// GET parameters go into the URL, and post stays false, so no body is written.
			pUrl = UrlUtil.buildGetUrl(pUrl, pParameters);

		} else {
			post = true;
		}

		URL url = new URL(pUrl);

		// Opening does not connect yet, and request properties can only be set before the
		// connection is made.
		HttpURLConnection uc = (HttpURLConnection) url.openConnection();

		uc.setConnectTimeout(DEFAULT_CONN_TIME_OUT);
		uc.setReadTimeout(DEFAULT_READ_TIME_OUT);

		if (uc instanceof HttpsURLConnection) {
			handleHttpsURLConnection((HttpsURLConnection) uc, pHost);
		}

		uc.setUseCaches(false);
		uc.setDoInput(true);
		// Stream connections skip the gzip and User-Agent defaults, and doOutput unless they
		// post. Caller headers are still applied.
		if (!pForStream) {
			uc.setDoOutput(true);
			uc.setRequestProperty("http.protocol.expect-continue", "false");
			uc.setRequestProperty("Accept-Encoding", "gzip");
			uc.setRequestProperty("User-Agent", NetworkManager.getNetworkConfig().getUserAgent());
		}

		// Applied after the defaults, so a caller header with the same key replaces
		// Accept-Encoding or User-Agent.
		if (pHeaders != null && !pHeaders.isEmpty()) {
			Iterator<String> iterator = pHeaders.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = pHeaders.get(key);
				uc.setRequestProperty(key, value);
			}
		}

		// The body is form-encoded through Uri.Builder, so {q: "a b"} becomes "q=a%20b". With null
		// or empty parameters the body is empty, but it is still written.
		if (post) {
			uc.setDoOutput(true);
			uc.setRequestMethod("POST");
			String encodeString = "";
			Uri.Builder builder = null;
			if (pParameters != null && !pParameters.isEmpty()) {
				builder = new Uri.Builder();
				Iterator<String> iterator = pParameters.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = pParameters.get(key);
					builder.appendQueryParameter(key, value);
				}
			}
			if (builder == null) {
				encodeString = "";
			} else {
				encodeString = builder.build().getEncodedQuery();
			}

			// Asking for the output stream connects, so the method and every header must already
			// be set above this line.
			uc.getOutputStream().write(encodeString.getBytes("UTF-8"));
		} else {
			uc.setRequestMethod("GET");
		}

		return uc;
	}

	/**
	 * Passes null parameters, so a POST made through this overload sends an empty body.
	 */
	public static HttpURLConnection openConnection(String pUrl, String pRequestMethod, Map<String, String> pHeaders, String pHost) throws IOException {
		return internalOpenConnection(false, pUrl, pRequestMethod, pHeaders, null, pHost);
	}

	/**
	 * Same as openConnection, but without doOutput for GET and without the gzip and User-Agent
	 * defaults.
	 */
	public static HttpURLConnection openConnectionForStream(String pUrl, String pRequestMethod, Map<String, String> pHeaders, String pHost) throws IOException {
		return internalOpenConnection(true, pUrl, pRequestMethod, pHeaders, null, pHost);
	}

	public static HttpURLConnection openConnection(String pUrl, String pRequestMethod, Map<String, String> pHeaders, Map<String, String> pParameters, String pHost)
	                                                                                                                                                                throws IOException {
		return internalOpenConnection(false, pUrl, pRequestMethod, pHeaders, pParameters, pHost);
	}

	public static HttpURLConnection openConnectionForStream(String pUrl, String pRequestMethod, Map<String, String> pHeaders, Map<String, String> pParameters, String pHost)
	                                                                                                                                                                       throws IOException {
		return internalOpenConnection(true, pUrl, pRequestMethod, pHeaders, pParameters, pHost);
	}

}
