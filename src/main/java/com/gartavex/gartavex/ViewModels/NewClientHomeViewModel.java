/*
 * Drives the client home screen along two paths. runNetworkRequest chains four loads: client
 * profile, all work orders, the current work order, and that order's home page layout. Each step
 * starts only after the previous one succeeds and publishes its own result. Home page components
 * send their own calls through componentRequest and componentWeatherRequest. pendingRequests
 * merges equal calls, so only the first goes to the network and every waiting callback gets the
 * same outcome. removeRequest detaches a component's callbacks from anything still in flight.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.components.homepage.HomePageContentAPI;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.homepage.HomePage;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.CarouselCompletionDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

@SuppressWarnings("all")
public class NewClientHomeViewModel extends AbstractViewModel implements HomePageContentAPI {
    private MutableLiveData<UserProfile> userProfileData = new MutableLiveData<>();
    private MutableLiveData<List<WorkOrderSearch>> workOrders = new MutableLiveData<>();
    private MutableLiveData<WorkOrderData> workOrderData = new MutableLiveData<>();
    private MutableLiveData<HomePage> homePageLayoutData = new MutableLiveData<>();

    /**
     * Key type of pendingRequests. Redeclaring equals and hashCode makes value equality part of
     * the contract, and that equality decides whether two component calls are merged.
     */
    private static interface AbstractRequest {
        public void doRequest(Network.Callback callback);

        @Override
        public int hashCode();

        @Override
        public boolean equals(Object obj);
    }

    /**
     * A plain API call identified by HTTP method and path. Two Requests with equal strings count
     * as the same pending request.
     */
    private static class Request implements AbstractRequest {
        final String method;
        final String api;

        public Request(String method, String api) {
            this.method = method;
            this.api = api;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) { return true; }
            if (!(obj instanceof Request)) { return false; }

            Request o = (Request) obj;

            if (!Objects.equals(method, o.method)) { return false; }
            if (!Objects.equals(api, o.api)) { return false; }

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the null-tolerant hashes of method and path with the usual 31 multiplier,
            // which stays consistent with equals comparing the same two fields.
            int h = method != null ? method.hashCode() : 0;
            h = 31 * h + (api != null ? api.hashCode() : 0);
            return h;
        }

        @Override
        public void doRequest(Network.Callback callback) {
            Network.shared.request(method, api, true, false, callback);
        }
    }

    /**
     * Weather lookup keyed by exact coordinates. 51.5 and 51.50001 are different keys, so each
     * goes to the network separately.
     */
    private static class WeatherRequest implements AbstractRequest {
        final double lat;
        final double lng;

        public WeatherRequest(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) { return true; }
            if (!(obj instanceof WeatherRequest)) { return false; }

            WeatherRequest o = (WeatherRequest) obj;

            // Double.compare is used instead of ==, so NaN matches NaN and 0.0 differs from -0.0,
            // which agrees with the bit-based hashCode below.
            if (Double.compare(lat, o.lat) != 0) { return false; }
            if (Double.compare(lng, o.lng) != 0) { return false; }

            return true;
        }

        @Override
        public int hashCode() {
            long temp;
            // Folds each 64-bit double pattern into 32 bits by XOR-ing its high and low halves,
            // the same scheme Double.hashCode uses, then combines the two.
            temp = Double.doubleToLongBits(lat);
            int h = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(lng);
            h = 31 * h + (int) (temp ^ (temp >>> 32));
            return h;
        }

        @Override
        public void doRequest(Network.Callback callback) {
            Network.shared.requestWeather(lat, lng, callback);
        }
    }

    /**
     * One waiting caller. The requestor identifies who asked so removeRequest can find it, and
     * result receives the outcome.
     */
    private static class Response {
        final Object requestor;
        final Callback<JSONObject> result;

        public Response(Object requestor, Callback<JSONObject> result) {
            this.requestor = requestor;
            this.result = result;
        }
    }

    /**
     * Holds a list of waiting callbacks for each request currently in flight. An entry is created
     * by the first caller and removed when the answer arrives.
     */
    private HashMap<AbstractRequest, ArrayList<Response>> pendingRequests = new HashMap<>();

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(UserProfile result) {
                // Each step starts only after the previous one stores its result, so one failure
                // stops every later step.
                userProfileData.setValue(result);
                loadAllWorkOrders();
            }
        });
    }

    private void loadAllWorkOrders() {
        ProfileStore.shared.getAllWorkOrders(false, new Callback<List<WorkOrderSearch>>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(List<WorkOrderSearch> result) {
                workOrders.setValue(result);
                loadWorkOrderData();
            }
        });
    }

    private void loadWorkOrderData() {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail result) {
                workOrderData.setValue(result);
                // A null work order is published as is, and no home layout is requested for it.
                if (result == null) {
                    return;
                }
                loadHomePageLayout(result);
            }
        });
    }

    private void loadHomePageLayout(WorkOrderData workOrder) {
        // The current work order's id selects which layout is fetched.
        Network.shared.request("GET", "app-home/work-orders/" + workOrder.getId() + "/subsections", true,true, new Network.Callback() {
            @Override
            public void success(int statusCode, Object result) {
                HomePage home = new HomePage((JSONObject) result);
                homePageLayoutData.setValue(home);
                CarouselCompletionDatabase.shared.load(home);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    /**
     * The first caller for a key creates its list and triggers the network call, and later callers
     * with an equal key only join that list. For example, two components asking for GET
     * "weather-tips" produce one network request and two success calls.
     */
    private void enqueueRequest(Object requestor, AbstractRequest request, Callback<JSONObject> result) {
        ArrayList<Response> list;

        Response response = new Response(requestor, result);
        boolean doRequest = false;

        list = pendingRequests.get(request);
        if (list == null) {
            list = new ArrayList<>();
            pendingRequests.put(request, list);
            doRequest = true;
        }
        list.add(response);

        // The completion callback looks the list up again when the answer arrives. Callers that
        // joined while the call was in flight are notified, and callers removed by removeRequest
        // are not.
        if (doRequest) request.doRequest(new Network.Callback() {
            @Override
            public void success(int statusCode, Object result) {
                ArrayList<Response> list = pendingRequests.get(request);
                if (list != null) {
                    // The entry is dropped before callbacks run. A callback that repeats the same
                    // request therefore starts a fresh network call instead of joining the
                    // finished one.
                    pendingRequests.remove(request);
                    JSONObject returnValue = (JSONObject) result;
                    for (Response response: list) {
                        response.result.success(returnValue);
                    }
                }
            }

            @Override
            public void failure(NetworkError error) {
                ArrayList<Response> list = pendingRequests.get(request);
                if (list != null) {
                    pendingRequests.remove(request);
                    for (Response response: list) {
                        response.result.failure(error);
                    }
                }
            }
        });
    }

    @Override
    public void componentRequest(Object requestor, String method, String api, Callback<JSONObject> result) {
        enqueueRequest(requestor, new Request(method, api), result);
    }

    @Override
    public void componentWeatherRequest(Object requestor, double latitude, double longitude, Callback<JSONObject> result) {
        enqueueRequest(requestor, new WeatherRequest(latitude, longitude), result);
    }

    @Override
    public void removeRequest(Object requestor) {
        // Removes only this requestor's callbacks. The request stays in flight and its entry stays
        // in the map even if its list becomes empty, so a later equal request joins that entry and
        // waits for the same answer. Each stored requestor must be non-null, since equals is
        // called on it.
        for (Map.Entry<AbstractRequest, ArrayList<Response>> entry: pendingRequests.entrySet()) {
            Iterator<Response> responseIterator = entry.getValue().iterator();
            while (responseIterator.hasNext()) {
                Response response = responseIterator.next();
                if (response.requestor.equals(requestor)) {
                    responseIterator.remove();
                }
             }
        }
    }

    // GETTERS

    public MutableLiveData<UserProfile> getUserProfileData() { return userProfileData; }

    public MutableLiveData<WorkOrderData> getWorkOrderData() { return workOrderData; }

    public MutableLiveData<List<WorkOrderSearch>> getWorkOrders() { return workOrders; }

    public MutableLiveData<HomePage> getHomePageLayoutData() { return homePageLayoutData; }

    /**
     * These snapshot getters return null until the matching load step has completed.
     */
    public UserProfile getUserProfile() { return userProfileData.getValue(); }
    public WorkOrderData getWorkOrder() { return workOrderData.getValue(); }
    public HomePage getHomePage() { return homePageLayoutData.getValue(); }
}
