/*
 * Loads the client's current work order, then its full detail, then one policy tab's support page,
 * and publishes the detail and the page through two LiveData fields for activities to observe.
 * runNetworkRequest chains the first two requests, then calls loadPolicySections with the tab id
 * from the policy's support-page extra. loadPolicySections takes the work order id from
 * workOrderData, so it can only run after the detail has arrived. A failure at any step goes to
 * handleError and stops the chain.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.homesupport.Support;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicyExtra;
import com.gartavex.gartavex.network.ClientStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.network.WorkOrderStore;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class ClientHomeSupportViewModel extends AbstractViewModel {
  private MutableLiveData<WorkOrderDetail> workOrderData = new MutableLiveData<>();
  private MutableLiveData<Support> supportData = new MutableLiveData();

  public void runNetworkRequest() {
    ClientStore.shared.clientWorkOrder(new Callback<WorkOrderData>() {
      @Override
      public void success(WorkOrderData workOrder) {
        WorkOrderStore.shared.get(
          workOrder.getId(),
          false,
          new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail workOrderDetail) {
              // The detail is stored before loadPolicySections is called because that method reads
              // the work order id back from this LiveData and returns early while it is null.
              workOrderData.setValue(workOrderDetail);

              WorkOrderPolicyExtra extra = workOrderDetail.getPolicy().getExtra(WorkOrderFeatures.hasSupportPage);
              loadPolicySections(extra.policyTabID);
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

  public void loadPolicySections(int id) {
    WorkOrderData workOrder = workOrderData.getValue();
    if (workOrder == null)
      return;

    // For a work order with id 42 and tab 7 this builds "work-orders/42/policy-tabs/7".
    String url = "work-orders/" + workOrder.getId() + "/policy-tabs/" + id;
    Network.shared.request("GET", url, true, true,
      new Network.Callback() {
        @Override
        public void success(int responseCode, Object response) {
          Support support = new Support((JSONObject)response);
          supportData.setValue(support);
        }

        @Override
        public void failure(NetworkError error) {
          handleError(error);
        }

      });
  }

  public MutableLiveData<Support> getSupportData() {
    return supportData;
  }

  public MutableLiveData<WorkOrderDetail> getWorkOrderData() {
    return workOrderData;
  }

}
