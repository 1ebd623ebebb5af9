/*
 * Parses a map document whose fields sit under a top-level "data" object: text fields, an optional
 * center, creation and update times, and a list of layers. Each layer entry becomes a MapLayer,
 * and layers whose shouldSkip is true are dropped, so the kept array holds only the types that
 * pass that check. If "data" is missing, every field stays null, layers included.
 */
package com.gartavex.gartavex.data.map;

import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapData {
    private String id;
    private String title;
    private String note;
    private String destination;
    private String destinationTitle;
    private GSPosition center;
    /**
     * Not null once "data" was present, though it may be empty.
     */
    private MapLayer[] layers;

    private String provider;
    private String style;
    private Date createdAt;
    private Date updatedAt;

    public MapData(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            return;
        }

        this.id    = JSONUtils.getStringWithNull(data, "id");
        this.title = JSONUtils.getStringWithNull(data, "title");
        this.note  = JSONUtils.getStringWithNull(data, "note");
        this.destination      = JSONUtils.getStringWithNull(data, "destination");
        this.destinationTitle = JSONUtils.getStringWithNull(data, "destination_title");
        this.provider = JSONUtils.getStringWithNull(data, "provider");
        this.style = JSONUtils.getStringWithNull(data, "style");

        JSONObject jsonCenter = data.optJSONObject("center");
        if (jsonCenter != null) {
            // optDouble gives NaN for a missing key, so a center without "latitude" gets NaN as
            // its latitude instead of failing.
            double lat = jsonCenter.optDouble("latitude");
            double lon = jsonCenter.optDouble("longitude");
            this.center = new GSPosition(lat, lon);
        }

        this.id     = JSONUtils.getStringWithNull(data, "id");
        this.createdAt = DateTimeUtils.parseISODateTime(data.optString("created_at"));
        this.updatedAt = DateTimeUtils.parseISODateTime(data.optString("updated_at"));

        List<MapLayer> listLayers = new ArrayList<>();
        JSONArray jsonLayers = data.optJSONArray("layers");
        if (jsonLayers != null) {
            int length = jsonLayers.length();
            for (int i = 0; i < length; i++) {
                // Entries that are not JSON objects are passed over. For example
                // [{"type":"schools"}, {"type":"custom"}, 7] keeps only the "custom" layer: 7 is
                // not an object and "schools" is skipped.
                JSONObject layerJSON = jsonLayers.optJSONObject(i);
                if (layerJSON != null) {
                    MapLayer layer = new MapLayer(layerJSON);
                    if (!layer.shouldSkip()) {
                        listLayers.add(layer);
                    }
                }
            }
        }
        // Copies the kept layers into an array sized to exactly their count.
        this.layers = listLayers.toArray(new MapLayer[listLayers.size()]);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public String getDestination() {
        return destination;
    }

    public String getDestinationTitle() {
        return destinationTitle;
    }

    public GSPosition getCenter() {
        return center;
    }

    public String getProvider() {
        return provider;
    }

    public String getStyle() {
        return style;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public MapLayer[] getLayers() {
        return layers;
    }
}
