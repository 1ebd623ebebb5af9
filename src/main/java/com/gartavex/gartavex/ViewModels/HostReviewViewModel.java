/*
 * Loads a work order together with its host and the client's rating of it, and sends new or
 * changed ratings back. A work order ID of 0 means the client's own work order, fetched through
 * the profile store; any other ID is fetched directly. Either way, the work order's feature policy
 * decides whether a host is published. The rating is fetched only after both the work order and
 * the host are known. Results reach observers through five LiveData fields, and each failure is
 * routed to the inherited error handler.
 */
package com.gartavex.gartavex.ViewModels;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.Rating;
import com.gartavex.gartavex.data.UserData;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import java.util.HashMap;

import org.json.JSONObject;

public class HostReviewViewModel extends AbstractViewModel {

    /**
     * Holds a HostData wrapper rather than a bare UserData, so observers can tell "loaded, no
     * host" from "not loaded yet" (null).
     */
    private MutableLiveData<HostData> hostLiveData;
    private MutableLiveData<WorkOrderData> workOrderLiveData;
    private MutableLiveData<Rating> ratingLiveData;
    private MutableLiveData<Boolean> hasRatingLiveData;
    private MutableLiveData<Boolean> updatedRatingLiveData;

    /**
     * 0 selects the client work order path in runNetworkRequest; any other value is fetched by ID.
     * Defaults to 0 until one of the setters runs.
     */
    private int workOrderID;
    private boolean hasHost;

    /**
     * Published through hostLiveData. hasHost is true only when the host constructor is used, so
     * getHostData returns null whenever hasHost is false.
     */
    public static class HostData {
        private boolean hasHost;
        private UserData hostData;

        private HostData() {
            hasHost = false;
            hostData = null;
        }
        private HostData(UserData hostData) {
            hasHost = true;
            this.hostData = hostData;
        }

        public boolean hasHost() { return hasHost; }
        public UserData getHostData() { return hostData; }
    }

    /**
     * Each field starts with an explicit null, so observers receive an initial null before any
     * request finishes.
     */
    public HostReviewViewModel() {
        hostLiveData = new MutableLiveData<>();
        hostLiveData.setValue(null);
        workOrderLiveData = new MutableLiveData<>();
        workOrderLiveData.setValue(null);
        ratingLiveData = new MutableLiveData<>();
        ratingLiveData.setValue(null);
        hasRatingLiveData = new MutableLiveData<>();
        hasRatingLiveData.setValue(null);
        updatedRatingLiveData = new MutableLiveData<>();
        updatedRatingLiveData.setValue(null);
    }

    /**
     * Switches to the client's own work order (ID 0) and starts loading immediately.
     */
    public void setClientWorkOrder() {
        workOrderID = 0;
        runNetworkRequest();
    }

    /**
     * The ID is stored before the request because runNetworkRequest reads the field to choose its
     * path.
     */
    public void setWorkOrderID(int workOrderID) {
        this.workOrderID = workOrderID;
        runNetworkRequest();
    }

