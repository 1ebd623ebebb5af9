/*
 * Fetches the signed-in client's profile, then their work order, then the feature policy, and
 * publishes each result in its own LiveData as soon as it arrives. Each request starts from the
 * previous one's success callback, so they run strictly in that order. Observers may therefore see
 * the profile even when a later request fails. Any failure is passed to handleError, and the
 * remaining requests are not made.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.ClientStore;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;

public class ClientHomeViewModel extends AbstractViewModel {
  private MutableLiveData<WorkOrderData> workOrderRecord = new MutableLiveData<>();
  private MutableLiveData<UserProfile> userProfileData = new MutableLiveData<>();
  private MutableLiveData<WorkOrderPolicy> featuresData = new MutableLiveData<>();

  public void runNetworkRequest() {
    ClientStore.shared.get(new Callback<UserProfile>() {
      @Override
      public void success(UserProfile userProfile) {
        userProfileData.setValue(userProfile);

        ClientStore.shared.clientWorkOrder(new Callback<WorkOrderData>() {
          @Override
          public void success(WorkOrderData workOrder) {
            workOrderRecord.setValue(workOrder);
            // This runs only after both the profile and the work order have been stored, so the
            // features request always comes last.
            getFeatures(workOrder);
          }

          @Override
          public void failure(NetworkError error) {
            handleError(error);
          }
        });
      }

      @Override
      public void failure(NetworkError error) {
        handleError(error);
      }
    });
  }

  private void getFeatures(WorkOrderData workOrder) {
    FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
      @Override
      public void success(WorkOrderPolicy policy) {
        featuresData.setValue(policy);
      }

      @Override
      public void failure(NetworkError error) {
        handleError(error);
      }
    });
  }

  public MutableLiveData<WorkOrderData> getWorkOrderRecord() {
    return workOrderRecord;
  }

  public MutableLiveData<UserProfile> getUserProfileData() {
    return userProfileData;
  }

  public MutableLiveData<WorkOrderPolicy> getFeaturesData() {
    return featuresData;
  }
}
