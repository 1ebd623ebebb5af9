/*
 * Loads two independent pieces of data for an inactive client: the list of all their work orders
 * and their profile. runNetworkRequest starts both requests at once with no ordering between them,
 * so either LiveData can fill first. A failure in one does not cancel the other, and each failure
 * is passed to handleError.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import java.util.List;

public class InactiveClientViewModel extends AbstractViewModel {

    private MutableLiveData<List<WorkOrderSearch>> resultsLiveData;
    private MutableLiveData<UserProfile> userProfileLiveData;

    /**
     * Both fields start as null, so observers can show a loading state until the matching request
     * succeeds.
     */
    public InactiveClientViewModel() {
        resultsLiveData = new MutableLiveData<>();
        resultsLiveData.setValue(null);
        userProfileLiveData = new MutableLiveData<>();
        userProfileLiveData.setValue(null);
    }

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getAllWorkOrders(false, new Callback<List<WorkOrderSearch>>() {
            @Override
            public void success(List<WorkOrderSearch> data) {
                // The list is published exactly as received from the profile store, with no
                // filtering.
                resultsLiveData.setValue(data);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });

        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile data) {
                userProfileLiveData.setValue(data);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<List<WorkOrderSearch>> getResultsLiveData() {
        return resultsLiveData;
    }

    public MutableLiveData<UserProfile> getUserProfileLiveData() {
        return userProfileLiveData;
    }
}