    @Override
    public void runNetworkRequest() {
        if (0 == workOrderID) {
            // get the client work order
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                @Override
                public void success(WorkOrderDetail workOrderData) {
                    // A null work order from the profile store is reported as an inactive-client
                    // error rather than a network error, and nothing else is loaded.
                    if (null == workOrderData) {
                        handleInactiveClientError();
                    } else {
                        // The work order is published before its policy is fetched, so observers
                        // may see it while hostLiveData is still null.
                        workOrderLiveData.setValue(workOrderData);

                        // get the policy
                        FeatureStore.shared.getFeatures(workOrderData.getId(), new Callback<WorkOrderPolicy>() {
                            @Override
                            public void failure(NetworkError error) {
                                handleError(error);
                            }

                            @Override
                            public void success(WorkOrderPolicy policy) {
                                // bit 0 of the feature set marks an available host
                                if (0 == (policy.getFeatureSet() & WorkOrderFeatures.hasPersonalHost))
                                    hostLiveData.setValue(new HostData());
                                else
                                    hostLiveData.setValue(new HostData(workOrderData.getHost()));

                                // The rating is requested only after the host is published; a
                                // policy failure stops the chain here, and no rating is loaded.
                                getRating(workOrderData);
                            }
                        });
                    }
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        } else {
            // Here the policy is fetched first and the work order second, the reverse of the
            // client path, so the host flag is ready when the work order arrives.
            FeatureStore.shared.getFeatures(workOrderID, new Callback<WorkOrderPolicy>() {
                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }

                @Override
                public void success(WorkOrderPolicy policy) {
                    // Worked: if the feature set does not contain the hasPersonalHost bits, the
                    // AND gives 0, hasHost is false, and an empty HostData is published below.
                    boolean hasHost = (0 != (policy.getFeatureSet() & WorkOrderFeatures.hasPersonalHost));

                    // get the specific work order
                    ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
                        @Override
                        public void success(WorkOrderDetail workOrderData) {
                            HostData data;

                            if (hasHost)
                                data = new HostData(workOrderData.getHost());
                            else
                                data = new HostData();

                            // The work order and host are published together and then the rating
                            // is requested; a failure at either earlier step leaves all three
                            // unpublished.
                            workOrderLiveData.setValue(workOrderData);
                            hostLiveData.setValue(data);
                            getRating(workOrderData);
                        }

                        @Override
                        public void failure(NetworkError error) {
                            handleError(error);
                        }
                    });
                }
            });
        }
    }

    /**
     * GETs work-orders/{id}/rating, so id 42 gives "work-orders/42/rating". hasRatingLiveData
     * tells observers whether a rating already exists (true) or not (false).
     */
    private void getRating(WorkOrderData workOrderData) {
        // get the rating
        String endpoint = "work-orders/" + workOrderData.getId() + "/rating";

        Network.shared.request("GET", endpoint, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, Object data) {
                // Any throwable while building the Rating, such as a ClassCastException when the
                // body is not a JSONObject, is treated as no rating: the fields become null and
                // false instead of going to handleError.
                try {
                    Rating rating = new Rating((JSONObject) data);
                    ratingLiveData.setValue(rating);
                    hasRatingLiveData.setValue(true);
                } catch (Throwable e) {
                    // no rating exists...
                    Log.e("Gartavex", "Gartavex rating is null");
                    ratingLiveData.setValue(null);
                    hasRatingLiveData.setValue(false);
                }
            }

            @Override
            public void failure(NetworkError error) {
                // A transport failure goes to handleError and leaves both rating fields unchanged.
                handleError(error);
            }
        });
    }

    /**
     * Sends a PUT to the same endpoint that getRating reads. Nothing is sent until a work order
     * has been loaded.
     */
    public void updateRating(int id, int rating, String comment) {
        if (workOrderLiveData.getValue() == null)
            return;

        WorkOrderData workOrderData = workOrderLiveData.getValue();

        if (null == workOrderData)
            return;

        // A null or empty comment becomes "No Comment", so the comment parameter is never sent
        // empty.
        if ((null == comment) || (0 == comment.length()))
            comment = "No Comment";

        // update the rating
        String endpoint = "work-orders/" + workOrderData.getId() + "/rating";
        HashMap<String, String> params = new HashMap<>();
        // The score is sent as a decimal string, so 4 becomes "4".
        params.put("rating", Integer.toString(rating));
        params.put("comment", comment);

        Network.shared.request("PUT", endpoint, true, false, params, new Network.Callback() {
            @Override
            public void success(int statusCode, Object data) {
                // Only success sets this flag, and only to true; failures leave it as it was and
                // go to handleError.
                updatedRatingLiveData.setValue(true);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    /**
     * Same endpoint and parameters as updateRating but sent with POST. Nothing is sent before a
     * work order has loaded.
     */
    public void createRating(int rating, String comment) {
        WorkOrderData workOrderData = workOrderLiveData.getValue();

        if (null == workOrderData)
            return;

        if ((null == comment) || (0 == comment.length()))
            comment = "No Comment";

        // create the rating
        String endpoint = "work-orders/" + workOrderData.getId() + "/rating";
        HashMap<String, String> params = new HashMap<>();
        params.put("rating", Integer.toString(rating));
        params.put("comment", comment);

        Network.shared.request("POST", endpoint, true, false, params, new Network.Callback() {
            @Override
            public void success(int statusCode, Object data) {
                updatedRatingLiveData.setValue(true);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    /**
     * The getters return the mutable holders themselves, so callers can both observe and set them.
     */
    public MutableLiveData<HostData> getHostLiveData() {
        return hostLiveData;
    }

    public MutableLiveData<WorkOrderData> getWorkOrderLiveData() {
        return workOrderLiveData;
    }

    public MutableLiveData<Rating> getRatingLiveData() {
        return ratingLiveData;
    }

    public MutableLiveData<Boolean> getHasRatingLiveData() {
        return hasRatingLiveData;
    }

    public MutableLiveData<Boolean> getUpdatedRatingLiveData() {
        return updatedRatingLiveData;
    }

}
