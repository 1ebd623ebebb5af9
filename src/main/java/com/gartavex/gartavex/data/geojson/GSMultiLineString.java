/*
 * Parses a GeoJSON MultiLineString into one position array per line, with stricter checks than the
 * single-line parser.
 */
package com.gartavex.gartavex.data.geojson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/// Geo JSON GIS Multi Line String
public class GSMultiLineString extends GeoJSON {
    private GSPosition[][] coordinates;

    protected GSMultiLineString(JSONObject json) {
        super(json);
        JSONArray carray = json.optJSONArray("coordinates");
        if (carray == null) return;
        ArrayList<GSPosition[]> list = new ArrayList<>();
        int sz = carray.length();
        for (int i = 0; i < sz; i ++) {
            JSONArray line = carray.optJSONArray(i);
            // Any line or coordinate that is not an array returns at once with coordinates still
            // null, so one bad entry makes GeoJSON.parse reject the whole value.
            if (line == null) return;
            ArrayList<GSPosition> pos = new ArrayList<>();
            int lineLength = line.length();
            for (int j = 0; j < lineLength; j ++) {
                JSONArray coord = line.optJSONArray(j);
                if (coord == null) return;
                pos.add(new GSPosition(coord));
            }
            GSPosition[] array = pos.toArray(new GSPosition[pos.size()]);
            // Each line needs at least two positions, and an empty outer array also ends with
            // coordinates null.
            if (array.length < 2) return;
            list.add(array);
        }
        if (list.size() < 1) return;
        coordinates = list.toArray(new GSPosition[list.size()][]);
    }


    public GSPosition[][] getCoordinates() { return coordinates; }
}
