/*
 * Loads the support tickets of the client's work order, optionally narrowed by a search term.
 * Every reload, from runNetworkRequest or from search, goes through a NetworkThrottle built around
 * execute, which receives a completion callback. execute fetches the client work order, publishes
 * it, then reads it back to build the ticket query. Each network outcome ends by running the
 * completion the throttle supplied.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.inbox.InboxSupportData;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.AvatarCache;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.NetworkThrottle;
import com.gartavex.gartavex.utils.URLParser;

import org.json.JSONObject;

public class InboxSupportViewModel extends AbstractViewModel {

    private MutableLiveData<WorkOrderData> workOrderData;
    private MutableLiveData<InboxSupportData> resultsLiveData;
    private NetworkThrottle throttle;
    /**
     * Read when the ticket request is built, not when search is called, so the request uses the
     * latest term stored by the time it runs.
     */
    private String search;

    public InboxSupportViewModel() {
        workOrderData = new MutableLiveData<>();
        workOrderData.setValue(null);
        resultsLiveData = new MutableLiveData<>();
        resultsLiveData.setValue(null);
        throttle = new NetworkThrottle(0L, 250L, this::execute);
    }

    @Override
    public void runNetworkRequest() {
        throttle.trigger();
    }

    /**
     * The completion parameter comes from the throttle; both callbacks below end by running it,
     * either directly or through getInboxSupportData.
     */
    private void execute(Runnable completion) {


        // get the work order data
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail data) {
                workOrderData.setValue(data);
                getInboxSupportData(completion);
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                completion.run();
            }
        });
    }

    private void getInboxSupportData(Runnable completion) {
        // Reads back the work order set just above; setValue updates the holder synchronously, so
        // this is the fresh value.
        WorkOrderData data = workOrderData.getValue();
        if (null == data)
            return;

        // get the support data
        String endpoint = "tickets?filter[work_order_id]=" + data.getId();

        // A null or empty term adds no query parameter. Otherwise the term is URL-encoded and
        // appended, so work order 42 gives "tickets?filter[work_order_id]=42&query=" followed by
        // the encoded term.
        if (null != search && !search.isEmpty())
            endpoint += "&query=" + URLParser.urlEncode(search);

        Network.shared.request("GET", endpoint, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, Object data) {
                InboxSupportData providerData = new InboxSupportData((JSONObject) data);
                AvatarCache.shared.populate(providerData);
                resultsLiveData.setValue(providerData);
                // completion runs after publishing, on success and on failure alike.
                completion.run();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                completion.run();
            }
        });
    }

    public MutableLiveData<WorkOrderData> getWorkOrderData() {
        return workOrderData;
    }

    public MutableLiveData<InboxSupportData> getResultsLiveData() {
        return resultsLiveData;
    }


    /**
     * Stores the term and asks the throttle for a reload rather than calling execute directly.
     */
    public void search(String searchTerm) {
        search = searchTerm;
        throttle.trigger();
    }
}
