/*
 * Creates or updates a timesheet for the logged-in user. Each public method first looks up the
 * logged-in user, then passes its id to a private overload of the same name. That overload builds
 * a string-valued body and sends a POST to users/{id}/timesheets or a PATCH to
 * users/{id}/timesheets/{timesheetID}. savedResultsLiveData starts null and becomes true on each
 * successful save, while failures go to handleError.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateTimeUtils;

import java.util.Date;
import java.util.HashMap;

public class EditTimesheetViewModel extends AbstractViewModel {

    private MutableLiveData<Boolean> savedResultsLiveData;

    public EditTimesheetViewModel() {
        savedResultsLiveData = new MutableLiveData<>();
        savedResultsLiveData.setValue(null);
    }

    @Override
    public void runNetworkRequest() {

    }

    //region User
    public void createUserTimesheet(int bookingID, String type, Date startDate, Date endDate, String serviceType, String note) {

        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile data) {
                String userID = data.getId();
                // Calls the private overload that takes the user id string first; this is not
                // recursion into the same method.
                createUserTimesheet(userID, bookingID, type, startDate, endDate, serviceType, note);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public void updateUserTimesheet(int timesheetID, int bookingID, String type, Date startDate, Date endDate, String serviceType, String note) {
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile data) {
                String userID = data.getId();
                // Like create, this resolves to the private overload, with the user id placed
                // ahead of the timesheet id.
                updateUserTimesheet(userID, timesheetID, bookingID, type, startDate, endDate, serviceType, note);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void updateUserTimesheet(String userID, int timesheetID, int bookingID, String type, Date startDate, Date endDate, String serviceType, String note) {
        String url = "users/" + userID + "/timesheets/" + timesheetID;

        HashMap<String, String> body = new HashMap<>();
        body.put("type", type);
        body.put("service_type", serviceType);
        // A bookingID of 0 means no booking, so the key is left out; otherwise it is sent as a
        // decimal string, e.g. 42 becomes "42".
        if (bookingID != 0)
            body.put("booking_id", Integer.toString(bookingID));
        // start_date is always sent as an ISO date-time; end_date is added only when endDate is
        // non-null.
        body.put("start_date", DateTimeUtils.formatISODateTime(startDate));
        if (endDate != null)
            body.put("end_date", DateTimeUtils.formatISODateTime(endDate));
        // An empty note is treated like a null one, so the key is left out rather than sent blank.
        if (note != null && note.length() > 0)
            body.put("note", note);

        // The PATCH body carries only the keys put above, so any field left out is simply not
        // sent.
        Network.shared.request("PATCH", url, true, false, body, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                savedResultsLiveData.setValue(true);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    /**
     * Builds the body with the same rules as the update; only the method and the URL without a
     * timesheet id differ.
     */
    private void createUserTimesheet(String userID, int bookingID, String type, Date startDate, Date endDate, String serviceType, String note) {
        String url = "users/" + userID + "/timesheets";

        HashMap<String, String> body = new HashMap<>();
        body.put("type", type);
        body.put("service_type", serviceType);
        if (bookingID != 0)
            body.put("booking_id", Integer.toString(bookingID));
        body.put("start_date", DateTimeUtils.formatISODateTime(startDate));
        if (endDate != null)
            body.put("end_date", DateTimeUtils.formatISODateTime(endDate));
        if (note != null && note.length() > 0)
            body.put("note", note);

        Network.shared.request("POST", url, true, false, body , new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                // Set true after every successful create; the response body is not read.
                savedResultsLiveData.setValue(true);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }
    //endregion

    // region Getters
    public MutableLiveData<Boolean> getSavedResultsLiveData() {
        return savedResultsLiveData;
    }
    // endregion
}
