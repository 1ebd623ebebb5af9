package com.gartavex.gartavex.data.geojson;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for all GeoJSON objects. Each instance gets an ID from a static counter that is not
 * synchronized, so IDs are unique only when instances are created on one thread.
 */
public class GeoJSON {
    private String type;
    private GSBoundingBox bbox;
    private int uniqueID;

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
     * Returns null for a null object, a missing or unknown type, or a geometry whose coordinates
     * fail the subclass checks. Features and feature collections are always returned, even when
     * empty.
     */
    static public GeoJSON parse(JSONObject data) {
        if (data == null) return null;

        String type = JSONUtils.getStringWithNull(data, "type");
        if (type == null) return null;

        if (type.equals("Point")) {
            GSPoint pt = new GSPoint(data);
            if (pt.getCoordinates() != null) {
                return pt;
            }
        } else if (type.equals("MultiPoint")) {
            GSMultiPoint pt = new GSMultiPoint(data);
            if (pt.getCoordinates() != null) {
                return pt;
            }
        } else if (type.equals("LineString")) {
            GSLineString pt = new GSLineString(data);
            if (pt.getCoordinates() != null) {
                return pt;
            }
        } else if (type.equals("MultiLineString")) {
            GSMultiLineString pt = new GSMultiLineString(data);
            if (pt.getCoordinates() != null) {
                return pt;
            }
        } else if (type.equals("Polygon")) {
            GSPolygon pt = new GSPolygon(data);
            if (pt.getCoordinates() != null) {
                return pt;
            }
        } else if (type.equals("MultiPolygon")) {
            GSMultiPolygon pt = new GSMultiPolygon(data);
            if (pt.getCoordinates() != null) {
                return pt;
            }
        } else if (type.equals("GeometryCollection")) {
            GSGeometryCollection pt = new GSGeometryCollection(data);
            if (pt.getGeometries() != null) {
                return pt;
            }
        } else if (type.equals("Feature")) {
            return new GSFeature(data);
        } else if (type.equals("FeatureCollection")) {
            return new GSFeatureCollection(data);
        }
        return null;
    }
}
