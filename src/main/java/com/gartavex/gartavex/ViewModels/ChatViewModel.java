/*
 * Prepares a work order's chat for either side of the conversation. startAsClient or startAsHost
 * loads the logged-in user, then the work order, then the chat channel named by the work order's
 * channel uid, and finally the conversation participants. Once a channel is found, this view model
 * observes the channel's ChannelData without a lifecycle owner and mirrors each value into
 * channelDataLiveData; onCleared removes that observer. Any failure up to the channel lookup sets
 * chatChannelStartFailure to true as well as calling handleError, while a failed participant load
 * only reports the error.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.gartavex.gartavex.data.Participants;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.chat.ChannelData;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.utils.Callback;

import org.json.JSONObject;

public class ChatViewModel extends AbstractViewModel implements Observer<ChannelData>
{
    private final MutableLiveData<IChatChannel> chatChannelLiveData = new MutableLiveData<>();
    private final MutableLiveData<WorkOrderData> workOrderLiveData;
    private final MutableLiveData<UserProfile> selfLiveData;
    private final MutableLiveData<ChannelData> channelDataLiveData;
    /**
     * Starts false and becomes true when any step up to the channel lookup fails. Nothing in this
     * class sets it back to false.
     */
    private final MutableLiveData<Boolean> chatChannelStartFailure;
    /**
     * Stays zero until a channel has loaded, and loadParticipants returns without a request while
     * it is zero.
     */
    private int workOrderID;
    private final MutableLiveData<Participants> participantLiveData;

    public ChatViewModel()
    {
        super();

        chatChannelLiveData.setValue(null);
        workOrderLiveData = new MutableLiveData<>();
        workOrderLiveData.setValue(null);
        selfLiveData = new MutableLiveData<>();
        selfLiveData.setValue(null);
        channelDataLiveData = new MutableLiveData<>();
        channelDataLiveData.setValue(null);
        chatChannelStartFailure = new MutableLiveData<>();
        chatChannelStartFailure.setValue(false);
        participantLiveData = new MutableLiveData<>();
        participantLiveData.setValue(null);
    }

    /**
     * observeForever has no lifecycle owner, so the observer has to be removed by hand here.
     * Otherwise the channel's LiveData would keep a reference to this view model after it is
     * cleared.
     */
    @Override
    protected void onCleared()
    {
        super.onCleared();

        IChatChannel channel = chatChannelLiveData.getValue();
        if (channel != null)
        {
            channel.getChannelData().removeObserver(this);
        }
    }

    /**
     * Loading starts from startAsClient or startAsHost instead, since the host path needs a work
     * order id passed in.
     */
    @Override
    public void runNetworkRequest()
    {

    }

    /**
     * For a client, the work order is found from the logged-in user, so no id is needed.
     */
    public void startAsClient()
    {
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>()
        {
            @Override
            public void failure(NetworkError error)
            {
                chatChannelStartFailure.setValue(true);
                handleError(error);
            }

            @Override
            public void success(UserProfile userProfile)
            {
                selfLiveData.setValue(userProfile);
                loadClientWorkOrder();
            }
        });
    }

    private void loadClientWorkOrder()
    {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>()
        {
            @Override
            public void failure(NetworkError error)
            {
                chatChannelStartFailure.setValue(true);
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail workOrderDetail)
            {
                workOrderLiveData.setValue(workOrderDetail);
                String channelID = workOrderDetail.getChannelUID();
                loadChatChannel(workOrderDetail.getId(), channelID);
            }
        });
    }

    /**
     * The host path takes the id of the work order being opened and passes it through the
     * callbacks. The field is only set once the channel has loaded.
     */
    public void startAsHost(int workOrderID)
    {
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>()
        {
            @Override
            public void failure(NetworkError error)
            {
                chatChannelStartFailure.setValue(true);
                handleError(error);
            }

            @Override
            public void success(UserProfile userProfile)
            {
                selfLiveData.setValue(userProfile);
                loadWorkOrder(workOrderID);
            }
        });
    }

    private void loadWorkOrder(int workOrderID)
    {
        ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>()
        {
            @Override
            public void failure(NetworkError error)
            {
                chatChannelStartFailure.setValue(true);
                handleError(error);
            }

            @Override
            public void success(WorkOrderDetail workOrderDetail)
            {
                workOrderLiveData.setValue(workOrderDetail);
                loadChatChannel(workOrderID, workOrderDetail.getChannelUID());
            }
        });
    }

    /**
     * A null channel is treated as the work order having no chat channel. It goes through the same
     * failure flag and error handler as a network failure.
     */
    private void loadChatChannel(int workOrderID, String uniqueName)
    {
        Chat.shared.getChannel(uniqueName, channel ->
        {
            if (channel == null)
            {
                chatChannelStartFailure.setValue(true);
                handleError(new NetworkError(new Exception("Work Order has no associated chat channel")));
            }
            else
            {
                chatChannelLiveData.setValue(channel);
                channel.getChannelData().observeForever(this);
                // onChanged is called with the current value right after subscribing, so
                // channelDataLiveData holds it without waiting for the next change.
                onChanged(channel.getChannelData().getValue());

                // workOrderID is stored only at this point, so participants are requested only
                // after a channel has loaded.
                this.workOrderID = workOrderID;
                loadParticipants();
            }
        });
    }

    /**
     * Public so a view can refresh the list. For example, with workOrderID 17 it sends GET
     * work-orders/17/work-order-conversation-participants and replaces participantLiveData.
     */
    public void loadParticipants()
    {
        if (workOrderID == 0)
        {
            return;
        }

        String endpoint = "work-orders/" + workOrderID + "/work-order-conversation-participants";

        Network.shared.request("GET", endpoint, true, false, new Network.Callback()
        {
            @Override
            public void success(int code, Object object)
            {
                JSONObject responseObject = (JSONObject)object;
                Participants participants = new Participants(responseObject);
                participantLiveData.setValue(participants);
            }

            @Override
            public void failure(NetworkError error)
            {
                handleError(error);
            }
        });
    }

    /**
     * Called by the channel's LiveData, and once by hand in loadChatChannel. Each value is
     * forwarded unchanged, null included.
     */
    @Override
    public void onChanged(ChannelData channelData)
    {
        channelDataLiveData.setValue(channelData);
    }

    public MutableLiveData<IChatChannel> getChatChannelLiveData()
    {
        return chatChannelLiveData;
    }

    public MutableLiveData<UserProfile> getSelfLiveData()
    {
        return selfLiveData;
    }

    public MutableLiveData<WorkOrderData> getWorkOrderLiveData()
    {
        return workOrderLiveData;
    }

    public MutableLiveData<ChannelData> getChannelDataLiveData()
    {
        return channelDataLiveData;
    }

    public MutableLiveData<Boolean> getChatChannelStartFailure()
    {
        return chatChannelStartFailure;
    }

    public MutableLiveData<Participants> getParticipantLiveData()
    {
        return participantLiveData;
    }
}
