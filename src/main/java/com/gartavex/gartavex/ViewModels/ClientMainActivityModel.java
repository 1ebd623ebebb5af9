/*
 * Loads the client's current work order and keeps the inbox unread count up to date. After the
 * work order arrives, it reads the feature policy. If the inbox feature bit is set, it subscribes
 * to real-time unread-count events for that work order and also fetches the current count. If the
 * bit is not set, it publishes zero. Subscription events are moved to the main thread before the
 * count is set, and onCleared ends the subscription.
 */
package com.gartavex.gartavex.ViewModels;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.PusherCore;

import org.json.JSONObject;

public class ClientMainActivityModel extends AbstractViewModel
{
    /**
     * LiveData.setValue must run on the main thread, so event callbacks post their updates through
     * this main-looper handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null unless the inbox feature is enabled; it is kept so onCleared can unsubscribe.
     */
    private PusherCore.Subscription inboxSubscription;
    
    private MutableLiveData<WorkOrderDetail> workOrderData = new MutableLiveData<>();
    private MutableLiveData<Integer> inboxCount = new MutableLiveData<>();

    public MutableLiveData<WorkOrderDetail> getWorkOrderData() { return workOrderData; }
    public MutableLiveData<Integer> getInboxCount() { return inboxCount; }
    
    @Override
    public void runNetworkRequest()
    {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError failure) {
                handleError(failure);
            }

            @Override
            public void success(final WorkOrderDetail wodata) {
                workOrderData.setValue(wodata);
                
                FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
                    // A failure to read the features is ignored, and inboxCount is left without a
                    // value.
                    @Override
                    public void failure(NetworkError failure) {}
                    @Override
                    public void success(WorkOrderPolicy success)
                    {
                        if (success == null) return;

                        // The inbox is enabled when the feature set shares at least one bit with
                        // hasInBox.
                        if ((success.getFeatureSet() & WorkOrderFeatures.hasInBox) != 0x0L) {
                            // The subscription is opened before the current count is fetched, so
                            // events that arrive while that request is in flight are also
                            // received.
                            subscribeToPusher(wodata);
                            updateInboxCount(wodata);
                        }
                        else {
                            // Zero is published so observers still get a count when the inbox
                            // feature is off.
                            inboxCount.setValue(0);
                        }
                    }
                });
            }
        });
    }

    private void updateInboxCount(final WorkOrderDetail wodata)
    {
        final String path = "work-orders/" + wodata.getId() + "/unread-counts";
        Network.shared.request("GET", path, true, true, new Network.Callback()
        {
            @Override
            public void success(int code, Object response)
            {
                try
                {
                    // If data or counts is missing, the next call throws, the catch below drops
                    // it, and the count keeps its old value; a missing "inbox" key gives 0 through
                    // optInt.
                    JSONObject data = ((JSONObject)response).optJSONObject("data");
                    JSONObject counts = data.optJSONObject("counts");
                    int unread = counts.optInt("inbox");
                    inboxCount.setValue(unread);
                }
                catch (Throwable ignored) {}
            }

            @Override
            public void failure(NetworkError failure) {
                handleError(failure);
            }
        });
    }

    private void subscribeToPusher(WorkOrderDetail wodata)
    {
        // The channel name is cut after its first dash: for "abc-123" the result is
        // "work-orders.123.unread-counts". A name with no dash is used whole.
        String channel = wodata.getBroadcastChannel();
        final int dash = channel.indexOf('-');
        if (dash != -1) channel = channel.substring(dash + 1);

        channel = "work-orders." + channel + ".unread-counts";

        inboxSubscription = PusherCore.shared.subscribeWithChannelID(channel);
        // In Java source this literal holds two backslash characters between each pair of name
        // segments.
        inboxSubscription.subscribe("App\\\\Events\\\\UnreadCountsUpdated",aEvent -> {
            try
            {
                // Malformed event data is dropped by the catch below, and the count is not
                // changed.
                final JSONObject data = JSONUtils.parseJSON(aEvent.getData());
                final JSONObject counts = data.optJSONObject("counts");
                final int unread = counts.optInt("inbox");
                handler.post(() -> {
                    inboxCount.setValue(unread);
                });
            }
            catch (Throwable ignored) {}
        });
    }

    @Override
    protected void onCleared()
    {
        // This check is needed because the subscription stays null when the inbox feature was off
        // or the features never loaded.
        if (inboxSubscription != null) inboxSubscription.unsubscribe();
        super.onCleared();
    }
}
