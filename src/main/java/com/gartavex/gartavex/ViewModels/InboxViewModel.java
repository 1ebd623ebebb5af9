/*
 * Loads the client's work order, then its inbox filter tabs, then the inbox activity for the
 * chosen filter or search query, and publishes each result through LiveData for the screen.
 * runNetworkRequest runs these steps one at a time with isRunning and needsRunning: a call that
 * arrives mid-run is remembered and replayed once by doneRunning. The activity list is fetched
 * only through a NetworkThrottle that the first successful tab load creates, so later tab loads
 * and filter changes trigger it instead of calling the endpoint directly. Item detail, delete and
 * restore use the work order already stored and return early if none has loaded yet.
 */
package com.gartavex.gartavex.ViewModels;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.inbox.InboxData;
import com.gartavex.gartavex.data.inbox.InboxDataItem;
import com.gartavex.gartavex.data.inbox.InboxItem;
import com.gartavex.gartavex.data.inbox.InboxTabData;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.AvatarCache;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.NetworkThrottle;
import com.gartavex.gartavex.utils.Pair;
import com.gartavex.gartavex.utils.QueryStringBuilder;

import org.json.JSONObject;

public class InboxViewModel extends AbstractViewModel {
    private MutableLiveData<WorkOrderData> workOrderData = new MutableLiveData<>();
    private MutableLiveData<InboxData> resultsLiveData = new MutableLiveData<>();
    private MutableLiveData<InboxTabData> tabLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> progressLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<InboxDataItem, InboxItem>> inboxItemData = new MutableLiveData<>();
    private NetworkThrottle throttle;
    private InboxTabData.Item selectedItem;
    private String query;
    /**
     * isRunning stays true from the start of runNetworkRequest until doneRunning. needsRunning
     * holds at most one pending rerun, so several refresh calls during a run collapse into a
     * single replay.
     */
    private boolean isRunning, needsRunning;
    /**
     * Guards getInboxItem so only one detail request is in flight; taps made meanwhile are
     * dropped, not queued.
     */
    private boolean isInboxRunning = false;

    public InboxViewModel() {
        this.workOrderData.setValue(null);
        this.resultsLiveData.setValue(null);
        this.selectedItem = null;
    }

    @Override
    public void runNetworkRequest() {
        // A refresh asked for while one is in flight is deferred rather than started in parallel.
        if (this.isRunning) {
            this.needsRunning = true;
            return;
        }

        this.isRunning = true;
        this.progressLiveData.setValue(true);
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
                doneRunning();
            }

