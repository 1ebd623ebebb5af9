/*
 * Contract for the explore map's model. Observers register a callback and receive loading progress
 * as counts and as EventID notifications with an optional parameter. The model loads a work
 * order's map, categories and layers. It also exposes the origin, destination, permanent address
 * and map center, and handles favorites, filters and data-content updates for individual layers by
 * source or layer ID.
 */
package com.gartavex.gartavex.models.explore;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.maps.model.LatLngBounds;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.map.POICategory;
import com.gartavex.gartavex.data.temphousing.HousingFilterSettings;

import java.util.List;

import org.json.JSONObject;

public interface ExploreMapModel {
    /**
     * Lifecycle and loading notifications passed to handleExploreEvent. Initialization, loading
     * and category toggling each have their own event, as do errors.
     */
    enum EventID {
        MAPINITIALIZED,
        MAPDATALOADED,
        MAPLAYERLOADED,
        MAPLOADINGDONE,
        MAPLOADINGERROR,
        MAPLAYERRELOADED,
        MAPCATEGORYTOGGLED,
        MAPWORKORDERRELOADED,
        MAPINITERROR,
    };

    interface ExploreCallback {
        /**
         * loadedCount and totalCount are the two counts passed on by showLoadedCount.
         */
        void handleExploreCount(ExploreMapModel model, int loadedCount, int totalCount);
        /**
         * The param carries event-specific data and may be null for events that need none.
         */
        void handleExploreEvent(ExploreMapModel model, EventID eventID, Object param);
    }

    static final String NOTIFICATION_MAPUPDATED = "NOTIFICATION_MAPUPDATED";


    GSPosition getDestinationPoint();
    GSPosition getOriginPoint();
    GSPosition getMapCenter();
    String getDestinationTitle();
    GSPosition getPermanentAddressLocation();
    String getPermanentAddressTitle();

    boolean hasLoadedCategory();
    boolean areLayersLoaded();
    boolean mapInitializationError();

    String getClientDestination();
    String getPublicLink();

    void clearCategory();
    void addObserver(LifecycleOwner owner, ExploreCallback callback);
    void loadCategory(POICategory category);
    void load();
    void reloadWorkOrder();
    void showLoadedCount();

    void updateDataContentLayer(String layerID, JSONObject newFields, JSONObject newGeometry);
    void updateHousingFilter(String sourceID, HousingFilterSettings housingFilterSettings);
    String updateCommuteFilter(String sourceID, JSONObject settings);

    void setFavorite(String sourceID, GSFeature feature, boolean newState);
    /**
     * Boolean-returning variant addressed by marker ID rather than by feature.
     */
    boolean setFavorite(String sourceID, int markerID, boolean newState);
    int getFavoriteState(String sourceID, int markerID);
    int getWorkOrderID();

    /**
     * The visible map bounds are passed so layers can be loaded for the current viewport.
     */
    void loadLayers(LatLngBounds mapBounds);

    ExploreMapLayer getLayerByID(String id);
    List<ExploreMapLayer> getAllMapLayers();
    /**
     * Returns the ExploreLayer view, which can mix category and map layers, unlike
     * getAllMapLayers.
     */
    List<ExploreLayer> getVisibleLayers();
}
