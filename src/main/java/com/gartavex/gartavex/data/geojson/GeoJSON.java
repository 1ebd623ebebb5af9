/*
 * Base type for every parsed GeoJSON object, holding its type string, an optional bounding box and
 * a numeric ID. Its static parse turns a JSON object into the matching subclass. parse reads the
 * type field and runs that subclass's constructor. Geometries are kept only when the constructor
 * filled their coordinates or geometries, while features and feature collections are always kept.
 */
package com.gartavex.gartavex.data.geojson;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoJSON {
    private String type;
    private GSBoundingBox bbox;
    private int uniqueID;

    /**
     * Shared counter that each constructor increments before storing it, so IDs start at 1 and
     * follow construction order.
     */
    static private int globalID = 0;


    protected GeoJSON(String type) {
        this.type = type;
        uniqueID = ++globalID;
    }

    protected GeoJSON(JSONObject data) {
        this.type = JSONUtils.getStringWithNull(data, "type");
        JSONArray array = data.optJSONArray("bbox");
        if (array != null) bbox = new GSBoundingBox(array);
        uniqueID = ++globalID;
    }


    public String getType() { return type; }

    public GSBoundingBox getBbox() { return bbox; }


    public int getUniqueID() { return uniqueID; }

    // might be redefined in subclasses
    public JSONObject getJSON() { return null; }

    /**
     * Returns null for null input, a missing type, an unknown type, or a geometry whose
     * constructor found its coordinates invalid. Type matching uses String.equals, so it is
     * case-sensitive.
     */
    static public GeoJSON parse(JSONObject data) {
        if (data == null) return null;

        String type = JSONUtils.getStringWithNull(data, "type");
        if (type == null) return null;

        if (type.equals("Point")) {
            GSPoint geometry = new GSPoint(data);
            if (geometry.getCoordinates() != null) {
                return geometry;
            }
        } else if (type.equals("MultiPoint")) {
            GSMultiPoint geometry = new GSMultiPoint(data);
            if (geometry.getCoordinates() != null) {
                return geometry;
            }
        } else if (type.equals("LineString")) {
            GSLineString geometry = new GSLineString(data);
            if (geometry.getCoordinates() != null) {
                return geometry;
            }
        } else if (type.equals("MultiLineString")) {
            GSMultiLineString geometry = new GSMultiLineString(data);
            if (geometry.getCoordinates() != null) {
                return geometry;
            }
        } else if (type.equals("Polygon")) {
            GSPolygon geometry = new GSPolygon(data);
            if (geometry.getCoordinates() != null) {
                return geometry;
            }
        } else if (type.equals("MultiPolygon")) {
            GSMultiPolygon geometry = new GSMultiPolygon(data);
            if (geometry.getCoordinates() != null) {
                return geometry;
            }
        } else if (type.equals("GeometryCollection")) {
            GSGeometryCollection geometry = new GSGeometryCollection(data);
            if (geometry.getGeometries() != null) {
                return geometry;
            }
        } else if (type.equals("Feature")) {
            // Features and feature collections are returned without a validity check, so a feature
            // may carry a null geometry.
            return new GSFeature(data);
        } else if (type.equals("FeatureCollection")) {
            return new GSFeatureCollection(data);
        }
        return null;
    }
}
