/*
 * Parses one announcement into the data a VideoPage shows: order, broadcast channel, tagline text
 * and color, call-to-action title, link and link type, and media files keyed by name. The
 * VideoPage.Data title and URL are served from the call-to-action fields, and getMedia returns the
 * map field itself rather than a copy.
 */
package com.gartavex.gartavex.data.announcements;

import com.gartavex.gartavex.components.homepage.impl.VideoPage;
import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Announcement implements VideoPage.Data {
	private int id;
	private int order;
	private String broadcastChannel;
	private String tagline;
	private int taglineColor;
	private String ctaTitle;
	private String ctaLink;
	private String ctaLinkType;
	private HashMap<String, GartavexMediaFile> media;

	public Announcement(JSONObject json) {
		id = json.optInt("id");
		order = json.optInt("order");
		// A missing channel becomes "" rather than null.
		broadcastChannel = json.optString("broadcast_channel", "");
		tagline = JSONUtils.getStringWithNull(json, "tagline", "");
		String colorStr = json.optString("tagline_color");
		if (colorStr == null) taglineColor = 0;
		else taglineColor = ColorUtils.parseColor(colorStr, 1.0);
		ctaTitle = JSONUtils.getStringWithNull(json, "cta_title");
		ctaLink = JSONUtils.getStringWithNull(json, "cta_link");
		ctaLinkType = JSONUtils.getStringWithNull(json, "cta_link_type");
		
		media = new HashMap<>();
		JSONObject mediaJSON = json.optJSONObject("media");
		if (mediaJSON != null) {
			// Each key of the media object becomes a map key, and values that are not JSON objects
			// are dropped. Example: {"hero": {...}, "note": "x"} yields only "hero".
			Iterator<String> iter = mediaJSON.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject mediaFileJSON = mediaJSON.optJSONObject(key);
				if (mediaFileJSON != null)
					media.put(key, new GartavexMediaFile(mediaFileJSON));
			}
		}
	}
	
	@Override
	public int getId() { return id; }
	public int getOrder() { return order; }
	public String getBroadcastChannel() { return broadcastChannel; }
	public String getTagline() { return tagline; }
	public int getTaglineColor() { return taglineColor; }
	public String getCtaTitle() { return  ctaTitle; }
	public String getCtaLink() { return ctaLink; }
	public String getCtaLinkType() { return ctaLinkType; }
	@Override
	public HashMap<String, GartavexMediaFile> getMedia() { return media; }

	/**
	 * The page title and URL reuse the call-to-action title and link, so a page shows whatever
	 * those two keys held.
	 */
	@Override
	public String getTitle() {
		return getCtaTitle();
	}

	@Override
	public String getUrl() {
		return getCtaLink();
	}
}
