/*
 * Loads the services available for a work order, which is either a given ID or the logged-in
 * client's own work order. With a nonzero ID, only the services are requested and
 * workOrderLiveData is left as it was. With ID 0, the client's work order is resolved first, its
 * detail is loaded and published, and then its services are fetched. A null client work order is
 * reported through handleInactiveClientError, and nothing is loaded.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.ServiceList;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class ServicePickerViewModel extends AbstractViewModel {
    private MutableLiveData<ServiceList> serviceListLiveData;
    private MutableLiveData<WorkOrderDetail> workOrderLiveData;
    /**
     * Zero selects the client's own work order, which is the value setClientWorkOrderID sets.
     */
    private int currentWorkOrderID;

    public ServicePickerViewModel() {
        serviceListLiveData = new MutableLiveData<>();
        serviceListLiveData.setValue(null);

        workOrderLiveData = new MutableLiveData<>();
        workOrderLiveData.setValue(null);
    }

    public void setWorkOrderID(int currentWorkOrderID) {
        this.currentWorkOrderID = currentWorkOrderID;

        runNetworkRequest();
    }

    public void setClientWorkOrderID() {
        currentWorkOrderID = 0;

        runNetworkRequest();
    }

    @Override
    public void runNetworkRequest() {
        if (currentWorkOrderID == 0) {
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                @Override
                public void success(WorkOrderDetail workOrder) {
                    // A null result without a failure is treated as an inactive client rather than
                    // as a network error.
                    if (workOrder == null)
                        handleInactiveClientError();
                    else
                        loadWorkOrder(workOrder.getId());
                }

                @Override
                public void failure(NetworkError error) {
                    handleError(error);
                }
            });
        } else {
            // A given ID skips the detail load and goes straight to the services request.
            loadServices(currentWorkOrderID);
        }
    }

    private void loadWorkOrder(int workOrderID) {
        ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail workOrder) {
                // Detail is published before services are requested, so observers see the work
                // order first.
                workOrderLiveData.setValue(workOrder);
                loadServices(workOrderID);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void loadServices(int workOrderID) {
        String request = "work-orders/" + workOrderID + "/available-services";

        Network.shared.request("GET", request, true, true, new Network.Callback() {
            @Override
            public void success(int responseCode, Object responseObject) {
                // Each success replaces the whole published service list.
                ServiceList serviceList = new ServiceList((JSONObject) responseObject);
                serviceListLiveData.setValue(serviceList);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<ServiceList> getServiceListLiveData() {
        return serviceListLiveData;
    }

    public MutableLiveData<WorkOrderDetail> getWorkOrderLiveData() {
        return workOrderLiveData;
    }
}
