/*
 * Pages through the logged-in user's call log for their RPN number and publishes the records,
 * optionally narrowed to missed calls, as LiveData. runNetworkRequest fetches the profile, stores
 * the RPN id and triggers loadFirstPage, and loadNextPage then appends later pages to data. After
 * every load or filter change, filter() rebuilds filterData from data and a new PageData carrying
 * the paging state is posted. canLoadMore is a single in-flight guard shared by all requests.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.RPNPhoneNumber;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.rpn.CallLog;
import com.gartavex.gartavex.data.rpn.CallRecord;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhoneRecentCallsModel extends AbstractViewModel {

    /**
     * Snapshot handed to observers: the paging position, the end flag and the list to show. Its
     * data is the model's own filterData list, not a copy, so a later filter() call also changes
     * the contents of snapshots posted earlier.
     */
    public static class PageData {
        public final boolean atEnd;
        public final int curPage;
        public final int totPage;
        public final List<CallRecord> data;

        private PageData(boolean atEnd, int curPage, int totPage, List<CallRecord> data) {
            this.atEnd = atEnd;
            this.curPage = curPage;
            this.totPage = totPage;
            this.data = data;
        }
    }

    private MutableLiveData<UserProfile> userProfileLiveData;
    private MutableLiveData<Boolean> hasRPNLiveData;
    private MutableLiveData<PageData> callLogLiveData;
    private int rpnID;
    private int curPage;
    private int totPage;
    private boolean isMissedFilter;
    /**
     * Blocks loadNextPage while a request is pending; it is set false before each request and true
     * again when the request finishes either way. It starts false and stays false when the user
     * has no RPN, so paging never begins in that case.
     */
    private boolean canLoadMore = false;
    private boolean atEnd = false;
    private static final int PAGE_SIZE = 20;
    /**
     * data holds every record fetched so far, in the order received; filterData is derived from it
     * by filter() and is what observers receive.
     */
    private ArrayList<CallRecord> data;
    private ArrayList<CallRecord> filterData;

    public PhoneRecentCallsModel() {
        super();
        curPage = 0;
        totPage = 0;
        data = new ArrayList<>();
        filterData = new ArrayList<>();

        userProfileLiveData = new MutableLiveData<>();
        userProfileLiveData.setValue(null);

        hasRPNLiveData = new MutableLiveData<>();
        hasRPNLiveData.setValue(null);

        callLogLiveData = new MutableLiveData<>();
        callLogLiveData.setValue(null);
    }

    @Override
    public void runNetworkRequest() {
        canLoadMore = false;
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError e) {
                canLoadMore = true;
                handleError(e);
            }

            @Override
            public void success(UserProfile userProfile) {
                userProfileLiveData.setValue(userProfile);

                RPNPhoneNumber rpnPhoneNumber = userProfile.getRpnPhoneNumber();
                // With no RPN number, hasRPNLiveData becomes false and no call log is requested,
                // so callLogLiveData stays null.
                if (rpnPhoneNumber == null) {
                    hasRPNLiveData.setValue(false);
                } else {
                    hasRPNLiveData.setValue(true);

                    rpnID = rpnPhoneNumber.getId();

                    loadFirstPage();
                }
            }
        });
    }

    /**
     * Rebuilds filterData in place from data and keeps the order: all records pass, or only those
     * whose missed() is true while the missed filter is on.
     */
    private void filter() {
        filterData.clear();
        for (CallRecord r : data) {
            if (isMissedFilter) {
                if (r.missed()) {
                    filterData.add(r);
                }
            } else {
                filterData.add(r);
            }
        }
    }

    private void loadFirstPage() {
        canLoadMore = false;

        String urlStr = "rpn/" + rpnID + "/call-logs?per_page=" + PAGE_SIZE + "&page=" + 1;
        Network.shared.request("GET", urlStr, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, Object data) {
                canLoadMore = true;
                CallLog log = new CallLog((JSONObject)data);
                // Replaces the list rather than appending to it, so a reload discards any pages
                // loaded earlier.
                PhoneRecentCallsModel.this.data = new ArrayList<>();
                for (CallRecord r : log.data) {
                    PhoneRecentCallsModel.this.data.add(r);
                }
                curPage = log.metaData.getCurrentPage();
                totPage = log.metaData.getLastPage();
                // For the first page the end is judged from the server's page counts: current page
                // 1 with last page 1 gives atEnd true, and loadNextPage will not fire.
                atEnd = curPage >= totPage;

                filter();
                PageData pageDataObject = new PageData(atEnd, curPage, totPage, filterData);
                callLogLiveData.setValue(pageDataObject);
            }

            @Override
            public void failure(NetworkError error) {
                canLoadMore = true;
                handleError(error);
            }
        });
    }

    /**
     * Requests the page after curPage and returns true. It returns false and makes no request when
     * the end was reached or another request is still pending.
     */
    public boolean loadNextPage() {
        boolean didRequest = false;

        if (!atEnd && canLoadMore) {
            canLoadMore = false;
            didRequest = true;

            // curPage is advanced before the response arrives and is then overwritten by the page
            // number the server reports, or stepped back if the request fails.
            curPage += 1;
            String urlStr = "rpn/" + rpnID + "/call-logs?per_page=" + PAGE_SIZE + "&page=" + curPage;
            Network.shared.request("GET", urlStr, true, false, new Network.Callback() {
                @Override
                public void success(int statusCode, Object data) {
                    canLoadMore = true;
                    CallLog log = new CallLog((JSONObject)data);
                    for (CallRecord r : log.data) {
                        PhoneRecentCallsModel.this.data.add(r);
                    }
                    curPage = log.metaData.getCurrentPage();
                    totPage = log.metaData.getLastPage();
                    // Later pages end only on an empty response. With 3 pages, loading page 3
                    // leaves atEnd false, the next call asks for page 4, and its empty result sets
                    // atEnd.
                    atEnd = log.data.length == 0;   // No new records

                    filter();
                    PageData pageDataObject = new PageData(atEnd, curPage, totPage, filterData);
                    callLogLiveData.setValue(pageDataObject);
                }

                @Override
                public void failure(NetworkError error) {
                    curPage -= 1;
                    canLoadMore = true;
                    handleError(error);
                }
            });
        }

        return didRequest;
    }

    public MutableLiveData<UserProfile> getUserProfileLiveData() {
        return userProfileLiveData;
    }

    public MutableLiveData<PageData> getCallLogLiveData() {
        return callLogLiveData;
    }

    /**
     * Changes only what is shown: no network request is made, the stored records are re-filtered,
     * and a PageData with the unchanged paging state is posted.
     */
    public void setMissedFilter(boolean filter) {
        isMissedFilter = filter;
        filter();
        PageData pageDataObject = new PageData(atEnd, curPage, totPage, filterData);
        callLogLiveData.setValue(pageDataObject);
    }
}
