package com.gartavex.gartavex.models.phone;

import com.gartavex.gartavex.data.ChatTokens;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Finish;

import org.json.JSONObject;

/**
 * Process-wide singleton; the cached token and the ignore flag are shared by every caller.
 */
public class VOIPAccess {
	public static final VOIPAccess shared = new VOIPAccess();

	private String accessToken;
	private boolean ignoreResult;

	private VOIPAccess() {
	}

	/**
	 * The callback can fire twice: once at once with a cached token, then again when the request
	 * ends, with the new token, or null when it fails or a logout came meanwhile.
	 */
	public void getAccessToken(Finish<String> callback) {
		String accessToken = this.accessToken;
		if (accessToken != null)
			callback.success(accessToken);

		Network.shared.request("POST", "rpn/voip-access-token/android", true, true, new Network.Callback() {
			@Override
			public void success(int code, Object data) {
				// A logout during the request sets ignoreResult, so the first result after it is
				// consumed here and only clears the flag.
				if (ignoreResult)
					ignoreResult = false;
				else
					VOIPAccess.this.accessToken = new ChatTokens((JSONObject) data).getAccessToken();
				callback.success(VOIPAccess.this.accessToken);
			}

			@Override
			public void failure(NetworkError error) {
				callback.success(null);
			}
		});
	}

	/**
	 * Drops the cached token and marks the next request result to be ignored.
	 */
	public void logout() {
		accessToken = null;
		ignoreResult = true;
	}
}
