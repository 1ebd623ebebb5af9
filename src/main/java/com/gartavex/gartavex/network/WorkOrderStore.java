/*
 * Loads work orders over the network. The current user's list needs the profile id first, so it
 * runs two requests in sequence. The client work order is the first active entry of that list, and
 * a single work order is fetched by id. A failure at any step is passed straight to the caller's
 * `failure`.
 */
package com.gartavex.gartavex.network;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.data.workorder.WorkOrderSearchList;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class WorkOrderStore {
    public static final WorkOrderStore shared = new WorkOrderStore();
    private static final long EXPIRES = 15 * 60 * 1000; // 15 minutes

    private WorkOrderStore() { }

    /**
     * `force` applies to both the profile request and the list request. Only one request with up
     * to 200 entries is made, so the result holds at most that one page.
     */
    public void workOrders(boolean force, final Callback<WorkOrderSearchList> callback) {
        UserProfileStore.shared.getCurrentUser(force, new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError error) {
                callback.failure(error);
            }

            @Override
            public void success(UserProfile profile) {
                String query = "users/" + profile.getId() + "/work-orders?per-page=200&as_host=1";

                Network.shared.request("GET", query, true, !force, new Network.Callback() {
                    @Override
                    public void success(int statusCode, Object response) {
                        WorkOrderSearchList orders = new WorkOrderSearchList((JSONObject) response);
                        callback.success(orders);
                    }

                    @Override
                    public void failure(NetworkError error) {
                        callback.failure(error);
                    }
                });
            }
        });
    }

    public void workOrders(final Callback<WorkOrderSearchList> callback) {
      this.workOrders(false, callback);
    }

    /**
     * The first active order in list order wins. If none is active, `success` receives null, so
     * callers must handle a null work order.
     */
    public void getClientWorkOrder(boolean force, final Callback<WorkOrderData> callback) {
        this.workOrders(force, new Callback<WorkOrderSearchList>() {
            @Override
            public void failure(NetworkError error) {
               callback.failure(error);
            }

            @Override
            public void success(WorkOrderSearchList value) {
                for (WorkOrderSearch order : value.getWorkOrders()) {
                    if (order.isActive()) {
                        callback.success(order);
                        return;
                    }
                }
                callback.success(null);
            }
        });
    }

    public void getClientWorkOrder(final Callback<WorkOrderData> callback) {
      this.getClientWorkOrder(false, callback);
    }

    /**
     * A single request with no caching in this store, and the response must be a JSONObject.
     */
    public void get(int workOrderID, boolean force, final Callback<WorkOrderDetail> callback) {
        String query = "work-orders/" + workOrderID;

        Network.shared.request("GET", query, true, !force, new Network.Callback() {
            @Override
            public void success(int statusCode, Object response) {
                WorkOrderDetail order = new WorkOrderDetail((JSONObject) response);
                callback.success(order);
            }

            @Override
            public void failure(NetworkError error) {
                callback.failure(error);
            }
        });

    }
}