            @Override
            public void success(WorkOrderDetail data) {
                // The work order must be stored before the tab load, because getInboxSupportData
                // reads workOrderData to build its URL. The run finishes in loadTabData's
                // callbacks, not here, so isRunning stays set across both requests.
                workOrderData.setValue(data);
                loadTabData(data.getId());
            }
        });
    }

    public void refresh() {
        runNetworkRequest();
    }

    /**
     * Progress and isRunning are cleared before the replay; otherwise runNetworkRequest would see
     * isRunning and only set needsRunning again. needsRunning is cleared first so the replayed run
     * can itself queue one more.
     */
    private void doneRunning() {
        progressLiveData.setValue(false);
        this.isRunning = false;
        if (this.needsRunning) {
            this.needsRunning = false;
            runNetworkRequest();
        }
    }

    private void loadTabData(int workOrderId) {
        String url = "work-orders/" + workOrderId + "/inbox-filters";
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object result) {
                // The first successful tab load creates the single throttle that runs
                // getInboxSupportData. Each later load calls trigger on that same instance, so the
                // activity list is refetched after every refresh.
                if (throttle == null) {
                    throttle = new NetworkThrottle(0, 250, InboxViewModel.this::getInboxSupportData);
                } else {
                    throttle.trigger();
                }

                JSONObject json = (JSONObject)result;
                InboxTabData tabData = new InboxTabData(json);
                tabLiveData.setValue(tabData);
                doneRunning();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                doneRunning();
            }
        });
    }

    /**
     * This is the throttle's action. The completion runs on both success and failure, so the
     * throttle is told the fetch has ended either way.
     */
    private void getInboxSupportData(Runnable completion) {
        WorkOrderData workOrder = workOrderData.getValue();
        if (workOrder == null) return;
        int workOrderId = workOrder.getId();

        QueryStringBuilder qsb = new QueryStringBuilder("work-orders/" + workOrderId + "/inbox-activity");

        // Don't apply both query and filter
        if (query != null) {
            // The query takes precedence over the tab filter. setSearchQuery turns an empty string
            // into null, so clearing the search box falls back to the selected filter.
            qsb.append("query", query);
        }
        else if (selectedItem != null && selectedItem.filter != null) {
            String type = selectedItem.filter.type;
            if (type != null) {
                qsb.append("filter[type]", type);
            }
        }
        String urlString = qsb.toString();

        // Progress here is shown independently of isRunning, so it can turn on again after
        // doneRunning has hidden it.
        progressLiveData.setValue(true);
        Network.shared.request("GET", urlString, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object result) {
                progressLiveData.setValue(false);
                JSONObject json = (JSONObject)result;
                InboxData inboxData = new InboxData(json);
                // The avatar cache is filled from the response before the results are posted.
                AvatarCache.shared.populate(inboxData);
                resultsLiveData.setValue(inboxData);
                completion.run();
            }

            @Override
            public void failure(NetworkError error) {
                progressLiveData.setValue(false);
                handleError(error);
                completion.run();
            }
        });
    }

    /**
     * Publishes the tapped list item paired with its fetched detail, so the observer knows which
     * row the detail belongs to.
     */
    public void getInboxItem(InboxDataItem item) {
        WorkOrderData workOrder = workOrderData.getValue();
        if (workOrder == null) return;

        if (this.isInboxRunning) return;
        this.isInboxRunning = true;

        progressLiveData.setValue(true);

        String url = "work-orders/" + workOrder.getId() + "/inbox-activity/" + item.id;
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object result) {
                // The flags are reset before parsing, so a parse failure caught below still hides
                // progress and lets later taps through; the error is only logged and inboxItemData
                // keeps its previous value.
                try {
                    progressLiveData.setValue(false);
                    isInboxRunning = false;

                    InboxItem inboxItem = new InboxItem((JSONObject)result);
                    inboxItemData.setValue(new Pair<>(item, inboxItem));

                } catch (Throwable err) {
                    Log.e("Gartavex", "Exception: " + err, err);
                }
            }

            @Override
            public void failure(NetworkError error) {
                progressLiveData.setValue(false);
                isInboxRunning = false;
                handleError(error);
            }
        });
    }

    /**
     * On success the whole chain reloads, refreshing tabs and activity; on failure only
     * handleError runs and nothing reloads.
     */
    public void deleteItem(InboxDataItem item) {
        WorkOrderData workOrder = workOrderData.getValue();
        if (workOrder == null) return;

        String url = "work-orders/" + workOrder.getId() + "/inbox-activity/" + item.id;
        Network.shared.request("DELETE", url, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object result) {
                runNetworkRequest();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    /**
     * Same flow as deleteItem, but sends PATCH to the item's restore path.
     */
    public void restoreItem(InboxDataItem item) {
        WorkOrderData workOrder = workOrderData.getValue();
        if (workOrder == null) return;

        String url = "work-orders/" + workOrder.getId() + "/inbox-activity/" + item.id + "/restore";
        Network.shared.request("PATCH", url, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object result) {
                runNetworkRequest();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<WorkOrderData> getWorkOrderData() {
        return workOrderData;
    }

    public MutableLiveData<InboxData> getResultsLiveData() {
        return resultsLiveData;
    }

    public MutableLiveData<InboxTabData> getTabData() {
        return tabLiveData;
    }

    public MutableLiveData<Pair<InboxDataItem, InboxItem>> getInboxItemData() {
        return inboxItemData;
    }

    public InboxTabData.Item getSelectedItem() {
        return selectedItem;
    }

    /**
     * The selection is stored even before the throttle exists, so the first activity fetch already
     * uses it.
     */
    public void setSelectedItem(InboxTabData.Item handle) {
        this.selectedItem = handle;

        // Refetch with the new filter once the throttle has been set up.
        if (throttle != null) {
            throttle.trigger();
        }
    }

    public MutableLiveData<Boolean> getProgressLiveData() {
        return progressLiveData;
    }

    /**
     * An empty query is stored as null. The whole chain reruns, and the activity fetch then comes
     * from the throttle trigger in loadTabData.
     */
    public void setSearchQuery(String query) {
        this.query = query;
        if (this.query != null && this.query.isEmpty()) {
            this.query = null;
        }

        runNetworkRequest();
    }
}
