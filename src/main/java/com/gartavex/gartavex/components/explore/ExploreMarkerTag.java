/*
 * Holds what a map marker carries: its type string, the GeoJSON feature and an icon resource. It
 * also keeps a snapshot of its layer's id, type, name, icon and favorite flag, taken at
 * construction. Views read it to bind cards, and getAnalytics flattens it into an analytics
 * property map.
 */
package com.gartavex.gartavex.components.explore;

import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.models.explore.ExploreLayer;
import com.gartavex.gartavex.utils.JSONUtils;
import com.segment.analytics.Properties;

import java.util.Iterator;

import org.json.JSONObject;

public class ExploreMarkerTag {
	
	private String tagType;
	private GSFeature tagData;
	private int iconID;
	private String layerID;
	private String layerType;
	private String layerName;
	private String layerIcon;
	private boolean canFavorite;
	
	/**
	 * The layer is read only here, so later changes to it do not reach this tag.
	 */
	public ExploreMarkerTag(String tagType, int iconID, ExploreLayer layer, GSFeature tagData) {
		this.tagType = tagType;
		this.tagData = tagData;
		this.iconID = iconID;
		layerID = layer.getId();
		layerType = layer.getType();
		layerName = layer.getName();
		layerIcon = layer.getIcon();
		canFavorite = layer.canFavorite();
	}
	
	public String getID()
	{
		return JSONUtils.getStringWithNull(tagData.getProperties(), "id", "");
	}
	
	/**
	 * Returns the first id found: the feature's own top-level "id", then "data_content_record_id",
	 * then "id" in the properties; null when none is present.
	 */
	public String getDCRID()
	{
		String dcrID = JSONUtils.getStringWithNull(tagData.getJSON(), "id");
		if (dcrID != null) return dcrID;
		
		JSONObject properties = tagData.getProperties();
		dcrID = JSONUtils.getStringWithNull(properties, "data_content_record_id");
		if (dcrID != null) return dcrID;
		dcrID = JSONUtils.getStringWithNull(properties, "id");
		return dcrID;
	}
	
	public String getTagType() {
		return tagType;
	}
	
	public GSFeature getTagData() {
		return tagData;
	}
	
	public int getIconID() {
		return iconID;
	}
	
	public boolean canFavorite() {
		return canFavorite;
	}
	
	public String getLayerID() {
		return layerID;
	}
	
	public String getLayerType() {
		return layerType;
	}
	
	public Properties getAnalytics() {
		Properties props = new Properties();
		
		// Layer fields are added only when present, and a location only for point geometry,
		// formatted as latitude, comma, longitude.
		props.put("marker_type", tagType);
		if (layerID != null) {
			props.put("marker_id", layerID);
		}
		if (layerName != null) {
			props.put("marker_name", layerName);
		}
		if (layerIcon != null) {
			props.put("marker_icon", layerIcon);
		}
		
		GeoJSON geo = tagData.getGeometry();
		if (geo instanceof GSPoint) {
			GSPosition position = ((GSPoint)geo).getCoordinates();
			props.put("marker_location", position.getLatitude() + "," + position.getLongitude());
		}
		
		// copy string and number properties, prefixed with the tag type
		JSONObject json = tagData.getProperties();
		Iterator<String> keyIterator = json.keys();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			Object value = json.opt(key);
			
			// For tag type "area_tour", a property "name" becomes "area_tour_name"; booleans, JSON
			// nulls, arrays and nested objects are skipped.
			if (value instanceof String) {
				props.put(tagType + "_" + key, value);
			}
			else if (value instanceof Number) {
				props.put(tagType + "_" + key, value);
			}
		}
		
		return props;
	}
}
