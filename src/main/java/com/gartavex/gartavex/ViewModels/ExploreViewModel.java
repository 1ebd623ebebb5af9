/*
 * Decides whether the map drawer has content, loading its data in a fixed chain: feature policy,
 * then the work order ID if none is set, then POI categories, then POI guides. hasDrawerData
 * becomes false when the policy lacks the drawer feature or when the work order or category
 * request fails. It becomes true only when categories or guides are non-empty. inRequest stops a
 * second runNetworkRequest from starting a chain while one is running, and every end of the chain,
 * handleError included, resets it.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.map.POICategories;
import com.gartavex.gartavex.data.map.POIGuides;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class ExploreViewModel extends AbstractWorkOrderViewModel {

    private MutableLiveData<Boolean> hasDrawerData;
    private MutableLiveData<POICategories> poiCategoriesData;
    private MutableLiveData<POIGuides> poiGuidesData;

    public ExploreViewModel() {
        super();
        hasDrawerData = new MutableLiveData<>();
        hasDrawerData.setValue(false);
        poiCategoriesData = new MutableLiveData<>();
        poiCategoriesData.setValue(null);
        poiGuidesData = new MutableLiveData<>();
        poiGuidesData.setValue(null);
    }

    /**
     * A non-zero ID lets loadWorkOrderID skip the client work order lookup.
     */
    public void setWorkOrderID(int workOrderID) {
        this.workOrderID = workOrderID;
    }

    @Override
    public void handleError(NetworkError error) {
        // Clearing the flag first means that any failure in the chain lets the next
        // runNetworkRequest try again.
        inRequest = false;
        super.handleError(error);
    }

    private boolean inRequest = false;

    @Override
    public void runNetworkRequest() {
        start(ready -> {
            // The flag is checked inside the start callback, so the guard applies when that
            // callback runs, not when runNetworkRequest is called.
            if(inRequest) { return; }
            inRequest = true;
            FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
                @Override
                public void success(WorkOrderPolicy policy) {
                    // 0x400: map drawer data feature flag
                    if(policy != null && (policy.getFeatureSet() & WorkOrderFeatures.hasDrawer) != 0L) {
                        loadWorkOrderID();
                    }
                    else {
                        hasDrawerData.setValue(false);
                        inRequest = false;
                    }
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        });
    }

    private void loadWorkOrderID() {
        // Zero means no ID was set, so the client's work order is fetched and its ID is stored for
        // the URLs that follow.
        if(workOrderID == 0) {
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                @Override
                public void success(WorkOrderDetail workOrder) {
                    workOrderID = workOrder.getId();
                    loadPOICategories();
                }

                @Override
                public void failure(NetworkError error) {
                    hasDrawerData.setValue(false);
                    handleError(error);
                }
            });
        }
        else {
            loadPOICategories();
        }
    }

    private void loadPOICategories() {
        // The stored workOrderID is placed in the path; for example, 42 gives
        // work-orders/42/maps/poi-categories.
        String url = "work-orders/" + workOrderID + "/maps/poi-categories";
        Network.shared.request("GET", url, true, true, new Network.Callback() {
            @Override
            public void success(int status, Object json) {
                POICategories poi_categories = new POICategories((JSONObject) json);
                poiCategoriesData.setValue(poi_categories);
                // Guides load only after the categories are stored, because the guides step reads
                // poiCategoriesData to compute hasDrawerData.
                loadPOIGuides();
            }

            @Override
            public void failure(NetworkError error) {
                hasDrawerData.setValue(false);
                handleError(error);
            }
        });
    }

    private void loadPOIGuides() {
        String url = "work-orders/" + workOrderID + "/guides/map-drawer";
        Network.shared.request("GET", url, true, true, new Network.Callback() {
            @Override
            public void success(int status, Object json) {
                POIGuides guides = new POIGuides((JSONObject) json);
                poiGuidesData.setValue(guides);

                // For example, 0 categories and 2 guides give true; both empty give false.
                boolean hasData = poiCategoriesData.getValue().categories.length > 0;
                hasData |= guides.guides.length > 0;

                hasDrawerData.setValue(hasData);
                inRequest = false;
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<Boolean> getHasDrawerData() {
        return hasDrawerData;
    }

    public MutableLiveData<POICategories> getPoiCategoriesData() {
        return poiCategoriesData;
    }

    public MutableLiveData<POIGuides> getPoiGuidesData() {
        return poiGuidesData;
    }
}
