/*
 * Holds a GeoJSON Polygon as an array of rings of positions, built either by parsing JSON or from
 * a single list of vertices, and writes it back to a new JSON object. Parsed rings keep their
 * closing position as given.
 */
package com.gartavex.gartavex.data.geojson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Geo JSON GIS Polygon
public class GSPolygon extends GeoJSON {
    private GSPosition[][] coordinates;

    protected GSPolygon(JSONObject json) {
        super(json);
        JSONArray array = json.optJSONArray("coordinates");
        if (array == null) return;
        ArrayList<GSPosition[]> list = new ArrayList<>();
        int sz = array.length();
        for (int i = 0; i < sz; i ++) {
            JSONArray ring = array.optJSONArray(i);
            // A ring or coordinate that is not an array returns with coordinates still null, so
            // GeoJSON.parse rejects the polygon.
            if (ring == null) return;
            ArrayList<GSPosition> pos = new ArrayList<>();
            int ringLength = ring.length();
            for (int j = 0; j < ringLength; j ++) {
                JSONArray coord = ring.optJSONArray(j);
                if (coord == null) return;
                pos.add(new GSPosition(coord));
            }
            // Each ring needs at least four positions, and the polygon needs at least one ring.
            if (pos.size() < 4) return;
            list.add(pos.toArray(new GSPosition[pos.size()]));
        }
        if (list.size() < 1) return;
        coordinates = list.toArray(new GSPosition[list.size()][]);
    }


    /**
     * Builds a one-ring polygon. srcList must hold at least one position, and it is copied so the
     * caller's list is not changed.
     */
    public GSPolygon(List<GSPosition> srcList) {
        super("Polygon");
        ArrayList<GSPosition> list = new ArrayList<>(srcList);
        int siz = list.size();
        GSPosition pos0 = list.get(0);
        GSPosition last = list.get(siz - 1);
        // Closes the ring by appending the first position when the last differs; for example A, B,
        // C becomes A, B, C, A.
        if (!last.equals(pos0)) list.add(list.get(0));

        GSPosition[] array = list.toArray(new GSPosition[list.size()]);
        coordinates = new GSPosition[1][];
        coordinates[0] = array;
    }


    public GSPosition[][] getCoordinates() { return coordinates; }

    @Override
    public JSONObject getJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", getType());

            JSONArray array = new JSONArray();
            // Each ring is written as an array of [longitude, latitude] arrays, keeping ring
            // order.
            for (GSPosition[] pset : coordinates) {
                JSONArray ring = new JSONArray();
                for (GSPosition pos : pset) {
                    ring.put(pos.getJSON());
                }
                array.put(ring);
            }
            json.put("coordinates", array);

            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
