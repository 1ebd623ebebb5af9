/*
 * Loads the client's current work order and then the services available for that order, publishing
 * each result through LiveData. The constructor starts the chain. The work order is fetched first,
 * and only a non-null order leads to the services request, which is built from that order's id. A
 * null order goes to handleInactiveClientError instead. Any network failure on either step is
 * passed to handleError.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.ServiceList;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class NewBookingServiceViewModel extends AbstractViewModel {
    private MutableLiveData<ServiceList> serviceListLiveData = new MutableLiveData<>();
    private MutableLiveData<WorkOrderData> workOrderLiveData = new MutableLiveData<>();

    public NewBookingServiceViewModel() {
        // Both values start as null, and observers see null until the requests below deliver
        // results.
        serviceListLiveData.setValue(null);
        workOrderLiveData.setValue(null);
        runNetworkRequest();
    }

    // DATA LOADING

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail result) {
                // The order is published before the null check, so observers also receive a null
                // order when the client has none.
                getWorkOrderLiveData().setValue(result);
                if (result == null) {
                    handleInactiveClientError();
                } else {
                    // The services request is built from the fetched order's id. For id 42, the
                    // path is work-orders/42/available-services.
                    loadServices(result.getId());
                }
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void loadServices(int workOrderId) {
        Network.shared.request(
            "GET",
            "work-orders/" + workOrderId + "/available-services",
            true,
            true,
            new Network.Callback() {
                @Override
                public void success(int statusCode, Object result) {
                    // The response must be a JSONObject for this cast to succeed.
                    ServiceList res = new ServiceList((JSONObject) result);
                    getServiceListLiveData().setValue(res);
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            }
        );
    }

    // GETTERS
    public MutableLiveData<ServiceList> getServiceListLiveData() {
        return serviceListLiveData;
    }

    public MutableLiveData<WorkOrderData> getWorkOrderLiveData() {
        return workOrderLiveData;
    }
}
