/*
 * Holds a map layer URI and rewrites its query string for two filters: a polygon outline and
 * per-field values. Each update first deletes the query pairs under its own prefix, then appends
 * fresh ones, so repeated updates replace the old pairs instead of adding to them, and neither
 * update touches the other's pairs. Edits go straight into the list returned by getQuery.
 */
package com.gartavex.gartavex.utils;

import android.util.Pair;

import com.gartavex.gartavex.components.fields.FieldComponent;
import com.gartavex.gartavex.data.geojson.GSPolygon;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;

import java.util.Iterator;
import java.util.List;

public class MapLayerURI {

    private URIComponents url;

    public MapLayerURI(String layerURI) {
        url = new URIComponents(layerURI);
    }

    @Override
    public String toString() {
        return url.toString();
    }

    public void updatePolygon(GeoJSON polygon) {
        // Only a GSPolygon changes the query; any other GeoJSON value leaves it as it is. Only the
        // first ring of coordinates is used, and it must hold at least one position because
        // coords[0] is read unconditionally.
        if(polygon instanceof GSPolygon) {
            GSPolygon poly = (GSPolygon)polygon;

            GSPosition[] coords = poly.getCoordinates()[0];

            List<Pair<String,String>> pairs = url.getQuery();

            // remove any existing polygon attributes
            Iterator<Pair<String,String>> iterator = pairs.iterator();
            while(iterator.hasNext()) {
                Pair<String,String> pair = iterator.next();
                if(pair.first.startsWith("filter[polygon][")) {
                    iterator.remove();
                }
            }

            // create the new coordinate set
            for(int i = 0; i < coords.length; i++) {
                GSPosition position = coords[i];
                String lng = Double.toString(position.getLongitude());
                String lat = Double.toString(position.getLatitude());
                String identifier = "filter[polygon][" + i + "]";
                // Values are written longitude first: position 0 at lat 40.5, lng -73.9 becomes
                // filter[polygon][0]=-73.9,40.5.
                pairs.add(new Pair<>(identifier, lng + "," + lat));
            }

            // add the first coordinate a second time at the end to close the ring
            String lng = Double.toString(coords[0].getLongitude());
            String lat = Double.toString(coords[0].getLatitude());
            // For a 3-point ring the keys run from filter[polygon][0] to [2], plus [3], which
            // repeats [0].
            String identifier = "filter[polygon][" + coords.length + "]";
            pairs.add(new Pair<>(identifier, lng + "," + lat));
        }
    }

    public void updateAttributes(List<FieldComponent> components) {
        List<Pair<String,String>> pairs = url.getQuery();

        // remove any existing field attributes
        Iterator<Pair<String,String>> iterator = pairs.iterator();
        while(iterator.hasNext()) {
            Pair<String,String> pair = iterator.next();
            if(pair.first.startsWith("filter[fields][")) {
                iterator.remove();
            }
        }

        // get the component values and add them to the querystring
        for(FieldComponent component : components) {
            String value = component.getValue();
            // A component with a null value adds no pair, so its earlier filter, already removed
            // above, is gone. Field id 12 with value "red" gives filter[fields][12]=red.
            if(value != null) {
                String identifier = "filter[fields][" + component.getField().getId() + "]";
                pairs.add(new Pair<>(identifier, value.toString()));
            }
        }
    }
}
