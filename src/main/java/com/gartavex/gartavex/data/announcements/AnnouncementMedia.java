/*
 * Reads one media entry whose descriptive fields sit under a nested "asset" object. When that
 * object is missing, status, format and url become empty strings and title and caption become
 * null.
 */
package com.gartavex.gartavex.data.announcements;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class AnnouncementMedia {
	private int id;
	private int order;
	private String type;
	private String status;
	private String format;
	private String title;
	private String caption;
	private String url;

	public AnnouncementMedia(JSONObject json) {
		id = json.optInt("id");
		order = json.optInt("order");
		// Read from the top level rather than the asset, so it is set, defaulting to "photo",
		// whether or not an asset exists.
		type = JSONUtils.getStringWithNull(json, "type", "photo");
		JSONObject assetJSON = json.optJSONObject("asset");
		if (assetJSON != null) {
			status = JSONUtils.getStringWithNull(assetJSON, "status", "");
			format = JSONUtils.getStringWithNull(assetJSON, "format", "");
			title = JSONUtils.getStringWithNull(assetJSON, "title");
			caption = JSONUtils.getStringWithNull(assetJSON, "caption");
			url = JSONUtils.getStringWithNull(assetJSON, "url", "");
		} else {
			status = "";
			format = "";
			title = null;
			caption = null;
			url = "";
		}
	}

	public int getId() { return id; }
	public int getOrder() { return order; }
	public String getType() { return type; }
	public String getStatus() { return status; }
	public String getFormat() { return format; }
	public String getTitle() { return title; }
	public String getCaption() { return caption; }
	public String getUrl() { return url; }
}
