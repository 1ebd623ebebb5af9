/*
 * Keeps the explore-map state for one work order, namely its detail, its map layers with their
 * selection, an optional POI category layer and the last viewport, and reports changes to
 * callbacks registered per lifecycle owner. Reload work is serialized through a Queue of Event
 * values, each routed to an internal method that receives a completion runnable and runs it once
 * its network work has ended. A full load fetches the map description and rebuilds the layer list
 * while keeping selections. It then fetches the layers that need data one request at a time, then
 * the category, and finally posts visible-item counts and a loading-done event. All callbacks are
 * posted to a Handler on the thread that built the instance, and filter and favorite edits go to
 * the server, where successful responses queue reloads or update features in place.
 */
package com.gartavex.gartavex.models.explore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.gartavex.gartavex.data.address.Address;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.data.map.MapData;
import com.gartavex.gartavex.data.map.MapLayer;
import com.gartavex.gartavex.data.map.POICategory;
import com.gartavex.gartavex.data.temphousing.HousingFilterSettings;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.SingleEventQueue;
import com.gartavex.gartavex.utils.URIComponents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
public class ExploreMapModelInstance implements ExploreMapModel {
    // Constants
    private enum Event {
        /**
         * The declaration order of these constants is a priority. Queue keeps only the pending
         * event with the lowest ordinal, so a queued full map reload outranks a layer reload. That
         * outranks a category reload, a work order refresh and a count, in that order.
         */
        EVENT_RELOADMAP,
        EVENT_RELOADLAYER,
        EVENT_RELOADCATEGORY,
        EVENT_RELOADWORKORDER,
        EVENT_SHOWCOUNT,
    }

    // Member Variables
    private Queue eventQueue;
    // Zero means no work order is known yet, and MAPINITIALIZED is posted only when a nonzero ID
    // is set, either here or in setWorkOrderID. The favorite endpoints build their paths from this
    // value, while the filter endpoints use the ID inside workOrderDetail.
    private int workOrderID;

    // Holds one callback per lifecycle owner. Entries are added in addObserver and removed when
    // the owner is destroyed, and every dispatch reads them while holding this instance's lock.
    private HashMap<LifecycleOwner, ExploreCallback> events;
    // Bound to the looper of the thread that runs the constructor, so all event and count
    // callbacks arrive on that thread.
    private Handler handler;

    // Map ID from the work order's map, used only in the favorite-annotation endpoint paths.
    private String mapID;

    // Set only by setWorkOrderDetail when the work order's map has a URL. While it is null, load()
    // queues nothing and loadInternal ends with a loading error.
    private String mapURI;
    private String mapPublicLink;

    // Null until the first map description arrives, which is what areLayersLoaded reports. After
    // that, rebuildTOC clears and refills this same list on each reload rather than replacing it.
    private ArrayList<ExploreMapLayer> mapLayers;
    // Set by setFailedToLoad, and nothing here resets it.
    private boolean mapInitError;
    private WorkOrderDetail workOrderDetail;
    // mapCenter and destinationTitle are both refreshed from each successful map description
    // fetch.
    private GSPosition mapCenter;
    private String destinationTitle;
    // The viewport last passed to loadLayers, and null until the first such call. It serves as the
    // bounding-box filter for data-content layers and categories, and as the area in which point
    // features are counted.
    private LatLngBounds boundaries;

    // The single POI category overlay, or null. loadCategory replaces it, clearCategory drops it,
    // and getVisibleLayers appends it after the map layers.
    private ExploreCategoryLayer mapCategory;

    // Must run on a thread with a Looper, since the Handler is bound to the current looper and
    // every notification is posted to it.
    ExploreMapModelInstance(int workOrderID) {
        // Initialize
        this.workOrderID = workOrderID;
        this.handler = new Handler(Looper.myLooper());
        this.events = new HashMap<>();
        this.mapLayers = null;

        this.mapCategory = null;
        this.boundaries = null;

        // Each queued event is routed to its internal method together with a completion runnable.
        // The methods hand that runnable on through their network callbacks and run it once their
        // work has ended, including any chained layer and category fetches.
        this.eventQueue = new Queue(new SingleEventQueue.AsyncRunnable<Event>() {
            @Override
            public void run(Event e, Runnable completion) {
                switch (e) {
                    case EVENT_RELOADMAP:
                        loadInternal(completion);
                        break;
                    case EVENT_RELOADLAYER:
                        reloadLayersInternal(completion);
                        break;
                    case EVENT_RELOADCATEGORY:
                        loadCategoriesInternal(completion);
                        break;
                    case EVENT_RELOADWORKORDER:
                        reloadWorkOrderInternal(completion);
                        break;
                    case EVENT_SHOWCOUNT:
                        showLoadedCountInternal(completion);
                        break;
                }
            }
        });

        // Watch for updates
        NotificationCenter.shared.addObserver(this, NOTIFICATION_MAPUPDATED, new NotificationCenter.Callback() {
            @Override
            public void notify(NotificationCenter.Notification notification) {
                // A map-updated notification from elsewhere triggers a full reload, which queues
                // nothing while no map URI is known.
                load();
            }
        });

        // Post update
        if (workOrderID != 0) {
            // A zero ID counts as unknown, so observers hear about initialization only once
            // setWorkOrderID supplies a real ID.
            postNotification(EventID.MAPINITIALIZED);
        }
    }

