package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.data.forms.Forms;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Cache for forms associated with a WorkOrder. The whole cache is dropped
 * after 15 seconds, so this cache only serves to cut down on a cluster of
 * repeats of the same request.
 */
public class FormListCache {
	/**
	 * The map is not synchronized, so calls are expected to come from one thread.
	 */
	public static FormListCache shared = new FormListCache();

	private HashMap<Integer, Forms> cache;
	private long timestamp;

	private FormListCache() {
		cache = new HashMap<>();
		timestamp = System.currentTimeMillis();
	}

	public void forms(final int workOrderID, final Callback<Forms> callback) {
		// Throw out the cache when expired:
		if (System.currentTimeMillis() - timestamp > 15 * 1000) {
			cache.clear();
			timestamp = System.currentTimeMillis();
		}

		// Only successful responses are stored, so a failed request is retried on the next call.
		Forms forms = cache.get(workOrderID);
		if (forms != null) {
			callback.success(forms);
			return;
		}

		String url = "work-orders/" + workOrderID + "/forms/";
		// Two calls for the same work order before the first reply arrives both go to the network.
		Network.shared.request("GET", url, true, true, new Network.Callback() {
			@Override
			public void success(int httpStatus, Object response) {
				Forms forms = new Forms((JSONObject)response);
				cache.put(workOrderID, forms);
				callback.success(forms);
			}

			@Override
			public void failure(NetworkError networkError) {
				callback.failure(networkError);
			}
		});
	}
}
