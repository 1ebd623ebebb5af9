/*
 * Parses an area from JSON: integer id, name, type, and a geometry handed to GeoJSON.parse, which
 * receives null when "geometry" is absent.
 */
package com.gartavex.gartavex.data;

import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

public class Area {

    private int id;

    private String name;

    private String type;

    private GeoJSON geometry;


    public Area(JSONObject json) {
        // A null object is allowed and leaves id 0 and every reference field null.
        if (json == null) return;
        id = json.optInt("id");
        name = JSONUtils.getStringWithNull(json, "name");
        type = JSONUtils.getStringWithNull(json, "type");
        geometry = GeoJSON.parse(json.optJSONObject("geometry"));
    }

}
