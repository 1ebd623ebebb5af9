/*
 * Loads the support tickets that one service provider has on the client's work order.
 * runNetworkRequest first fetches the client work order and publishes it. It then uses that work
 * order's ID together with the stored provider ID to filter the ticket list. The parsed result is
 * handed to the shared avatar cache before it is published. setProviderID must run before
 * runNetworkRequest, because the ticket query reads the field when it is built.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.inbox.InboxSupportProvider;
import com.gartavex.gartavex.data.inbox.InboxSupportTicket;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.AvatarCache;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class InboxProviderViewModel extends AbstractViewModel {

    /**
     * Unlike the other fields, this one gets no initial setValue(null), so observers receive
     * nothing until the work order loads.
     */
    private MutableLiveData<WorkOrderData> workOrderData;
    private MutableLiveData<InboxSupportProvider> resultsLiveData;
    private MutableLiveData<InboxSupportTicket> newTicketData;

    /**
     * Stays 0 if setProviderID has not been called, and that 0 is then sent in the filter
     * unchanged.
     */
    private int providerID;

    public InboxProviderViewModel() {
        workOrderData = new MutableLiveData<>();
        resultsLiveData = new MutableLiveData<>();
        resultsLiveData.setValue(null);
        newTicketData = new MutableLiveData<>();
        newTicketData.setValue(null);
    }

    public void setProviderID(int providerID) {
        // set the provider id for queries.
        this.providerID = providerID;
    }

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail data) {
                workOrderData.setValue(data);
                // Ticket loading is chained here, so it always uses the ID of the work order just
                // published.
                loadTicketData(data.getId());
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    private void loadTicketData(int workOrderID) {

        // Worked: provider 7 on work order 42 gives
        // "tickets?filter[service_provider_id]=7&filter[work_order_id]=42".
        String endpoint = "tickets?filter[service_provider_id]=" + providerID + "&filter[work_order_id]=" + workOrderID;

        Network.shared.request("GET", endpoint, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, Object data) {
                InboxSupportProvider providerData = InboxSupportProvider.process((JSONObject) data);
                // The data goes to the avatar cache before it is published, so observers react
                // only after the cache has received it.
                AvatarCache.shared.populate(providerData);
                resultsLiveData.setValue(providerData);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<InboxSupportProvider> getResultsLiveData() {
        return resultsLiveData;
    }

    public MutableLiveData<WorkOrderData> getWorkOrderData() {
        return workOrderData;
    }

    public MutableLiveData<InboxSupportTicket> getNewTicketData() {
        return newTicketData;
    }
}
