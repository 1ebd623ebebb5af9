/*
 * Loads the client profile and then one work order, publishes each as LiveData, and reports the
 * outcome through a Completion callback. Subclasses choose the work order by setting workOrderID
 * before calling start. A failure at either step goes to handleError, which may retry through
 * runNetworkRequest, and ends with done(false).
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

public abstract class AbstractWorkOrderViewModel extends AbstractViewModel {
    public interface Completion {
        /**
         * Upon completion of getting the work order
         *
         * @param complete if the calls succeeded properly or not.
         */
        void done(boolean complete);
    }

    private MutableLiveData<UserProfile> userProfileData;
    private MutableLiveData<WorkOrderData> workOrderRecord;
    /** The work order to load instead of the client's own (a past destination's); 0 for the client's. */
    protected int workOrderID;

    public AbstractWorkOrderViewModel() {
        userProfileData = new MutableLiveData<UserProfile>();
        userProfileData.setValue(null);

        workOrderRecord = new MutableLiveData<WorkOrderData>();
        workOrderRecord.setValue(null);
    }

    /**
     * The work order is requested only after the profile arrives, so userProfileData is set before
     * workOrderRecord; done(true) is reached only when both calls succeed.
     */
    public void start(Completion completion) {

        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile instance) {
                userProfileData.setValue(instance);

                // One callback serves both lookups below, so the client's own work order and a
                // specific one are published and reported the same way.
                Callback<WorkOrderDetail> loaded = new Callback<WorkOrderDetail>() {
                    @Override
                    public void success(WorkOrderDetail instance) {
                        workOrderRecord.setValue(instance);
                        completion.done(true);
                    }

                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                        completion.done(false);
                    }
                };
                // Example: with workOrderID 57, order 57 is fetched with the false flag; left at
                // 0, the client's current order is fetched instead.
                if (workOrderID != 0) {
                    ProfileStore.shared.getWorkOrder(workOrderID, false, loaded);
                } else {
                    ProfileStore.shared.getClientWorkOrder(loaded);
                }
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                completion.done(false);
            }
        });
    }

    public MutableLiveData<UserProfile> getUserProfileData() {
        return userProfileData;
    }

    public MutableLiveData<WorkOrderData> getWorkOrderRecord() {
        return workOrderRecord;
    }
}
