/*
 * Searches the logged-in user's work orders as host and publishes a stage-filtered list through
 * LiveData. setSearch stores the latest type and text, and it posts a delayed doSearch on the main
 * looper only when none is pending. While a search is pending, later calls only overwrite the
 * stored values. doSearch resolves the user and builds either a full-list request or a text query.
 * When the text matches the cached request it reuses that list. Results are registered with the
 * channel search helper and filtered by stage. filterResultsByType or a failure clears the pending
 * flag. A text query disables stage filtering, which observers learn through queryVisibleLiveData.
 */
package com.gartavex.gartavex.ViewModels;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.data.workorder.WorkOrderSearchList;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.network.WorkOrderChannelSearch;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.URLParser;

import java.util.ArrayList;

import org.json.JSONObject;

public class SelectClientViewModel extends AbstractViewModel {
    /**
     * Delay in milliseconds between the first setSearch of a burst and the search it triggers.
     */
    private static final long THROTTLE = 500;

    public enum SearchType {
        SEARCHALL,
        SEARCHNEW,
        SEARCHCURRENT,
        SEARCHPAST
    };

    private Handler handler;

    private SearchType searchType = SearchType.SEARCHALL;
    private String search = null;
    /**
     * True from posting until filterResultsByType or a failure callback clears it; while true,
     * setSearch only records values.
     */
    private boolean handlerQueued;

    /**
     * Text the cached list was requested with, paired with lastWorkOrderList.
     */
    private String lastSearch;
    private WorkOrderSearchList lastWorkOrderList;

    private MutableLiveData<ArrayList<WorkOrderSearch>> workOrderLiveData;
    private MutableLiveData<Boolean> queryVisibleLiveData;

    public SelectClientViewModel() {
        handler = new Handler(Looper.getMainLooper());

        workOrderLiveData = new MutableLiveData<>();
        workOrderLiveData.setValue(null);

        queryVisibleLiveData = new MutableLiveData<>();
        queryVisibleLiveData.setValue(true);

        // runNetworkRequest has an empty body, so no results appear until setSearch is called.
        runNetworkRequest();
    }

    @Override
    public void runNetworkRequest() {
    }

    public synchronized void setSearch(SearchType searchType, String search) {
        this.search = search;
        this.searchType = searchType;

        // For example, setSearch with "a" at 0 ms and with "ab" at 100 ms posts one doSearch,
        // which runs at about 500 ms and searches "ab".
        if (!handlerQueued) {
            handlerQueued = true;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doSearch();
                }
            }, THROTTLE);
        }
    }

    /**
     * Null-safe equality: two nulls count as equal, and one null against a non-null string does
     * not.
     */
    private static boolean equalStrings(String string1, String string2) {
        if (string1 == string2)
            return true;

        if (string1 == null || string2 == null)
            return false;

        return string1.equals(string2);
    }

    private synchronized void doSearch() {
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile profile) {
                SearchType thisSearchType = searchType;
                String request;

                // Null or empty text lists all work orders and keeps the type filter active.
                if (search == null || search.length() == 0) {
                    request = "users/" + profile.getId() + "/work-orders?per_page=900&as_host=1";
                    queryVisibleLiveData.setValue(true);
                } else {
                    thisSearchType = SearchType.SEARCHALL; // When we query use all work orders

                    request = "users/" + profile.getId() + "/work-orders?per_page=900&query=" +
                            URLParser.urlEncode(search) + "&as_host=1";
                    queryVisibleLiveData.setValue(false);
                }

                // With unchanged text, for example empty text while switching from SEARCHNEW to
                // SEARCHPAST, the cached list is refiltered without a network call; null and empty
                // text do not match each other here.
                if (equalStrings(search, lastSearch) && lastWorkOrderList != null) {
                    filterResultsByType(thisSearchType, lastWorkOrderList);
                } else {
                    // Captured so the callback filters and tags the cache with the values this
                    // request was made for.
                    final SearchType finalThisSearchType = thisSearchType;
                    final String requestSearch = search;

                    Network.shared.request("GET", request, true, false, new Network.Callback() {
                        @Override
                        public void success(int responseCode, Object responseObject) {
                            // The cache is tagged with the text the request was made for. Text
                            // set during the request is searched afterwards.
                            lastSearch = requestSearch;
                            lastWorkOrderList = new WorkOrderSearchList((JSONObject) responseObject);

                            // Every returned work order is handed to the channel search helper
                            // before filtering.
                            for (WorkOrderSearch workOrder : lastWorkOrderList.getWorkOrders())
                                WorkOrderChannelSearch.shared.addWorkOrder(workOrder);

                            filterResultsByType(finalThisSearchType, lastWorkOrderList);

                            // filterResultsByType has just cleared handlerQueued, so this
                            // setSearch posts a fresh delayed search for the newer text.
                            if (!equalStrings(search, requestSearch))
                                setSearch(searchType, search);
                        }

                        @Override
                        public void failure(NetworkError error) {
                            // On a failed request, handlerQueued is cleared so later setSearch
                            // calls can post a new search.
                            handlerQueued = false;
                            handleError(error);
                        }
                    });
                }
            }

            @Override
            public void failure(NetworkError error) {
                // A failed user lookup also reopens the throttle so the next setSearch can post
                // again.
                handlerQueued = false;
                handleError(error);
            }
        });
    }

    /**
     * Builds a new list on each call, and SEARCHALL keeps every entry; for example, with
     * SEARCHCURRENT and no query, only work orders whose stage is "Started" in any letter case are
     * kept.
     */
    private synchronized void filterResultsByType(SearchType searchType, WorkOrderSearchList workOrderList) {
        ArrayList<WorkOrderSearch> workOrderArrayList = new ArrayList<>();

        for (WorkOrderSearch workOrder : workOrderList.getWorkOrders()) {
            // Filter by stage if they selected new/current/past and it isn't a query
            if (queryVisibleLiveData.getValue()) {
                String stage = workOrder.getStage();
                if (searchType == SearchType.SEARCHNEW && !stage.equalsIgnoreCase("Client Notified"))
                    continue;
                if (searchType == SearchType.SEARCHCURRENT && !stage.equalsIgnoreCase("Started"))
                    continue;
                if (searchType == SearchType.SEARCHPAST && !stage.equalsIgnoreCase("Closed"))
                    continue;
            }

            workOrderArrayList.add(workOrder);
        }

        workOrderLiveData.setValue(workOrderArrayList);
        // Clearing the flag here ends the pending search, whether the list came from the cache or
        // the network.
        handlerQueued = false;
    }

    public MutableLiveData<ArrayList<WorkOrderSearch>> getWorkOrderLiveData() {
        return workOrderLiveData;
    }

    public MutableLiveData<Boolean> getQueryVisibleLiveData() {
        return queryVisibleLiveData;
    }
}
