/*
 * Performs the OAuth token calls against the auth host. authenticateToken exchanges an
 * authorization code and PKCE verifier for tokens. It then fetches the user profile with the new
 * access token and adds the email to the token JSON. refreshToken trades a refresh token for new
 * tokens. Both build their connections with buildAuthenticationRequest and return null on a
 * non-2xx status, a missing field or any thrown error.
 */
package com.gartavex.gartavex.network.implementation;

import com.gartavex.gartavex.Constants;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.network.Authentication;
import com.gartavex.gartavex.network.NetworkUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthenticationImpl implements Authentication {

	private static String authHost() {
		return Secrets.shared().getAuthHost();
	}

	private static String networkAPIRoot() {
		return apiHost() + "/api/v1/";
	}

	private static String apiHost() {
		return Secrets.shared().getApiHost();
	}

	/**
	 * Params are form-encoded into the body with matching Content-Type and Content-Length. Null or
	 * empty params send no body, as with the profile GET. The body is written before returning, so
	 * the caller only reads the response.
	 */
	protected static HttpURLConnection buildAuthenticationRequest(String method, String url, String authToken, Map<String, String> params) throws IOException {
		Map<String, String> headers = new HashMap<>();

		byte[] body = null;

		headers.put("Accept", "application/json");

		if (params != null && params.size() > 0) {
			body = NetworkUtils.formatFormEncoding(params);
			headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			headers.put("Content-Length", Integer.toString(body.length));
		}

		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setUseCaches(false);
		connection.setConnectTimeout(3 * 60000);
		connection.setReadTimeout(3 * 60000);

		String companyID = Secrets.shared().getCompanyID();
		if (companyID != null) {
			connection.setRequestProperty("Company-Id", companyID);
		}

		if (authToken != null) {
			connection.setRequestProperty("Authorization", "Bearer " + authToken);
		}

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

	@Override
	public JSONObject authenticateToken(String code, String codeVerifier) {
		try {
			Map<String, String> params = new HashMap<>();
			params.put("client_id", Constants.NETWORKCLIENTID);
			params.put("grant_type", "authorization_code");
			params.put("redirect_uri", Constants.REDIRECTURI);
			params.put("code", code);
			params.put("code_verifier", codeVerifier);

			HttpURLConnection connection = buildAuthenticationRequest("POST", authHost() + "/oauth/token", null, params);

			int statusCode = connection.getResponseCode();

			// Only 200–299 counts as success; any other status, redirects included, yields null.
			if (statusCode < 200 || statusCode > 299) {
				return null;
			}

			String json = NetworkUtils.loadResults(connection.getInputStream());
			JSONTokener tokener = new JSONTokener(json);
			JSONObject tokenResult = (JSONObject) tokener.nextValue();

			String authToken = tokenResult.optString("access_token");

			connection = buildAuthenticationRequest("GET", networkAPIRoot() + "users/profile", authToken, null);

			statusCode = connection.getResponseCode();

			if (statusCode < 200 || statusCode > 299) {
				return null;
			}

			json = NetworkUtils.loadResults(connection.getInputStream());
			tokener = new JSONTokener(json);
			JSONObject profile = (JSONObject) tokener.nextValue();

			// A profile without data.email rejects the login with null rather than returning
			// tokens without an email.
			JSONObject user = profile.optJSONObject("data");
			if (user == null) {
				return null;
			}

			String email = JSONUtils.getStringWithNull(user, "email");
			if (email == null) {
				return null;
			}

			// Merges the email into the token JSON, so the caller receives tokens and identity in
			// one object.
			tokenResult.put("email", email);
			return tokenResult;
		} catch (Throwable ignore) {
		}
		// Reached after any caught Throwable, including a ClassCastException when the response's
		// top level is not a JSON object.
		return null;
	}

	@Override
	public JSONObject refreshToken(String authToken, String refreshToken) {
		try {
			Map<String, String> params = new HashMap<>();
			params.put("client_id", Constants.NETWORKCLIENTID);
			params.put("grant_type", "refresh_token");
			params.put("refresh_token", refreshToken);

			HttpURLConnection connection = buildAuthenticationRequest("POST", authHost() + "/oauth/token", authToken, params);

			int statusCode = connection.getResponseCode();

			if (statusCode < 200 || statusCode > 299) {
				return null;
			}

			String json = NetworkUtils.loadResults(connection.getInputStream());
			JSONTokener tokener = new JSONTokener(json);
			return (JSONObject) tokener.nextValue();
		} catch (Throwable ignore) {
		}
		return null;
	}
}
