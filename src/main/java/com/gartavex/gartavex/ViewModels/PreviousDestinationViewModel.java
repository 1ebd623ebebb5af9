/*
 * Loads one work order's details together with the client profile and publishes each through its
 * own LiveData. setWorkOrderID stores the id and immediately starts both requests.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

public class PreviousDestinationViewModel extends AbstractViewModel {

    /**
     * Stays 0 until setWorkOrderID is called; runNetworkRequest uses whatever value is stored.
     */
    private int workOrderID;
    private MutableLiveData<WorkOrderDetail> workOrderLiveData;
    private MutableLiveData<UserProfile> userProfileLiveData;

    public PreviousDestinationViewModel() {
        super();

        workOrderLiveData = new MutableLiveData<>();
        workOrderLiveData.setValue(null);

        userProfileLiveData = new MutableLiveData<>();
        userProfileLiveData.setValue(null);
    }

    public void setWorkOrderID(int workOrderID) {
        this.workOrderID = workOrderID;
        runNetworkRequest();
    }

    @Override
    public void runNetworkRequest() {
        // The two requests run independently: their results may arrive in either order, one may
        // succeed while the other fails, and each failure reaches handleError on its own.
        ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError e) {
                handleError(e);
            }

            @Override
            public void success(WorkOrderDetail workOrderDetail) {
                workOrderLiveData.setValue(workOrderDetail);
            }
        });

        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError e) {
                handleError(e);
            }

            @Override
            public void success(UserProfile userProfile) {
                userProfileLiveData.setValue(userProfile);
            }
        });

    }

    public MutableLiveData<WorkOrderDetail> getWorkOrderLiveData() {
        return workOrderLiveData;
    }

    public MutableLiveData<UserProfile> getUserProfileLiveData() {
        return userProfileLiveData;
    }
}
