/*
 * Base for requests to the API host. The constructor turns a relative path into a full URL, and
 * build adds the auth, ETag, company and cache headers to the caller's header map. build then
 * opens an HTTPS connection and writes any body. Subclasses supply the headers and body and call
 * build.
 */
package com.gartavex.gartavex.network.implementation;

import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public abstract class AbstractGartavexRequest implements NetworkRequest {
	protected final String api;
	protected final String method;
	protected final boolean cacheResult;
	protected final boolean requireAuth;
	protected final Network.Callback callback;

	public AbstractGartavexRequest(String method, String api, boolean requireAuth, boolean cacheResult,
	                               Network.Callback callback) {

		// Absolute URLs pass unchanged. Example: "/status" becomes host + "/status", and
		// "users/profile" becomes host + "/api/v1/users/profile".
		if (!NetworkUtils.hasSchemePrefix(api)) {
			if (api.startsWith("/")) {
				api = apiHost() + api;
			} else {
				api = networkAPIRoot() + api;
			}
		}

		this.api = api;
		this.method = method;
		this.cacheResult = cacheResult;
		this.requireAuth = requireAuth;
		this.callback = callback;
	}

	protected static String apiHost() {
		return Secrets.shared().getApiHost();
	}

	protected static String networkAPIRoot() {
		return apiHost() + "/api/v1/";
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getURI() {
		return api;
	}

	@Override
	public boolean canCacheResult() {
		return cacheResult;
	}

	@Override
	public Network.Callback getCallback() {
		return callback;
	}

	/**
	 * Returns null when auth is required and no token is given, so the caller can tell nothing was
	 * sent. It adds entries to the caller's headers map, and the cast fails for a non-HTTPS URL.
	 */
	protected HttpURLConnection build(String etag, String authToken, Map<String, String> headers, byte[] body) throws IOException {

		if (requireAuth) {
			if (authToken == null) {
				return null;
			} else {
				headers.put("Authorization", "Bearer " + authToken);
			}
		}

		// A conditional ETag is sent only for cacheable requests, because only those keep a stored
		// copy to fall back on.
		if (cacheResult && etag != null) {
			headers.put("If-None-Match", etag);
		}

		String companyID = Secrets.shared().getCompanyID();
		if (companyID != null) {
			headers.put("Company-Id", companyID);
		}

		if (!cacheResult) {
			headers.put("Cache-Control", "no-cache");
		}

		HttpsURLConnection connection = (HttpsURLConnection) new URL(api).openConnection();
		connection.setRequestMethod(method);
		connection.setUseCaches(false);
		// 3 * 60000 ms is a three-minute connect and read timeout.
		connection.setConnectTimeout(3 * 60000);
		connection.setReadTimeout(3 * 60000);

		// All headers must be set before the body is written, because opening the output stream
		// starts the request.
		for (Map.Entry<String, String> entry: headers.entrySet()) {
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}

		if (body != null) {
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(body);
			os.close();
		}

		return connection;
	}
}
