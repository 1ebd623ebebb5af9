/*
 * Holds the features for one map layer and reconciles freshly loaded GeoJSON with features cached
 * from the layer's own data. Layers are of two kinds. For an ordinary layer, the loaded features
 * simply replace the contents. For a data-content layer, features are indexed by
 * data_content_record_id. A later load merges the like and recommend flags from that index and
 * adds back liked or recommended cached features inside the map bounds. Two flags decide whether
 * the layer should be fetched.
 */
package com.gartavex.gartavex.models.explore;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.gartavex.gartavex.data.geojson.GSBoundary;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSFeatureCollection;
import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.data.map.MapLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreMapLayer implements ExploreLayer {
    private List<GSFeature> contents;
    private JSONObject properties;
    /**
     * Fixed at construction: true when the layer has a URL and is either data-content or had no
     * GeoJSON to show.
     */
    private boolean loadLayerFlag;

    // data_content_record_id = GSFeature
    private HashMap<Integer, GSFeature> dcAnnotations = new HashMap<>();

    // features w/o data_content_record_id
    private List<GSFeature> dcMissingList = new ArrayList<>();

    /**
     * Reset to true by updateMapLayer, and cleared by callers through setLayerNeedsLoading, so a
     * layer loads once per update.
     */
    private boolean layerNeedsLoading;

    public final MapLayer layer;
    /**
     * Starts selected only for polygon layers.
     */
    public boolean isSelected;

    ExploreMapLayer(MapLayer mapLayer) {
        this.layer = mapLayer;
        this.isSelected = mapLayer.isPolygon();

        this.contents = new ArrayList<>();
        this.properties = new JSONObject();
        // For a data-content layer this always returns false, so such a layer with a URL is always
        // marked loadable.
        boolean contentsLoaded = updateLayerContents(mapLayer, mapLayer.isDataContent());
        this.loadLayerFlag = (mapLayer.isDataContent() || !contentsLoaded) && (mapLayer.getUrl() != null);

        this.layerNeedsLoading = true;
    }

    /**
     * Returns true only when an ordinary layer has GeoJSON. Its features are appended to contents,
     * and its properties replace the current ones when present. A data-content layer instead
     * rebuilds the ID index and the list of unindexed features and returns false. Null GeoJSON
     * changes nothing and returns false.
     */
    private boolean updateLayerContents(MapLayer mapLayer, boolean isDataContent) {
        GeoJSON geoJson = mapLayer.getGeoJson();
        if (geoJson != null) {
            if (!isDataContent) {
                if (geoJson instanceof GSFeatureCollection) {
                    GSFeatureCollection fcol = (GSFeatureCollection) geoJson;
                    List<GSFeature> features = fcol.getFeatures();
                    JSONObject props = fcol.getProperties();
                    this.contents.addAll(features);
                    if (props != null) {
                        this.properties = props;
                    }
                }

                return true;
            }

            // Fresh collections each call, so the index reflects only the latest map layer and
            // stale records are dropped.
            this.dcAnnotations = new HashMap<>();
            this.dcMissingList = new ArrayList<>();

            if (geoJson instanceof GSFeatureCollection) {
                GSFeatureCollection col = (GSFeatureCollection) geoJson;
                List<GSFeature> features = col.getFeatures();
                for (GSFeature feat : features) {
                    JSONObject props = feat.getProperties();
                    // optInt yields 0 for an absent or non-numeric value, so 0 is treated as "no
                    // record id".
                    int dcID = props.optInt("data_content_record_id");
                    if (dcID != 0) {
                        dcAnnotations.put(dcID, feat);
                    } else {
                        dcMissingList.add(feat);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Re-reads content using this layer's own data-content flag, not the incoming layer's. It then
     * copies the filters and URL onto the stored MapLayer so the next fetch uses them.
     */
    void updateMapLayer(MapLayer layer) {
        setLayerNeedsLoading(true);

        // Pull in all applicable layer content
        updateLayerContents(layer, this.layer.isDataContent());

        // Update url/filters
        this.layer.setFilters(layer.getFilters());
        this.layer.setUrl(layer.getUrl());
    }

    /**
     * Returns the live list, so callers see later merges and clears.
     */
    public synchronized List<GSFeature> getContents() { return this.contents; }
    public synchronized JSONObject getProperties() { return this.properties; }

    /**
     * Unions each feature's boundary into an initially empty box. With no contents, the empty
     * GSBoundary is returned.
     */
    public synchronized GSBoundary boundingBox() {
        GSBoundary box = new GSBoundary();
        for (GSFeature feature : contents) {
            box.union(GSBoundary.boundary(feature));
        }

        return box;
    }

    /**
     * Both flags must hold: the layer must be loadable at all and not yet loaded since the last
     * update.
     */
    boolean shouldLoadLayer() { return this.loadLayerFlag && this.layerNeedsLoading; }
    void setLayerNeedsLoading(boolean needsLoading) { this.layerNeedsLoading = needsLoading; }

    // JSON retrieved from the map model, which we need to reconcile with our existing data
    synchronized void setContents(GeoJSON geo, LatLngBounds boundaries) {
        // Run through features and find IDs that match those in the data content loaded  by the client
        // if there's a match, then merge to: is_liked, is_recommended
        if (geo instanceof GSFeatureCollection) {
            // Non-collection GeoJSON, including null, falls to the else branch and empties the
            // contents.
            GSFeatureCollection featureCollection = (GSFeatureCollection) geo;
            if (layer.isDataContent()) {
                this.mergeDataContent(featureCollection.getFeatures(), boundaries);
            } else {
                // An ordinary layer takes the new list wholesale, replacing the list object that
                // getContents returned before.
                this.contents = featureCollection.getFeatures();
            }

            JSONObject props = featureCollection.getProperties();
            if (props != null) {
                this.properties = props;
            }
        } else {
            contents.clear();
        }
    }

    /**
     * Rebuilds contents from newList, matching each feature's top-level "id" against the cache.
     * For example, with cached ids 5 and 9 and new features 5 and 7, the result holds 5 (with
     * cached is_liked and is_recommended copied in) and 7. Then cached 9 and any unindexed
     * features are added only if they fall inside the bounds and are liked or recommended.
     */
    private void mergeDataContent(List<GSFeature> newList, LatLngBounds boundaries) {
        // A copy, so removing matched IDs leaves the cache index itself untouched.
        HashSet<Integer> IDSet = new HashSet<>(dcAnnotations.keySet());
        contents.clear();
        for (GSFeature feature : newList) {
            // Matching uses the feature's top-level "id", while the index was keyed by the
            // properties field data_content_record_id.
            int recordID = feature.getJSON().optInt("id");
            GSFeature cached = dcAnnotations.get(recordID);

            // If the feature is also in the cache, then remove it so we don't duplicate
            if (cached != null) {
                IDSet.remove(recordID);

                // If the feature is in the user's local cache of data content, then
                // we keep the liked/recommended properties
                JSONObject cachedProps = cached.getProperties();
                JSONObject jsProps = feature.getProperties();
                boolean isLiked = cachedProps.optBoolean("is_liked");
                boolean isRecommended = cachedProps.optBoolean("is_recommended");

                // A failed write is swallowed so the feature is still added to contents.
                try {
                    jsProps.put("is_liked", isLiked);
                    jsProps.put("is_recommended", isRecommended);
                } catch (JSONException ignored) {
                }
            }

            contents.add(feature);
        }

        // Iterate over the annotations that the user has selected as favorites
        // that are missing from the original dataset
        List<GSFeature> featuresToAdd = new ArrayList<>(dcMissingList);
        for (Integer recordID : IDSet) {
            GSFeature feat = dcAnnotations.get(recordID);
            featuresToAdd.add(feat);
        }

        for (GSFeature feat : featuresToAdd) {
            // Check that the annotation is within our current map boundaries
            // to minimize cruft
            if (boundaries != null) {
                // The bounds check reads the geometry as a point, so features reaching this step
                // are expected to be GSPoint.
                GSPoint detailPt = (GSPoint) feat.getGeometry();
                GSPosition detailPos = detailPt.getCoordinates();
                if (!(boundaries.contains(new LatLng(detailPos.getLatitude(), detailPos.getLongitude())))) {
                    continue;
                }
            }

            // Filter out data-content that the user didn't finalize (like/recommend) to add
            // to their location
            JSONObject jsProps = feat.getProperties();
            boolean isLiked = jsProps.optBoolean("is_liked");
            boolean isRecommended = jsProps.optBoolean("is_recommended");

            if (isLiked || isRecommended) {
                contents.add(feat);
            }
        }
    }

    /**
     * Lookup, insert and remove act only on the record-id index. They change contents only after
     * the next mergeDataContent.
     */
    GSFeature getDCAnnotationByID(int id) {
        return this.dcAnnotations.get(id);
    }

    void addDCAnnotationWithID(int id, GSFeature feature) {
        this.dcAnnotations.put(id, feature);
    }

    void deleteDCAnnotationByID(int id) {
        this.dcAnnotations.remove(id);
    }

    @Override
    public String getType() {
        return this.layer.getType();
    }

    @Override
    public String getIcon() {
        return this.layer.getIcon();
    }

    @Override
    public String getId() {
        return this.layer.getId();
    }

    @Override
    public String getName() {
        return this.layer.getName();
    }

    @Override
    public boolean canFavorite() {
        return this.layer.isLikeable();
    }
}
