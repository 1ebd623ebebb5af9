/*
 * Parses a GeoJSON MultiPolygon into polygons, each an array of rings of positions. Any malformed
 * polygon leaves the whole coordinates array null, and GeoJSON.parse then rejects the value.
 */
package com.gartavex.gartavex.data.geojson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/// Geo JSON GIS Multi Polygon
public class GSMultiPolygon extends GeoJSON {
    private GSPosition[][][] coordinates;

    /**
     * Returns the rings of one polygon, or null when any ring or coordinate is not an array, any
     * ring has fewer than four positions, or the polygon has no rings.
     */
    static private GSPosition[][] parsePolygon(JSONArray array) {
        ArrayList<GSPosition[]> list = new ArrayList<>();
        int sz = array.length();
        for (int i = 0; i < sz; i ++) {
            JSONArray ring = array.optJSONArray(i);
            if (ring == null) return null;
            ArrayList<GSPosition> pos = new ArrayList<>();
            int ringLength = ring.length();
            for (int j = 0; j < ringLength; j ++) {
                JSONArray coord = ring.optJSONArray(j);
                if (coord == null) return null;
                pos.add(new GSPosition(coord));
            }
            int siz = pos.size();
            if (siz < 4) return null;
            // drop the closing position when the ring is closed
            GSPosition pos0 = pos.get(0);
            GSPosition last = pos.get(siz - 1);
            // Example: a ring of five positions whose first and last are equal is stored with
            // four. Unlike the GSPolygon parser, closed rings here do not repeat the first
            // position.
            if (pos0.equals(last)) {
                pos.remove(siz - 1);
            }
            list.add(pos.toArray(new GSPosition[pos.size()]));
        }
        if (list.size() < 1) return null;
        return list.toArray(new GSPosition[list.size()][]);
    }

    protected GSMultiPolygon(JSONObject json) {
        super(json);
        JSONArray array = json.optJSONArray("coordinates");
        if (array == null) return;
        ArrayList<GSPosition[][]> list = new ArrayList<>();
        int sz = array.length();
        for (int i = 0; i < sz; i ++) {
            JSONArray us = array.optJSONArray(i);
            if (us == null) return;
            GSPosition[][] polygon = parsePolygon(us);
            // A single invalid polygon ends the constructor with coordinates null.
            if (polygon == null) return;
            list.add(polygon);
        }
        if (list.size() < 1) return;
        coordinates = list.toArray(new GSPosition[list.size()][][]);
    }


    public GSPosition[][][] getCoordinates() { return coordinates; }
}
