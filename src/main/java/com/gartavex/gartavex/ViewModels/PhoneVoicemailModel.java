/*
 * Loads the logged-in user's RPN call log page by page, publishes only the records that carry a
 * voicemail, and deletes voicemails on request. runNetworkRequest fetches the profile and starts
 * loadFirstPage once an RPN id is known, and loadNextPage appends further pages. Each load or
 * deletion ends by posting a PageData built from filterData, which filter() derives from the full
 * record list data. canLoadMore guards the paging requests, while deleteCall does not check it.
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

public class PhoneVoicemailModel extends AbstractViewModel {

    /**
     * Observer snapshot whose data refers to the live filterData list, so later filtering or
     * deletion also alters the lists in snapshots already posted.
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
    /**
     * Starts false, so loadNextPage does nothing until a profile or page request has completed. It
     * stays false if the user has no RPN.
     */
    private boolean canLoadMore = false;
    private boolean atEnd = false;
    private static final int PAGE_SIZE = 20;
    private ArrayList<CallRecord> data;
    private ArrayList<CallRecord> filterData;

    public PhoneVoicemailModel() {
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
                // With no RPN, hasRPNLiveData is set false and no call log is requested, so
                // callLogLiveData stays null.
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
     * Keeps only records with a voicemail attached, in their original order. A fetched page with
     * no voicemails makes data grow while the visible list stays the same.
     */
    private void filter() {
        filterData.clear();
        for (CallRecord r : data) {
            if (r.voicemail != null) {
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
                // Replaces the list rather than appending to it, so a reload drops pages fetched
                // before.
                PhoneVoicemailModel.this.data = new ArrayList<>();
                for (CallRecord r : log.data) {
                    PhoneVoicemailModel.this.data.add(r);
                }
                curPage = log.metaData.getCurrentPage();
                totPage = log.metaData.getLastPage();
                // The first page ends paging when the server's current page is at or past its last
                // page, for example 1 of 1.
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

    public boolean loadNextPage() {
        boolean didRequest = false;

        // Returns false without a request when atEnd is set or another paging request is
        // outstanding.
        if (!atEnd && canLoadMore) {
            canLoadMore = false;
            didRequest = true;

            // Advanced before sending and stepped back on failure; on success it is overwritten by
            // the page number the server reports.
            curPage += 1;
            String urlStr = "rpn/" + rpnID + "/call-logs?per_page=" + PAGE_SIZE + "&page=" + curPage;
            Network.shared.request("GET", urlStr, true, false, new Network.Callback() {
                @Override
                public void success(int statusCode, Object data) {
                    canLoadMore = true;
                    CallLog log = new CallLog((JSONObject)data);
                    for (CallRecord r : log.data) {
                        PhoneVoicemailModel.this.data.add(r);
                    }
                    curPage = log.metaData.getCurrentPage();
                    totPage = log.metaData.getLastPage();
                    // The end is reached only on an empty page: after page 3 of 3, atEnd stays
                    // false until a request for page 4 comes back empty.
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

    /**
     * Removes the first entry with a matching id from each list separately, so data and filterData
     * agree without running filter() again, then posts a fresh snapshot. A list that holds no
     * match is left unchanged.
     */
    private void deleteFromInternalArrays(CallRecord cr) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).id == cr.id) {
                data.remove(i);
                break;
            }
        }

        for (int i = 0; i < filterData.size(); i++) {
            if (filterData.get(i).id == cr.id) {
                filterData.remove(i);
                break;
            }
        }

        PageData pageDataObject = new PageData(atEnd, curPage, totPage, filterData);
        callLogLiveData.setValue(pageDataObject);
    }

    /**
     * Requires cr.voicemail to be non-null, which holds for every record taken from filterData.
     * The local lists change only after the server reports success; on failure nothing is removed.
     */
    public void deleteCall(final CallRecord cr) {
        // For example, rpnID 7 and voicemail id 42 give rpn/7/voicemails/42.
        String urlStr = "rpn/" + rpnID + "/voicemails/" + cr.voicemail.id;
        Network.shared.request("DELETE", urlStr, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, Object data) {
                deleteFromInternalArrays(cr);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<UserProfile> getUserProfileLiveData() {
        return userProfileLiveData;
    }

    public MutableLiveData<PageData> getCallLogLiveData() {
        return callLogLiveData;
    }
}
