/*
 * Common read-only view of a layer on the explore map, implemented by category layers and map
 * layers.
 */
package com.gartavex.gartavex.models.explore;

import com.gartavex.gartavex.data.geojson.GSFeature;

import java.util.List;

import org.json.JSONObject;

public interface ExploreLayer {
    String getType();
    String getIcon();
    String getId();
    String getName();
    List<GSFeature> getContents();
    JSONObject getProperties();

    boolean canFavorite();
}
