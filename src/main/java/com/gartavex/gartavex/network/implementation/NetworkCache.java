/*
 * Keeps responses in memory, keyed by URI. store parses the JSON; for a GET it records the result
 * with the response ETag, and for other methods it drops the entry. cached answers a GET from a
 * record still inside its age window. etagForRequest supplies the stored ETag, and returnCached
 * hands back a stored body and restarts its age.
 */
package com.gartavex.gartavex.network.implementation;

import android.util.Log;

import com.gartavex.gartavex.utils.CacheTable;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONTokener;

class NetworkCache {
	static final NetworkCache shared = new NetworkCache();

	private static long LONGCACHETIME = 5 * 60 * 1000; // Force reload after 5 minutes
	private static long SHORTCACHETIME = 500; // dont spam if re-called within 500ms

	private CacheTable<String, Record> cache = new CacheTable<>();

	private static class Record {
		final String etag;
		final Object data;
		/**
		 * Set at creation and by returnCached; cached reads it without refreshing.
		 */
		long lastUsed;

		Record(String etag, Object data) {
			this.etag = etag;
			this.data = data;
			this.updateExpired();
		}

		void updateExpired() {
			this.lastUsed = System.currentTimeMillis();
		}
	}

	void clearCache() {
		this.cache.clear();
		System.gc();
	}

	/**
	 * An empty body is stored as null. A non-GET removes the entry under its key, so a write
	 * clears the cached GET for the same key.
	 */
	Object store(NetworkRequest request, String key, String json, HttpURLConnection connection) throws IOException, JSONException {
		Object result = null;

		if (!json.isEmpty()) {
			result = new JSONTokener(json).nextValue();
		}

		if (!request.getMethod().equalsIgnoreCase("GET")) {
			this.cache.remove(key);
			return result;
		}

		// Header key 0 may be null (status line), so only a later null ends the scan
		String etag = null;
		int pos = 0;
		while (true) {
			String ele = connection.getHeaderFieldKey(pos);
			if (ele == null) {
				if (pos > 0)
					break;
			} else if (ele.equalsIgnoreCase("etag")) {
				etag = connection.getHeaderField(pos);
				break;
			}
			pos += 1;
		}

		// Weak etag prefix is dropped
		if (etag != null && etag.startsWith("W/")) {
			etag = etag.substring(2);
		}

		this.cache.put(key, new Record(etag, result));

		return result;
	}

	Object cached(NetworkRequest request, boolean longCache) {
		if (!request.getMethod().equalsIgnoreCase("GET")) {
			return null;
		}

		String key = request.getURI();
		Record r = cache.get(key);
		if (r == null) {
			return null;
		}

		// Example: with longCache, a record last used 6 minutes ago is older than now − 300000 ms,
		// so null is returned; without longCache, one used 200 ms ago is within 500 ms and is
		// returned.
		long cacheLimit = System.currentTimeMillis() - (longCache ? LONGCACHETIME : SHORTCACHETIME);
		if (r.lastUsed < cacheLimit) {
			if (!longCache) {
				Log.d("Gartavex", "Multiple rapid calls stopped: " + request.getURI());
			}
			return null;
		}

		return r.data;
	}

	/**
	 * Looks up by the raw key and returns null when there is no record or it was stored without an
	 * ETag.
	 */
	String etagForRequest(String key) {
		Record r = cache.get(key);
		if (r == null) {
			return null;
		}
		return r.etag;
	}

	Object returnCached(String key) {
		Record r = cache.get(key);
		if (r == null) {
			return null;
		}
		r.updateExpired();
		return r.data;
	}

}
