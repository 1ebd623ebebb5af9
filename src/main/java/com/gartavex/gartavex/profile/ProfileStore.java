/*
 * Keeps the signed-in user's id and role, a cache of fetched user profiles, and the client and
 * work order a host has chosen, and wraps the profile and work-order endpoints of Network.shared.
 * Every fetch is asynchronous: the request's success callback parses the JSON into a data object,
 * updates shared state where needed, then passes the object to the caller's callback. Calls that
 * need the logged-in user, such as setClientWorkOrderID and getAll, first call getLoggedInUser and
 * start their own request from its success callback. Choosing a work order goes through
 * getWorkOrder to ThemeStore and then to FeatureStore, which completes the caller's Finish
 * callback.
 */
package com.gartavex.gartavex.profile;

import android.util.Log;

import com.gartavex.gartavex.data.MetaData;
import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.data.workorder.WorkOrderSearchList;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.CacheTable;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Finish;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileStore {
    /**
     * Single instance for the whole app; the private constructor keeps other code from creating
     * more.
     */
    public static final ProfileStore shared = new ProfileStore();

    /**
     * Null until a getLoggedInUser request succeeds, and reset to null by flush.
     */
    private String loggedInUserID;
    private UserProfile.RoleType loggedInRole;
    /**
     * While set, the next profile fetch bypasses the cache even when the caller did not force a
     * refresh.
     */
    private boolean refreshUserData;

    /**
     * Profiles keyed by user id, filled by getLoggedInUser and getDetail and read synchronously by
     * getDetailImmediate.
     */
    private final CacheTable<String, UserProfile> storedUserData = new CacheTable<>();

    private ProfileStore() {
    }

    /**
     * Forgets the logged-in identity and the hosted selection; clearHosted also resets
     * FeatureStore.
     */
    public void flush() {
        loggedInUserID = null;
        loggedInRole = null;
        clearHosted();
    }

    /**
     * Only a successful fetch clears the flag, so it stays set after a failed request and the next
     * attempt also skips the cache.
     */
    public void refreshUserData() { refreshUserData = true; }

    public void getLoggedInUser(boolean forceRefresh, Callback<UserProfile> callback) {
        // Caching is used only when both flags are false; for example forceRefresh false with
        // refreshUserData true gives isCachable false.
        boolean isCachable = !forceRefresh && !refreshUserData;
        Network.shared.request(
                "GET",
                "users/profile",
                true,
                isCachable,
                new Network.Callback() {
                    @Override
                    public void success(int code, Object json) {
                        refreshUserData = false;
                        UserProfile loggedInProfile = new UserProfile(
                                (JSONObject) json
                        );
                        // Id and role are stored before the cache write and the callback, so code
                        // inside the callback can already rely on isLoggedInUser and isClient.
                        loggedInUserID = loggedInProfile.getId();
                        loggedInRole = loggedInProfile.getRoleType();

                        storedUserData.put(loggedInUserID, loggedInProfile);

                        callback.success(loggedInProfile);
                    }
                    @Override
                    public void failure(NetworkError error) {
                        callback.failure(error);
                    }
                });
    }

    public void getLoggedInUser(Callback<UserProfile> callback) {
        getLoggedInUser(false, callback);
    }

    public UserProfile.RoleType getLoggedInRole() { return loggedInRole; }

    public void getDetail(User user, boolean forceRefresh, Callback<UserProfile> callback) {
        getDetail(user.getId(), forceRefresh, callback);
    }

    /**
     * forceRefresh is inverted into the cacheable flag, and the parsed profile is cached under the
     * requested userID rather than under an id read from the payload.
     */
    public void getDetail(String userID, boolean forceRefresh, Callback<UserProfile> callback) {
        String path = "users/" + userID;
        Network.shared.request(
                "GET",
                path,
                true,
                !forceRefresh,
                new Network.Callback() {
                    @Override
                    public void success(int code, Object json) {
                        UserProfile payload = new UserProfile(
                                (JSONObject) json
                        );
                        storedUserData.put(userID, payload);
                        callback.success(payload);
                    }
                    @Override
                    public void failure(NetworkError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * Makes no request; it returns what the last successful getLoggedInUser or getDetail stored
     * for this id.
     */
    public UserProfile getDetailImmediate(String userID) {
        return storedUserData.get(userID);
    }

    /**
     * Returns false before any login fetch or after flush; userID itself must not be null because
     * contentEquals is called on it.
     */
    public boolean isLoggedInUser(String userID) {
        if(loggedInUserID == null) {
            return false;
        }
        return userID.contentEquals(loggedInUserID);
    }

    public boolean isClient() {
        return loggedInRole == UserProfile.RoleType.CLIENT;
    }

    //NOTE: only hosts can set hosted clients
    public void setHosted(
            String hostedUserID,
            int workOrderID,
            Finish<Boolean> callback) {
        // Any role other than a confirmed host gets success(false), and no hosted state changes.
        if (loggedInRole == null ||
                loggedInRole != UserProfile.RoleType.HOST) {
            callback.success(false);
            return;
        }
        // Hosted state is set before the theme load, so inClientHostedMode is already true even if
        // that load fails.
        this.hostedClientUserID = hostedUserID;
        this.workOrderID = workOrderID;
        setClientWorkOrderTheme(workOrderID, callback);
    }

    /**
     * A workOrderID of 0 means no work order, which getClientWorkOrder checks for.
     */
    public void clearHosted() {
        hostedClientUserID = null;
        workOrderID = 0;
        FeatureStore.shared.reset();
    }

    /**
     * A non-null value is what marks hosted mode; workOrderID holds the selected work order, with
     * 0 for none.
     */
    private String hostedClientUserID;
    private int workOrderID;

    public boolean inClientHostedMode() {
        return hostedClientUserID != null;
    }

    /**
     * Stores the id at once, then looks up the logged-in user and sends a select PATCH for that
     * user; either PATCH outcome goes on to load the work order, and only a failed user lookup
     * reports false without loading.
     */
    public void setClientWorkOrderID(int id, Finish<Boolean> callback) {
        workOrderID = id;

        getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError error) {
                callback.success(false);
            }

            @Override
            public void success(UserProfile json) {
                String path = "users/" + json.getId() + "/work-orders/" + id + "/select";

                Network.shared.request(
                        "PATCH",
                        path,
                        true,
                        true,
                        new Network.Callback() {
                            @Override
                            public void failure(NetworkError error) {
                                // A failed PATCH is not reported; the work order is loaded all the
                                // same.
                                loadWorkOrderData(callback);
                            }
                            @Override
                            public void success(int code, Object json) {
                                loadWorkOrderData(callback);
                            }
                        });
            }
        });
    }

    /**
     * Reads the workOrderID field when it runs; the theme is applied only if the detail fetch
     * succeeds, but FeatureStore always loads and completes the callback.
     */
    private void loadWorkOrderData(Finish<Boolean> callback) {
        getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                FeatureStore.shared.loadWorkOrder(workOrderID, callback);
            }

            @Override
            public void success(WorkOrderDetail json) {
                ThemeStore.shared.setThemeFromWorkOrder(json);
                FeatureStore.shared.loadWorkOrder(workOrderID, callback);
            }
        });
    }

    //NOTE: for when we are hosted by host, and client theme is apart of selected work order,
    //      not chosen by the user
    public void setClientWorkOrderTheme(int id, Finish<Boolean> callback) {

        // Follows the same path as loadWorkOrderData, but takes the id as a parameter and leaves
        // the workOrderID field to the caller.
        getWorkOrder(id, false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                FeatureStore.shared.loadWorkOrder(id, callback);
            }

            @Override
            public void success(WorkOrderDetail json) {
                ThemeStore.shared.setThemeFromWorkOrder(json);
                FeatureStore.shared.loadWorkOrder(id, callback);
            }
        });
    }

    public int getClientWorkOrderID() {
        return workOrderID;
    }

    /**
     * A client uses its own id and a host in hosted mode uses the hosted id; for example, a host
     * with hostedClientUserID "42" fetches users/42. With neither, the request fails without a
     * network call.
     */
    public void getClientProfile(boolean forceRefresh, Callback<UserProfile> callback) {
        String clientUserID = "";

        if (loggedInRole == UserProfile.RoleType.CLIENT) {
            clientUserID = loggedInUserID;
        }
        else if (hostedClientUserID != null) {
            clientUserID = hostedClientUserID;
        }
        else {
            Log.e("Gartavex","Client ID not set. Either not in hosted mode or user logged out.");
            callback.failure(new NetworkError(new RuntimeException("Client ID not set. Either not in hosted mode or user logged out.")));
            return;
        }

        getDetail(clientUserID, forceRefresh, callback);
    }

    public void getClientProfile(Callback<UserProfile> callback) {
        getClientProfile(false, callback);
    }

    /**
     * The parameter shadows the workOrderID field, and the result is not cached in this class.
     */
    public void getWorkOrder(int workOrderID, boolean forceRefresh, Callback<WorkOrderDetail> callback) {
        String path = "work-orders/" + workOrderID;
        Network.shared.request(
                "GET",
                path,
                true,
                !forceRefresh,
                new Network.Callback() {
                    @Override
                    public void success(int code, Object json) {
                        WorkOrderDetail payload = new WorkOrderDetail(
                                (JSONObject) json
                        );
                        callback.success(payload);
                    }
                    @Override
                    public void failure(NetworkError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * For example, userID "7", page 2, perPage 200 and asHost true build
     * "users/7/work-orders?per_page=200&page=2&as_host=1".
     */
    private static void getWorkOrdersForUserID(
            String userID,
            boolean forceRefresh,
            boolean asHost,
            int page,
            int perPage,
            Callback<WorkOrderSearchList> callback) {
        String path = "users/" + userID + "/work-orders";
        path += "?per_page=" + perPage + "&page=" + page;
        if (asHost) {
            path += "&as_host=1";
        }

        Network.shared.request(
                "GET",
                path,
                true,
                !forceRefresh,
                new Network.Callback() {
                    @Override
                    public void success(int code, Object json) {
                        WorkOrderSearchList payload = new WorkOrderSearchList(
                                (JSONObject) json
                        );
                        callback.success(payload);
                    }
                    @Override
                    public void failure(NetworkError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * Recursive pager: each response appends to the shared list, then recurses with the next page
     * until the server's last page, then returns the whole list. Any page failure ends the
     * recursion with failure, and the items gathered so far are dropped.
     */
    private void appendList(
            String userID,
            int page,
            int npages,
            boolean asHost,
            boolean isActive,
            List<WorkOrderSearch> list,
            Callback<List<WorkOrderSearch>> callback) {
        if (page >= npages) {
            callback.success(list);
        }
        else {
            // Every page is fetched with forceRefresh true, and npages is passed as the per_page
            // size as well as the page limit.
            getWorkOrdersForUserID(
                    userID,
                    true,
                    asHost,
                    page,
                    npages,
                    new Callback<WorkOrderSearchList>() {
                @Override
                public void failure(NetworkError error) {
                    callback.failure(error);
                }

                @Override
                public void success(WorkOrderSearchList json) {
                    for(WorkOrderSearch workOrder: json.getWorkOrders()) {

                        // With isActive set, inactive work orders are skipped; otherwise every
                        // item is kept.
                        if(isActive && !workOrder.isActive()) {
                            continue;
                        }
                        list.add(workOrder);
                    }
                    // The next page is asked for until the server's last page.
                    MetaData meta = json.getMetaData();
                    // Passing npages ends the recursion on the next call; for example, with
                    // lastPage 3 pages 1, 2 and 3 are fetched, then 3 < 3 fails and the list is
                    // returned. A response without metadata stops after its own page.
                    appendList(
                            userID,
                            meta != null && page < meta.getLastPage() ? page + 1 : npages,
                            npages,
                            asHost,
                            isActive,
                            list,
                            callback
                    );
                }
            });
        }
    }

    /**
     * Paging starts at page 1 with a limit of 200 and a fresh list owned by this request.
     */
    private void getAll(boolean asHost, boolean isActive, Callback<List<WorkOrderSearch>> callback) {
        getLoggedInUser(false, new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError error) {
                callback.failure(error);
            }

            @Override
            public void success(UserProfile json) {
                appendList(
                        json.getId(),
                        1,
                        200,
                        asHost,
                        isActive,
                        new ArrayList<WorkOrderSearch>(),
                        callback
                );
            }
        });
    }

    /**
     * isActive false keeps every work order, active or not.
     */
    public void getAllWorkOrders(boolean asHost, Callback<List<WorkOrderSearch>> callback) {
        getAll(asHost, false, callback);
    }

    /**
     * Fails at once when no work order has been selected, since 0 means none.
     */
    public void getClientWorkOrder(boolean forceRefresh, Callback<WorkOrderDetail> callback) {
        if (workOrderID == 0) {
            callback.failure(new NetworkError(new RuntimeException("Work order not set")));
            return;
        }
        getWorkOrder(workOrderID, forceRefresh, callback);
    }

    public void getClientWorkOrder(Callback<WorkOrderDetail> callback) {
        if (workOrderID == 0) {
            callback.failure(new NetworkError(new RuntimeException("Work order not set")));
            return;
        }
        getWorkOrder(workOrderID, false, callback);
    }

}