    // Initialization
    void setFailedToLoad(NetworkError error) {
        // The flag is set before the event is posted, so an observer handling MAPINITERROR already
        // sees mapInitializationError() return true.
        mapInitError = true;
        postNotification(EventID.MAPINITERROR, error);
    }

    // Posts the error first and then the done event. Both go through the same Handler, so
    // observers receive them in that order.
    private void finishLoadingWithError(NetworkError error) {
        postNotification(EventID.MAPLOADINGERROR, error);
        postNotification(EventID.MAPLOADINGDONE);
    }

    private void finishLoading() {
        postNotification(EventID.MAPLOADINGDONE);
    }

    // Posts MAPINITIALIZED again each time a nonzero ID is set, even when it equals the current
    // one.
    void setWorkOrderID(int workOrderID) {
        this.workOrderID = workOrderID;
        if (workOrderID != 0) {
            postNotification(EventID.MAPINITIALIZED);
        }
    }

    // A work order without a map marks initialization as failed and leaves mapURI unset, so load()
    // stays a no-op afterwards. WorkOrderDetail always holds a Map; without "map" it has no URL.
    void setWorkOrderDetail(WorkOrderDetail workOrderDetail) {
        this.workOrderDetail = workOrderDetail;

        if (workOrderDetail.getMap().getUrl() == null) {
            setFailedToLoad(null);
            return;
        }

        // ID, URI and public link all come from the same map object before the first load is
        // queued.
        this.mapID = workOrderDetail.getMap().getId();
        this.mapURI = workOrderDetail.getMap().getUrl();
        this.mapPublicLink = workOrderDetail.getMap().getPublicLink();

        load();
    }

    // Only stops listening for map-updated notifications. Lifecycle observers and queued events
    // are left as they are.
    void close() {
        NotificationCenter.shared.removeObserver(this);
    }

    // Observer Code
    @Override
    public synchronized void addObserver(LifecycleOwner lifecycleOwner, ExploreCallback callback) {
        // A second call with the same owner replaces its callback, since the map holds one entry
        // per owner.
        events.put(lifecycleOwner, callback);
        LifecycleObserver observer = new LifecycleObserver() {
            // When the owner is destroyed, its callback is dropped and this lifecycle observer
            // unregisters itself, so callers need no explicit remove call.
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy(LifecycleOwner lifecycleOwner) {
                synchronized (ExploreMapModelInstance.this) {
                    events.remove(lifecycleOwner);
                    lifecycleOwner.getLifecycle().removeObserver(this);
                }
            }
        };
        lifecycleOwner.getLifecycle().addObserver(observer);
    }

