package com.gartavex.gartavex.data.geojson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/// Geo JSON GIS Multi Polygon
public class GSMultiPolygon extends GeoJSON {
    private GSPosition[][][] coordinates;

    /**
     * Returns null for a polygon with a non-array entry or a ring under four positions. A polygon
     * with no rings also yields null.
     */
    static private GSPosition[][] parsePolygon(JSONArray array) {
        ArrayList<GSPosition[]> list = new ArrayList<>();
        int sz = array.length();
        for (int i = 0; i < sz; i ++) {
            JSONArray us = array.optJSONArray(i);
            if (us == null) return null;
            ArrayList<GSPosition> pos = new ArrayList<>();
            int los = us.length();
            for (int j = 0; j < los; j ++) {
                JSONArray crd = us.optJSONArray(j);
                if (crd == null) return null;
                pos.add(new GSPosition(crd));
            }
            int siz = pos.size();
            if (siz < 4) return null;
            // drop the closing position when the ring is closed
            GSPosition pos0 = pos.get(0);
            GSPosition pos4 = pos.get(siz - 1);
            if (pos0.equals(pos4)) {
                pos.remove(siz - 1);
            }
            list.add(pos.toArray(new GSPosition[pos.size()]));
        }
        if (list.size() < 1) return null;
        return list.toArray(new GSPosition[list.size()][]);
    }

    /**
     * One invalid polygon aborts the parse and leaves coordinates null.
     */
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
            if (polygon == null) return;
            list.add(polygon);
        }
        if (list.size() < 1) return;
        coordinates = list.toArray(new GSPosition[list.size()][][]);
    }


    public GSPosition[][][] getCoordinates() { return coordinates; }
}
