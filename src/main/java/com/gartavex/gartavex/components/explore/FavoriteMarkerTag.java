/*
 * Ties a feature shown as a map marker to its icon choice and search result. It also gives each
 * instance a sequence number from a static counter. The record id comes from the feature's
 * properties, and the Segment analytics properties are built from the feature, its geometry and
 * the map result.
 */
package com.gartavex.gartavex.components.explore;

import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.data.searchresult.CustomMapResult;
import com.gartavex.gartavex.utils.JSONUtils;
import com.segment.analytics.Properties;

import java.util.Iterator;

import org.json.JSONObject;

public class FavoriteMarkerTag {
	/**
	 * Holds one of two icon kinds: an area-tour icon given by index and color, with resourceID 0,
	 * or a resource icon, with index and color 0; areaTour records which constructor was used.
	 */
	public static class IconID {
		public final int resourceID;
		public final int iconIndex;
		public final int iconColor;
		public final boolean areaTour;

		public IconID(int iconIndex, int iconColor) {
			areaTour = true;
			resourceID = 0;
			this.iconColor = iconColor;
			this.iconIndex = iconIndex;
		}

		public IconID(int resourceID) {
			areaTour = false;
			this.resourceID = resourceID;
			this.iconIndex = 0;
			this.iconColor = 0;
		}
	}

	private GSFeature tagData;
	private IconID iconID;
	private int markerTagID;

	private String iconLabel;
	private CustomMapResult mapResult;

	/**
	 * The counter is shared by all tags and pre-incremented, so the first tag gets 1 and the
	 * second gets 2.
	 */
	private static int markerTagCount = 0;

	public FavoriteMarkerTag(IconID iconID, CustomMapResult mapResult, GSFeature tagData) {
		this.mapResult = mapResult;
		this.tagData = tagData;
		this.iconID = iconID;

		this.markerTagID = ++markerTagCount;
	}

	public GSFeature getTagData() {
		return tagData;
	}

	public int getMarkerTagID() {
		return markerTagID;
	}

	/**
	 * Reads "data_content_record_id" first and falls back to "id", returning 0 if neither is
	 * present; a non-numeric string makes parseInt throw NumberFormatException.
	 */
	public int getTagID() {
		JSONObject properties = tagData.getProperties();
		String idStr = JSONUtils.getStringWithNull(properties, "data_content_record_id");
		if (idStr != null) {
			return Integer.parseInt(idStr);
		}
		idStr = JSONUtils.getStringWithNull(properties, "id");
		if (idStr != null) {
			return Integer.parseInt(idStr);
		}
		return 0;
	}

	public IconID getIconID() {
		return iconID;
	}

	public Properties getAnalytics() {
		String type = mapResult.getRawJson().optString("type");
		Properties properties = new Properties();
		properties.put("marker_type", type);
		properties.put("marker_id", getTagID());
		properties.put("marker_name", mapResult.getName());
		properties.put("marker_icon", mapResult.getIcon());

		GeoJSON geom = tagData.getGeometry();
		// A location is added only for point geometry, written as "latitude,longitude".
		if (geom instanceof GSPoint) {
			GSPosition pos = ((GSPoint) geom).getCoordinates();
			properties.put("marker_location", pos.getLatitude() + "," + pos.getLongitude());
		}

		JSONObject detailJson = tagData.getProperties();
		// Each string or number property is copied with the marker type as a prefix, so type "poi"
		// and key "name" give "poi_name"; booleans, objects and arrays are skipped.
		for (Iterator<String> iter = detailJson.keys(); iter .hasNext();) {
			String key = iter.next();
			Object object = detailJson.opt(key);

			if (object instanceof String) {
				properties.put(type + "_" + key, object);
			} else if (object instanceof Number) {
				properties.put(type + "_" + key, object);
			}
		}

		return properties;
	}
}
