/*
 * Request to the data host. It resolves relative paths the same way as AbstractGartavexRequest,
 * but against the data host. build opens a JSON GET with an optional X-Authorization key. The
 * request never caches and has no body.
 */
package com.gartavex.gartavex.network.implementation;

import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MapRequest implements NetworkRequest {

	private final String api;
	private final String method;
	private final boolean requireAuth;
	private final Network.Callback callback;

	public MapRequest(String method, String api, boolean requireAuth, Network.Callback callback) {
		if (!NetworkUtils.hasSchemePrefix(api)) {
			if (api.startsWith("/")) {
				api = dataHost() + api;
			} else {
				api = networkDataRoot() + api;
			}
		}

		this.api = api;
		this.requireAuth = requireAuth;
		this.method = method;
		this.callback = callback;
	}

	private static String dataHost() {
		return Secrets.shared().getDataHost();
	}

	private static String networkDataRoot() {
		return dataHost() + "/api/v1/";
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
	public HttpURLConnection build(String etag, String authToken) throws IOException {

		HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
		connection.setRequestMethod("GET");
		connection.setUseCaches(false);
		// 180000 ms equals the three-minute timeout used by the other builders.
		connection.setConnectTimeout(180000);
		connection.setReadTimeout(180000);

		connection.setRequestProperty("Accept", "application/json");

		if (requireAuth) {
			connection.setRequestProperty("X-Authorization", Secrets.shared().getWeatherAuthKey());
		}

		connection.setRequestProperty("If-None-Match", etag);

		return connection;
	}

	@Override
	public Network.Callback getCallback() {
		return callback;
	}

	@Override
	public boolean canCacheResult() {
		return false;
	}

	@Override
	public String getBody() {
		return null;
	}
}
