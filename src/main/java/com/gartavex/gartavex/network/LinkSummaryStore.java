/*
 * Fetches and caches link previews, keyed by the request URI built from the URL. Callers poll
 * linkSummary: it returns the cached Summary or null, and starts at most one request per URI. When
 * that request ends, the caller's callback runs, and the next call returns the result.
 */
package com.gartavex.gartavex.network;

import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.URLParser;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class LinkSummaryStore {
	public static final LinkSummaryStore shared = new LinkSummaryStore();

	public static final boolean IMPLEMENTATION = false;

	private static final Summary empty = new Summary();

	private LinkSummaryStore() {
		cache = new HashMap<>();
	}

	public static class Summary {
		public final boolean valid;
		public final String type, title, description, imageURL, url;

		Summary(String url, JSONObject attributes) {
			type = JSONUtils.getStringWithNull(attributes, "type");
			title = JSONUtils.getStringWithNull(attributes, "title");
			description = JSONUtils.getStringWithNull(attributes, "description");
			imageURL = JSONUtils.getStringWithNull(attributes, "image");
			this.url = url;
			// A summary counts as valid when it has a title or a description; an image alone is
			// not enough.
			valid = title != null || description != null;
		}

		Summary() {
			valid = false;
			type = title = description = imageURL = null;
			url = null;
		}
	}

	private HashMap<String, Summary> cache = new HashMap<>();
	private HashSet<String> inflight = new HashSet<>();

	public Summary linkSummary(CharSequence urlSequence, final Runnable callback) {
		final String url = urlSequence.toString();

		final String requestUri = "link-preview?url=" + URLParser.urlEncode(url);
		Summary summary = cache.get(requestUri);
		if (summary != null)
			return summary;

		// While a request is running, later callers get null and their callbacks are never run;
		// only the first caller is notified.
		if (inflight.contains(requestUri))
			return null;

		inflight.add(requestUri);
		Network.shared.requestData("GET", requestUri, true, new Network.Callback() {
			@Override
			public void success(int code, Object data) {
				JSONObject object = (JSONObject) data;
				Summary summary = new Summary(url, object);
				cache.put(requestUri, summary);
				callback.run();
			}

			@Override
			public void failure(NetworkError error) {
				// A failure caches the shared invalid summary, so that URL is not requested again.
				cache.put(requestUri, empty);
				callback.run();
			}
		});
		return null;
	}
}
