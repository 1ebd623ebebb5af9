/*
 * Loads the client's profile screen state. The constructor sets every LiveData to null, then
 * starts four independent requests: the client profile, the client's work order, the list of all
 * work orders, and the feature policy. Each request fills its own LiveData, and they can arrive in
 * any order. Null means "not loaded yet", as opposed to false. The work order is requested only
 * when a stored work order ID exists. deleteAvatarFile removes the avatar on the server and then
 * reloads all four.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import java.util.List;

public class ClientProfileViewModel extends AbstractViewModel
{
    private MutableLiveData<UserProfile> userProfileRecord = new MutableLiveData<>();
    private MutableLiveData<WorkOrderDetail> workOrderDetail = new MutableLiveData<>();
    private MutableLiveData<Boolean> hasWorkOrder = new MutableLiveData<>();
    private MutableLiveData<Boolean> isGartavexOne = new MutableLiveData<>();
    private MutableLiveData<Integer> workOrderCount = new MutableLiveData<>();
    private MutableLiveData<WorkOrderPolicy> workOrderPolicy = new MutableLiveData<>();

    public MutableLiveData<UserProfile> getUserProfileRecord() {
        return userProfileRecord;
    }
    public MutableLiveData<WorkOrderDetail> getWorkOrderDetail() {
        return workOrderDetail;
    }
    public MutableLiveData<Boolean> getHasWorkOrder() {
        return hasWorkOrder;
    }
    public MutableLiveData<Boolean> getIsGartavexOne() { return isGartavexOne; }
    public MutableLiveData<Integer> getWorkOrderCount() { return workOrderCount; }
    public MutableLiveData<WorkOrderPolicy> getWorkOrderPolicy() { return workOrderPolicy; }
    
    public ClientProfileViewModel()
    {
        // Null stands for "not loaded yet", so observers can tell hasWorkOrder and isGartavexOne
        // being unknown apart from false.
        userProfileRecord.setValue(null);
        workOrderCount.setValue(null);
        hasWorkOrder.setValue(null);
        workOrderDetail.setValue(null);
        isGartavexOne.setValue(null);
        workOrderPolicy.setValue(null);
        // Loading starts as soon as the view model is created, with no separate call needed.
        runNetworkRequest();
    }
    
    @Override
    public void runNetworkRequest()
    {
        ProfileStore.shared.getClientProfile(true, new Callback<UserProfile>() {
            @Override
            public void success(UserProfile success) {
                userProfileRecord.setValue(success);
            }

            @Override
            public void failure(NetworkError failure) {
                handleError(failure);
            }
        });

        // An ID of zero means the client has no work order. Both flags are set to false at once,
        // no request is made, and workOrderDetail stays null.
        final int workOrderID = ProfileStore.shared.getClientWorkOrderID();
        if (workOrderID == 0) {
            isGartavexOne.setValue(false);
            hasWorkOrder.setValue(false);
        } else {
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                @Override
                public void failure(NetworkError failure) {
                    handleError(failure);
                }
    
                @Override
                public void success(WorkOrderDetail wodata) {
                    workOrderDetail.setValue(wodata);
                    // The flag comes from the loaded work order, so it is only true or false once
                    // that work order has arrived.
                    isGartavexOne.setValue(wodata.isGartavexOne());
                    hasWorkOrder.setValue(true);
                }
            });
        }

        ProfileStore.shared.getAllWorkOrders(false, new Callback<List<WorkOrderSearch>>() {
            @Override
            public void success(List<WorkOrderSearch> success) {
                // Only the list size is kept: three results publish 3.
                workOrderCount.setValue(success.size());
            }

            @Override
            public void failure(NetworkError failure) {
                handleError(failure);
            }
        });

        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void success(WorkOrderPolicy success) { workOrderPolicy.setValue(success); }

            @Override
            public void failure(NetworkError failure) {
                handleError(failure);
            }
        });
    }

    /**
     * Call this only after the profile has loaded, because userProfileRecord.getValue() is null
     * until the first profile success.
     */
    public void deleteAvatarFile()
    {
        final String path = "users/" + userProfileRecord.getValue().getId() + "/avatar";
        Network.shared.request("DELETE", path, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                // After the delete, all four requests run again, so the profile shows its new
                // avatar state.
                runNetworkRequest();
            }

            @Override
            public void failure(NetworkError failure) {
                handleError(failure);
            }
        });
    }
}
