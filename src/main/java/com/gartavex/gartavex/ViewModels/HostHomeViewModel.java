/*
 * Supplies the host home screen with a formatted current date, the logged-in profile and the
 * record from users/{id}/today. The first load starts in the constructor, and each TimeService
 * callback reruns it, which also reformats the date string. onCleared unregisters the callback
 * before the base cleanup.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.TodayRecord;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.TimeService;

import java.util.Date;

import org.json.JSONObject;

public class HostHomeViewModel extends AbstractViewModel {

    private MutableLiveData<TodayRecord> todayRecord;
    private MutableLiveData<UserProfile> userProfileRecord;
    private MutableLiveData<String>      todaysDate;

    /**
     * Kept so the same Runnable can be passed to unregisterCallback in onCleared.
     */
    private Runnable timerTask;

    public HostHomeViewModel() {
        super();

        todayRecord = new MutableLiveData<>();
        todayRecord.setValue(null);

        userProfileRecord = new MutableLiveData<>();
        userProfileRecord.setValue(null);

        todaysDate = new MutableLiveData<>();
        // Formatted up front so a date is shown before any request finishes.
        todaysDate.setValue(DateFormatter.shared.formatLongDate(new Date()));

        timerTask = TimeService.shared.registerCallback(new Runnable() {
            @Override
            public void run() {

                runNetworkRequest();
            }
        });

        runNetworkRequest();
    }

    @Override
    protected void onCleared() {
        TimeService.shared.unregisterCallback(timerTask);
        super.onCleared();
    }

    @Override
    public void runNetworkRequest() {

        todaysDate.setValue(DateFormatter.shared.formatLongDate(new Date()));

        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile data) {

                // The profile is stored before the today request starts; a failed today request
                // leaves the earlier profile and record in place.
                userProfileRecord.setValue(data);
                getHomePageData(data);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void getHomePageData(UserProfile profile) {
        String url = "users/" + profile.getId() + "/today";
        Network.shared.request("GET", url, true, true, new Network.Callback() {
            @Override
            public void success(int httpCode, Object data) {

                JSONObject obj = (JSONObject) data;
                // Each successful load replaces the record with a new one parsed from the response
                // object.
                todayRecord.setValue(new TodayRecord(obj));
            }

            @Override
            public void failure(NetworkError error) {

                handleError(error);
            }
        });
    }

    public MutableLiveData<TodayRecord> getTodayRecord() {
        return todayRecord;
    }

    public MutableLiveData<UserProfile> getUserProfileRecord() {
        return userProfileRecord;
    }

    public MutableLiveData<String> getTodaysDate() {
        return todaysDate;
    }
}
