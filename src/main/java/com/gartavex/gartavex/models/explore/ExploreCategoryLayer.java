/*
 * Wraps one POI category as an explore layer. It holds the category's icon and color and the
 * feature collection that setContents later supplies. Until setContents is called, getContents and
 * getProperties return null. The layer has a fixed type and id, no icon or name, and cannot be
 * favorited.
 */
package com.gartavex.gartavex.models.explore;

import com.google.android.gms.maps.model.LatLngBounds;
import com.gartavex.gartavex.data.FontAwesomeIcon;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSFeatureCollection;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.data.map.POICategory;
import com.gartavex.gartavex.utils.ColorUtils;

import java.util.List;

import org.json.JSONObject;

public class ExploreCategoryLayer implements ExploreLayer {
    /**
     * The category that supplies the icon and icon color shown for this layer.
     */
    public final POICategory poiCategory;
    /**
     * Null until setContents runs, which is why both content getters check for null.
     */
    private GSFeatureCollection geoJSON;
    private LatLngBounds boundaries;

    public ExploreCategoryLayer(POICategory category) {
        this.poiCategory = category;
    }

    public void setContents(GeoJSON geo, LatLngBounds bounds) {
        // The cast assumes callers pass a feature collection, since getContents and getProperties
        // read it as one.
        this.geoJSON = (GSFeatureCollection)geo;
        this.boundaries = bounds;
    }

    public FontAwesomeIcon getFontAwesomeIcon() { return this.poiCategory.icon; }
    public int getFontAwesomeIconColor() {
        // Masking with 0xFFFFFF drops the alpha byte and keeps only RGB, so 0xFF336699 becomes
        // 0x336699 before it goes to ColorUtils.lightColorIfNeeded, whose result is returned.
        int iconColor = poiCategory.iconColor & 0xFFFFFF;

        return ColorUtils.lightColorIfNeeded(iconColor);
    }

    // ExploreLayer Implementation
    public String getType() { return "category-layer"; }
    public String getIcon() { return null; }
    /**
     * Uses the same constant as getType, so every category layer reports the same id.
     */
    public String getId() { return "category-layer"; }
    public String getName() { return null; }
    public List<GSFeature> getContents() {
        if (geoJSON == null) {
            return null;
        }

        return geoJSON.getFeatures();
    }
    public JSONObject getProperties() {
        if (geoJSON == null) {
            return null;
        }

        return geoJSON.getProperties();
    }

    public boolean canFavorite() { return false; }
}
