/*
 * Holds an address read once from JSON: its id, full text, type, and a point parsed from the
 * "location" object.
 */
package com.gartavex.gartavex.data.address;

import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class Address {
    public final int id;
    public final String fullAddress;
    public final GSPoint point;
    public final String type;

    public Address(JSONObject json) {
        this.id = json.optInt("id");
        this.fullAddress = JSONUtils.getStringWithNull(json, "full_address");
        // If GeoJSON.parse returns anything other than a GSPoint, this cast throws
        // ClassCastException.
        this.point = (GSPoint)GeoJSON.parse(json.optJSONObject("location"));
        this.type = JSONUtils.getStringWithNull(json, "type");
    }
}