    private void postNotification(EventID event, Object resource) {
        // The event is logged at once but delivered later on the Handler's thread. The observers
        // registered when the posted runnable runs are the ones that receive it.
        Log.d("MapApp", "ExploreMapModel Event " + event.toString());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Holding the lock keeps addObserver and the destroy handler, which synchronize on
                // the same object, from changing the map while it is iterated.
                synchronized (ExploreMapModelInstance.this) {
                    Set<Map.Entry<LifecycleOwner, ExploreCallback>> eventSet = events.entrySet();
                    Iterator<Map.Entry<LifecycleOwner, ExploreCallback>> iterator = eventSet.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().getValue().handleExploreEvent(ExploreMapModelInstance.this, event, resource);
                    }
                }
            }
        });
    }

    private void postNotification(EventID event) {
        postNotification(event, null);
    }

    // Getters
    @Override
    public int getWorkOrderID() {
        return workOrderID;
    }

    @Override
    public boolean areLayersLoaded() {
        // Returns true from the first map description onward, even before any layer's contents
        // have been fetched.
        return mapLayers != null;
    }

    @Override
    public boolean mapInitializationError() {
        return mapInitError;
    }

    @Override
    public List<ExploreMapLayer> getAllMapLayers() {
        // Returns the live list itself, or null before the first load.
        return mapLayers;
    }

    @Override
    public List<ExploreLayer> getVisibleLayers() {
        // A loaded category counts as a selection, and so does any selected non-polygon layer. A
        // selected polygon layer on its own does not.
        boolean hasSelected = mapCategory != null;
        List<ExploreMapLayer> layers = mapLayers != null ? mapLayers : new ArrayList<ExploreMapLayer>();

        if (!hasSelected) {
            for (ExploreMapLayer mLayer : layers) {
                if (!mLayer.isSelected) {
                    continue;
                }

                if (!mLayer.layer.isPolygon()) {
                    hasSelected = true;
                    break;
                }
            }
        }

        // Show based on selection; with nothing selected, all non-polygon layers are shown
        ArrayList<ExploreLayer> result = new ArrayList<>();
        for (ExploreMapLayer mLayer : layers) {
            // Example: take an unselected point layer A and a selected polygon layer B.
            // hasSelected stays false, so A passes as a non-polygon layer and B passes as
            // selected. Once A is selected, hasSelected becomes true and only selected layers
            // pass.
            if ((hasSelected || mLayer.layer.isPolygon()) && !mLayer.isSelected) {
                continue;
            }

            result.add(mLayer);
        }

        if (mapCategory != null) {
            result.add(mapCategory);
        }

        return result;
    }

    @Override
    public ExploreMapLayer getLayerByID(String layerID) {
        if (mapLayers == null) {
            return null;
        }

        for (ExploreMapLayer mapLayer : mapLayers) {
            if (mapLayer.layer.getId().equalsIgnoreCase(layerID)) {
                return mapLayer;
            }
        }

        return null;
    }

    @Override
    public String getDestinationTitle() {
        return destinationTitle;
    }

    @Override
    public GSPosition getMapCenter() {
        return mapCenter;
    }

    @Override
    public GSPosition getOriginPoint() {
        // Origin, client destination and destination point all come from the work order detail and
        // are null until one is set.
        if (workOrderDetail != null) {
            return workOrderDetail.getOriginPoint();
        }

        return null;
    }

    // Picks the first address whose type is "permanent-house", ignoring case. Returns null when
    // there is no detail, no address array or no such entry.
    private Address getPermanentAddress() {
        if (workOrderDetail == null) {
            return null;
        }

        Address[] addresses = workOrderDetail.getAddresses();
        if (addresses == null) {
            return null;
        }

        for (Address address : addresses) {
            if (address.type.equalsIgnoreCase("permanent-house")) {
                return address;
            }
        }

        return null;
    }

    @Override
    public GSPosition getPermanentAddressLocation() {
        Address address = getPermanentAddress();
        if (address == null) {
            return null;
        }

        return address.point.getCoordinates();
    }

    @Override
    public String getPermanentAddressTitle() {
        Address address = getPermanentAddress();
        if (address == null) {
            return null;
        }

        return address.fullAddress;
    }

    @Override
    public String getClientDestination() {
        if (workOrderDetail != null) {
            return workOrderDetail.getClientDestination();
        }

        return null;
    }

    @Override
    public GSPosition getDestinationPoint() {
        if (workOrderDetail != null) {
            return workOrderDetail.getDestinationPoint();
        }

        return null;
    }

    @Override
    public String getPublicLink() {
        return mapPublicLink;
    }

    // Network Calls
    @Override
    public void load() {
        // With no map URI nothing is queued, so calls before setWorkOrderDetail, or after it found
        // no map URL, do nothing.
        if (mapURI != null) {
            eventQueue.add(Event.EVENT_RELOADMAP);
        }
    }

    @Override
    public void reloadWorkOrder() {
        // Queued even before a detail exists; in that case reloadWorkOrderInternal just runs its
        // completion.
        eventQueue.add(Event.EVENT_RELOADWORKORDER);
    }

    @Override
    public void showLoadedCount() {
        // Counts are computed when the event runs, against the layers, selection and viewport
        // current at that time.
        eventQueue.add(Event.EVENT_SHOWCOUNT);
    }

    @Override
    public void loadLayers(LatLngBounds bounds) {
        // Repeating the same viewport returns here without queueing anything, so it triggers no
        // requests.
        if (boundaries != null && boundaries.equals(bounds)) {
            return;
        }

        boundaries = bounds;

        if (mapLayers != null) {
            for (ExploreMapLayer mapLayer : mapLayers) {
                // Only data-content layers are queried by viewport, so only they are flagged for a
                // refetch. Other layers' flags are left as they are.
                if (mapLayer.layer.isDataContent()) {
                    mapLayer.setLayerNeedsLoading(true);
                }
            }
        }

        // Queued even when no layers exist yet; reloadLayersInternal then just runs its
        // completion.
        eventQueue.add(Event.EVENT_RELOADLAYER);
    }

    // Sums over whatever getVisibleLayers returns, so a change of selection or category changes
    // the totals.
    private void showLoadedCountInternal(final Runnable completion) {
        int count = 0;
        int totalCount = 0;
        for (ExploreLayer mapLayer : getVisibleLayers()) {
            if (mapLayer instanceof ExploreMapLayer) {
                // Polygon layers and layers with no fetched contents add nothing to either count.
                if (((ExploreMapLayer) mapLayer).layer.isPolygon()) {
                    continue;
                }

                if (((ExploreMapLayer) mapLayer).getContents() == null) {
                    continue;
                }

                if (((ExploreMapLayer) mapLayer).layer.isDataContent()) {
                    JSONObject properties = ((ExploreMapLayer) mapLayer).getProperties();
                    // Data-content layers carry their counts in the layer properties. A missing
                    // key adds zero, since optInt returns 0.
                    count += properties.optInt("count");
                    totalCount += properties.optInt("totalCount");
                } else {
                    // For other layers, each Point feature inside the current viewport adds one to
                    // both counts, and every point counts while no viewport is set. Non-point
                    // geometries add nothing. Example: three points with one outside the bounds
                    // give count 2 and totalCount 2.
                    for (GSFeature feature : ((ExploreMapLayer) mapLayer).getContents()) {
                        GeoJSON geometry = feature.getGeometry();
                        if (geometry instanceof GSPoint) {
                            GSPosition position = ((GSPoint) geometry).getCoordinates();
                            LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                            if (boundaries == null || boundaries.contains(latLng)) {
                                count++;
                                totalCount++;
                            }
                        }
                    }
                }
            } else if (mapLayer instanceof ExploreCategoryLayer) {
                // Skip categories that have not loaded yet
                JSONObject properties = ((ExploreCategoryLayer) mapLayer).getProperties();
                if (properties == null) {
                    continue;
                }

                count += properties.optInt("count");
                totalCount += properties.optInt("totalCount");
            }
        }

        final int ct = count;
        final int tct = totalCount;
        // The completion runs inside the posted runnable, so it runs only after every observer has
        // received the counts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ExploreMapModelInstance.this) {
                    Set<Map.Entry<LifecycleOwner, ExploreCallback>> eventSet = events.entrySet();
                    Iterator<Map.Entry<LifecycleOwner, ExploreCallback>> iterator = eventSet.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().getValue().handleExploreCount(ExploreMapModelInstance.this, ct, tct);
                    }
                }

                completion.run();
            }
        });
    }

    // The loading chain runs loadInternal, then rebuildTOC, then loadLayer for each layer in turn,
    // then loadCategoriesInternal and finally finishLoading. The completion is passed along the
    // chain and runs at its end or at any early exit.
    private void loadInternal(final Runnable completion) {
        if (mapURI == null) {
            // Reports a loading error with no error object and still completes the event.
            finishLoadingWithError(null);
            completion.run();
            return;
        }

        Network.shared.requestMapData(mapURI, false, new Network.Callback() {
            @Override
            public void success(int responseCode, Object object) {
                // The title and center from the map description replace the previous ones before
                // the layer list is rebuilt.
                MapData mapData = new MapData((JSONObject) object);
                destinationTitle = mapData.getDestinationTitle();
                mapCenter = mapData.getCenter();

                // The completion is handed on, so this event stays open through all the layer and
                // category fetches that follow.
                rebuildTOC(mapData, completion);
            }

            @Override
            public void failure(NetworkError error) {
                finishLoadingWithError(error);
                completion.run();
            }

        });
    }

    // Selections survive a reload by layer ID: the IDs of selected layers are gathered before the
    // list is cleared, then reapplied to the new layers. Example: if "a" and "c" were selected and
    // the server now returns "a", "b" and "d", only "a" comes back selected. On the first load
    // there is no set, so each layer keeps the selection its constructor gives it.
    private void rebuildTOC(MapData mapData, Runnable runnable) {
        HashSet<String> set = null;
        if (mapLayers != null) {
            set = new HashSet<>();
            for (ExploreMapLayer mapLayer : mapLayers) {
                if (mapLayer.isSelected) {
                    set.add(mapLayer.layer.getId());
                }
            }
            mapLayers.clear();
        } else {
            mapLayers = new ArrayList<>();
        }

        // Iterate through layers
        for (MapLayer layer : mapData.getLayers()) {
            ExploreMapLayer mapLayer = new ExploreMapLayer(layer);

            if (set != null) {
                mapLayer.isSelected = set.contains(mapLayer.layer.getId());
            }

            mapLayers.add(mapLayer);
        }

        // Observers learn the new layer list before any layer contents arrive. Those contents then
        // follow with one MAPLAYERLOADED per fetched layer.
        postNotification(EventID.MAPDATALOADED);
        loadLayer(0, runnable);
    }

    private void reloadWorkOrderInternal(final Runnable completion) {
        // There is nothing to refresh before a work order detail has been set, but the completion
        // still runs.
        if (workOrderDetail == null) {
            completion.run();
            return;
        }

        ProfileStore.shared.getWorkOrder(workOrderDetail.getId(), true, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                finishLoadingWithError(error);
                completion.run();
            }

            @Override
            public void success(WorkOrderDetail workOrderDetail) {
                // Only the detail is replaced. The map ID, URI and public link keep the values set
                // by setWorkOrderDetail, and the layers are not reloaded.
                ExploreMapModelInstance.this.workOrderDetail = workOrderDetail;
                postNotification(EventID.MAPWORKORDERRELOADED);
                completion.run();
            }
        });
    }

    private void reloadLayersInternal(Runnable runnable) {
        // Before the first map load there are no layers to fetch, so no category or count work
        // runs for this event either.
        if (mapLayers == null) {
            runnable.run();
            return;
        }

        loadLayer(0, runnable);
    }

    // Fetches at most one layer at a time. The loop skips layers that need nothing, starts one
    // request and returns, and the response callback resumes the loop from the following index;
    // once no layer is left, the category fetch runs. Example: with three layers where only index
    // 1 needs loading, index 0 is skipped and index 1 is requested with curIndex 2. Its response
    // calls loadLayer(2), which skips index 2 and moves on to categories.
    private void loadLayer(int index, final Runnable completion) {
        int count = mapLayers == null ? 0 : mapLayers.size();

        while (index < count) {
            final ExploreMapLayer layer = mapLayers.get(index++);

            final int curIndex = index;

            if (!layer.shouldLoadLayer()) {
                continue;
            }

            String urlString = layer.layer.getUrl();

            if (layer.layer.isDataContent()) {
                // Data-content layers are not queried without a viewport. Before the first
                // loadLayers call they are passed over and keep their needs-loading flag for a
                // later pass.
                if (boundaries == null) {
                    continue;
                }

                URIComponents components = new URIComponents(urlString);
                // Each bounding-box corner is written as longitude, then latitude, for example
                // "-122.5,37.7" for the south-west corner.
                String southWest = (boundaries.southwest.longitude) + "," + (boundaries.southwest.latitude);
                String northEast = (boundaries.northeast.longitude) + "," + (boundaries.northeast.latitude);
                components.setQueryValue("filter[boundingBox][southWest]", southWest);
                components.setQueryValue("filter[boundingBox][northEast]", northEast);
                urlString = components.toString();
            }

            // The flag is cleared before the request, so a failed fetch is not retried on later
            // passes until something flags the layer again.
            layer.setLayerNeedsLoading(false);

            Network.shared.requestMapData(urlString, true, new Network.Callback() {
                @Override
                public void success(int responseCode, Object object) {
                    GeoJSON geoJSON = GeoJSON.parse((JSONObject) object);
                    // The viewport is passed as it stands when the response arrives, which can
                    // differ from the bounds the request was built with.
                    layer.setContents(geoJSON, boundaries);

                    postNotification(EventID.MAPLAYERLOADED);

                    loadLayer(curIndex, completion);
                }

                @Override
                public void failure(NetworkError error) {
                    // A failed layer posts an error but does not stop the chain; the remaining
                    // layers and the category are still fetched.
                    postNotification(EventID.MAPLOADINGERROR, error);
                    loadLayer(curIndex, completion);
                }
            });

            return;
        }

        loadCategoriesInternal(completion);
    }

    private void loadCategoriesInternal(final Runnable completion) {
        // With no category or no viewport there is nothing to fetch, but the counts and the done
        // event are still posted.
        if (mapCategory == null) {
            finishLoading(completion);
            return;
        }

        if (boundaries == null) {
            finishLoading(completion);
            return;
        }

        // Create Network Call...
        String urlString = mapCategory.poiCategory.endpoint;
        // Uses the same longitude-then-latitude bounding-box parameters as the data-content
        // layers.
        URIComponents components = new URIComponents(urlString);
        String southWest = (boundaries.southwest.longitude) + "," + (boundaries.southwest.latitude);
        String northEast = (boundaries.northeast.longitude) + "," + (boundaries.northeast.latitude);
        components.setQueryValue("filter[boundingBox][southWest]", southWest);
        components.setQueryValue("filter[boundingBox][northEast]", northEast);
        urlString = components.toString();

        Network.shared.requestMapData(urlString, true, new Network.Callback() {
            @Override
            public void success(int responseCode, Object object) {
                // clearCategory may have run while the request was in flight, in which case the
                // response is dropped and no toggle event is posted. If loadCategory replaced the
                // category meanwhile, the response is applied to the new one.
                if (mapCategory != null) {
                    GeoJSON geoJSON = GeoJSON.parse((JSONObject) object);
                    mapCategory.setContents(geoJSON, boundaries);

                    postNotification(EventID.MAPCATEGORYTOGGLED);
                }
                finishLoading(completion);
            }

            @Override
            public void failure(NetworkError error) {
                postNotification(EventID.MAPLOADINGERROR, error);
                finishLoading(completion);
            }
        });
    }

    // The count is computed now and posted before the done event, so observers receive
    // handleExploreCount ahead of MAPLOADINGDONE. The completion runs inside the count delivery.
    private void finishLoading(final Runnable runnable) {
        showLoadedCountInternal(runnable);
        finishLoading();
    }

    @Override
    public String updateCommuteFilter(final String layerID, final JSONObject updated) {
        ExploreMapLayer mapLayer = getLayerByID(layerID);
        if (mapLayer == null) {
            return null;
        }

        // Create Commute Filters
        String urlString = mapLayer.layer.getUrl();

        String fillColor = null;
        if (urlString != null) {
            URIComponents source = new URIComponents(urlString);
            URIComponents output = new URIComponents(urlString);
            output.getQuery().clear();

            for (Pair<String, String> query : source.getQuery()) {
                if (query.first.startsWith("contours_")) {
                    if (query.first.equalsIgnoreCase("contours_colors[0]")) {
                        fillColor = query.second;
                    }
                } else {
                    output.setQueryValue(query.first, query.second);
                }
            }

            if (fillColor == null) {
                fillColor = "FF707E";
            }

            JSONArray endMinutes = updated.optJSONArray("contours_minutes");

            if (endMinutes != null) {
                int count = endMinutes.length();

                for (int i = 0; i < count; i++) {
                    String s = endMinutes.optString(i);
                    if (s != null) {
                        output.setQueryValue("contours_minutes[" + i + "]", s);
                        output.setQueryValue("contours_colors[" + i + "]", fillColor);
                    }
                }
            }

            // The copied profile parameter is overwritten only when getStringWithNull finds a
            // value in the update.
            String profile = JSONUtils.getStringWithNull(updated, "profile");
            if (profile != null) {
                output.setQueryValue("profile", profile);
            }

            urlString = output.toString();
            // The layer is changed and flagged locally before the server answers, so the new URL
            // stands even if the PATCH fails.
            mapLayer.layer.setFilters(updated);
            mapLayer.layer.setUrl(urlString);
            mapLayer.setLayerNeedsLoading(true);
        }

        // Save the filter on the server
        try {
            // Any exception while building or sending the PATCH is caught and dropped, and the
            // method still returns the new URL.
            JSONObject data = new JSONObject();
            data.put("filters", updated);
            data.put("type", "commute_radius");
            data.put("visible", mapLayer.layer.isVisible());
            data.put("id", mapLayer.layer.getId());
            // The path uses the ID held in workOrderDetail, not the workOrderID field.
            String endpoint = "work-orders/" + workOrderDetail.getId() + "/map/layers/" + mapLayer.layer.getId();
            Network.shared.request("PATCH", endpoint, true, data, new Network.Callback() {

                @Override
                public void success(int responseCode, Object object) {
                    // Queues a layer reload, which lets loadLayer pick up the layer flagged above
                    // together with its rebuilt URL.
                    eventQueue.add(Event.EVENT_RELOADLAYER);
                }

                @Override
                public void failure(NetworkError error) {
                    finishLoadingWithError(error);
                }
            });
        } catch (Exception ignored) {

        }

        return urlString;
    }

    @Override
    public void updateDataContentLayer(String layerID, JSONObject newFields, JSONObject newGeometry) {
        final ExploreMapLayer mapLayer = getLayerByID(layerID);
        if (mapLayer == null) {
            return;
        }

        JSONObject updateDictionary = mapLayer.layer.getRawJSON();

        JSONObject out = new JSONObject();

        Iterator<String> keys = updateDictionary.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (key.contentEquals("filters")) {
                    JSONObject filters = updateDictionary.optJSONObject(key);

                    JSONObject updateFilters = new JSONObject();
                    Iterator<String> filterKeys = filters.keys();

                    while (filterKeys.hasNext()) {
                        String filterKey = filterKeys.next();

                        try {
                            if (filterKey.contentEquals("fields")) {
                                updateFilters.put(filterKey, newFields);
                            } else if (filterKey.contentEquals("geometry") && newGeometry != null) {
                                updateFilters.put(filterKey, newGeometry);
                            } else {
                                updateFilters.put(filterKey, filters.get(filterKey));
                            }
                        } catch (JSONException ignored) {

                        }
                    }

                    out.put(key, updateFilters);
                } else {
                    out.put(key, updateDictionary.get(key));
                }
            } catch (JSONException ignored) {

            }
        }

        String urlExtension = "work-orders/" + workOrderDetail.getId() + "/map/layers/" + layerID;

        Network.shared.request("POST", urlExtension, true, out, new Network.Callback() {

            @Override
            public void success(int responseCode, Object object) {
                // The server's copy of the layer, taken from the response's "data" object,
                // replaces the local definition before a layer reload is queued.
                JSONObject responseMapLayer = ((JSONObject) object).optJSONObject("data");
                MapLayer serverLayer = new MapLayer(responseMapLayer);
                mapLayer.updateMapLayer(serverLayer);
                eventQueue.add(Event.EVENT_RELOADLAYER);
            }

            @Override
            public void failure(NetworkError error) {
                finishLoadingWithError(error);
            }

        });
    }

    @Override
    public void updateHousingFilter(final String layerID, HousingFilterSettings filterSettings) {
        try {
            String urlExtension = "work-orders/" + workOrderDetail.getId() + "/map/layers/" + layerID;
            JSONObject object = filterSettings.toJson();

            Network.shared.request("POST", urlExtension, true, object, new Network.Callback() {
                @Override
                public void success(int responseCode, Object object) {
                    load();
                }

                @Override
                public void failure(NetworkError error) {}
            });

        } catch (JSONException e) {
            Log.e("MapApp", "Housing Filter settings improperly formatted", e);
        }

    }

    @Override
    public int getFavoriteState(String layerID, int identifier) {
        ExploreMapLayer layer = getLayerByID(layerID);
        if (layer == null) {
            return 0;
        }

        // Bit flags: 1 = liked, 2 = recommended
        int retVal = 0;
        boolean isDataContent = layer.layer.isDataContent();

        for (GSFeature feature : layer.getContents()) {
            JSONObject jsonObject = isDataContent ? feature.getJSON() : feature.getProperties();
            int featureID = jsonObject.optInt("id");

            // Check for data content
            if (isDataContent && featureID == 0) {
                featureID = feature.getProperties().optInt("data_content_record_id");
            }

            if (identifier == featureID) {
                JSONObject properties = feature.getProperties();

                if (properties.optBoolean("is_recommended")) {
                    retVal |= 2;
                }

                if (properties.optBoolean("is_liked")) {
                    retVal |= 1;
                }

                break;
            }
        }

        return retVal;
    }

    @Override
    public boolean setFavorite(String layerID, int identifier, boolean isFavorite) {
        ExploreMapLayer layer = getLayerByID(layerID);

        if (layer == null) {
            return false;
        }

        boolean isDataContent = layer.layer.isDataContent();
        for (GSFeature feature : layer.getContents()) {
            int featureID = 0;

            if (isDataContent) {
                featureID = feature.getJSON().optInt("id");
                if (featureID == 0) {
                    featureID = feature.getProperties().optInt("id");
                    featureID = feature.getProperties().optInt("data_content_record_id");
                }
            } else {
                featureID = feature.getProperties().optInt("id");
            }

            if (identifier == featureID) {
                setFavorite(layerID, feature, isFavorite, true);
                return true;
            }
        }

        return false;
    }

    @Override
    public void setFavorite(final String layerID, final GSFeature feature, final boolean isFavorite) {
        // Passes update as false, so a successful change posts no MAPLAYERRELOADED, only the
        // app-wide favorite notification.
        setFavorite(layerID, feature, isFavorite, false);
    }

    // Three request shapes share one endpoint. Liking a data-content record with no cached
    // annotation sends a full annotation built from the feature. Other data-content changes send
    // only id and is_liked, and plain features send their "id" property with is_liked. On success,
    // the feature's is_liked property is updated locally and the app-wide favorite notification is
    // posted.
    private void setFavorite(final String layerID, final GSFeature feature, final boolean isFavorite, final boolean update) {
        final ExploreMapLayer layer = getLayerByID(layerID);

        if (layer == null) {
            return;
        }

        // Depending on the type...
        if (layer.layer.isDataContent()) {
            int contentID = feature.getJSON().optInt("id");

            // As in the lookups, the record ID is used when the top-level id is 0, and the
            // resulting ID also keys the layer's annotation cache.
            if (contentID == 0) {
                contentID = feature.getProperties().optInt("data_content_record_id");
            }

            final int dataContentID = contentID;

            final GSFeature cachedAnnotation = layer.getDCAnnotationByID(contentID);

            if (isFavorite && cachedAnnotation == null) {
                // The geometry is sent as a JSON string in the "coordinate" field.
                String coordinates = feature.getGeometry().getJSON().toString();

                // Display text comes from "display_details" when present, and from the feature
                // properties otherwise. Missing values default to "---" for name and description,
                // "html" for the format, and the name for the address.
                JSONObject properties = feature.getProperties().optJSONObject("display_details");
                if (properties == null) {
                    properties = feature.getProperties();
                }

                String name = JSONUtils.getStringWithNull(properties, "name", "---");
                String description = JSONUtils.getStringWithNull(properties, "description", "---");
                String descriptionFormat = JSONUtils.getStringWithNull(properties, "description_format", "html");
                String address = JSONUtils.getStringWithNull(properties, "address", name);
                String url = JSONUtils.getStringWithNull(properties, "url");

                int id = feature.getJSON().optInt("id");

                JSONObject postData = new JSONObject();
                try {
                    postData.put("id", id);
                    postData.put("is_liked", isFavorite);
                    postData.put("name", name);
                    postData.put("description", description);
                    postData.put("description_format", descriptionFormat);
                    postData.put("address", address);
                    postData.put("coordinate", coordinates);
                    postData.put("url", url);
                    postData.put("url_type", "Website");
                } catch (JSONException ignored) {

                }

                String endpoint = "work-orders/" + workOrderID + "/map/" + mapID + "/layers/" + layerID + "/favorite-annotation";
                Network.shared.request("PUT", endpoint, true, postData, new Network.Callback() {
                    @Override
                    public void success(int responseCode, Object object) {
                        JSONObject json = (JSONObject) object;
                        // The response becomes a new feature with the original geometry, cached
                        // under dataContentID, so a later change to the same record takes the
                        // short request below.
                        GSFeature favorite = new GSFeature(json, feature.getGeometry());
                        layer.addDCAnnotationWithID(dataContentID, favorite);

                        // Update data
                        try {
                            feature.getProperties().put("is_liked", isFavorite);
                        } catch (JSONException ignored) {

                        }

                        if (update) {
                            postNotification(EventID.MAPLAYERRELOADED, layer);
                        }

                        notifyUpdatedFavorites();
                    }

                    @Override
                    public void failure(NetworkError error) {
                        postNotification(EventID.MAPLOADINGERROR, error);
                    }
                });
            } else {
                // Update the existing annotation
                JSONObject postData = new JSONObject();
                try {
                    postData.put("id", contentID);
                    postData.put("is_liked", isFavorite);
                } catch (JSONException ignored) {

                }
                String endpoint = "work-orders/" + workOrderID + "/map/" + mapID + "/layers/" + layerID + "/favorite-annotation";
                Network.shared.request("PUT", endpoint, true, postData, new Network.Callback() {
                    @Override
                    public void success(int responseCode, Object object) {
                        try {
                            feature.getProperties().put("is_liked", isFavorite);
                            // cachedAnnotation is non-null here only when an annotation exists. Unliking a
                            // record without one also reaches this branch with cachedAnnotation null.
                            if (cachedAnnotation != null) {
                                cachedAnnotation.getProperties().put("is_liked", isFavorite);
                            }
                        } catch (JSONException ignored) {

                        }

                        if (update) {
                            postNotification(EventID.MAPLAYERRELOADED, layer);
                        }

                        notifyUpdatedFavorites();
                    }

                    @Override
                    public void failure(NetworkError error) {
                        postNotification(EventID.MAPLOADINGERROR, error);
                    }
                });
            }

        } else {
            // Plain features are identified by their "id" property alone.
            int featureID = feature.getProperties().optInt("id");

            JSONObject postData = new JSONObject();
            try {
                postData.put("id", featureID);
                postData.put("is_liked", isFavorite);
            } catch (JSONException ignored) {

            }

            String endpoint = "work-orders/" + workOrderID + "/map/" + mapID + "/layers/" + layerID + "/favorite-annotation";
            Network.shared.request("PUT", endpoint, true, postData, new Network.Callback() {
                @Override
                public void success(int responseCode, Object object) {
                    try {
                        feature.getProperties().put("is_liked", isFavorite);
                    } catch (JSONException ignored) {

                    }

                    if (update) {
                        postNotification(EventID.MAPLAYERRELOADED, layer);
                    }

                    notifyUpdatedFavorites();
                }

                @Override
                public void failure(NetworkError error) {
                    // A failure here posts MAPLAYERRELOADED with the layer whatever update is,
                    // rather than an error event, and leaves the feature's is_liked as it was.
                    postNotification(EventID.MAPLAYERRELOADED, layer);
                }
            });
        }
    }

    // Tells other parts of the app through NotificationCenter, with this instance as the object,
    // that a favorite changed.
    private void notifyUpdatedFavorites() {
        NotificationCenter.shared.postNotification("NOTIFICATION_FAVORITEUPDATED", this);
    }

    // Categories
    @Override
    public void loadCategory(POICategory poiCategory) {
        // The fetch queued here needs a viewport. Without one, loadCategoriesInternal only posts
        // counts and the done event.
        mapCategory = new ExploreCategoryLayer(poiCategory);
        eventQueue.add(Event.EVENT_RELOADCATEGORY);
    }

    public ExploreCategoryLayer getCategoryLayer() {
        return mapCategory;
    }

    @Override
    public void clearCategory() {
        // Only the toggle event is posted; counts are not recomputed until the next load or
        // showLoadedCount.
        mapCategory = null;
        postNotification(EventID.MAPCATEGORYTOGGLED);
    }

    @Override
    public boolean hasLoadedCategory() {
        return mapCategory != null;
    }

    // arrangeQueue here reduces the pending events passed to it to a single event.
    private static class Queue extends SingleEventQueue<Event> {
        public Queue(AsyncRunnable<Event> processor) {
            super(processor);
        }

        // Collapses the pending events into the one with the lowest ordinal
        @Override
        public void arrangeQueue(LinkedList<Event> queue) {
            // Example: pending [EVENT_SHOWCOUNT, EVENT_RELOADLAYER, EVENT_RELOADWORKORDER] becomes
            // [EVENT_RELOADLAYER]. The layer reload still ends with a count, but the work order
            // refresh is dropped. An empty list is left unchanged.
            Event latest = null;
            for (Event event : queue) {
                if (latest == null || latest.compareTo(event) > 0) {
                    latest = event;
                }
            }

            if (latest == null) {
                return;
            }

            queue.clear();
            queue.add(latest);
        }
    }
}
