/*
 * Drives one community conversation screen for a given community user. setConversationID records
 * the identifiers and looks for that user among the conversation's participants. For a
 * participant, it opens the live channel through Community. Otherwise it loads the messages over
 * REST and marks the user as not joined. joinConversation, leaveConversation and setMuteState call
 * the conversation-participants endpoint, update the LiveData from the server's answer, and
 * broadcast a package-limited refresh intent. runNetworkRequest is empty, so all loading starts
 * from setConversationID.
 */
package com.gartavex.gartavex.ViewModels;

import android.content.Intent;

import androidx.lifecycle.MutableLiveData;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.data.community.CommunityParticipant;
import com.gartavex.gartavex.data.community.messages.CommunityMessages;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.twilio.chat.IMessageQueue;
import com.gartavex.gartavex.twilio.community.Community;
import com.gartavex.gartavex.twilio.community.IChannel;
import com.gartavex.gartavex.twilio.community.ICommunity;
import com.gartavex.gartavex.utils.Finish;

import org.json.JSONObject;

public class CommunityConversationViewModel extends AbstractViewModel
{
    private int workOrderID;
    private int topicID;
    private int communityUserID;
    private int conversationID;
    private String conversationSID;
    /**
     * participantID and participantSID are set only while the user is a participant. A null
     * participantSID marks a non-participant and makes leave and mute do nothing.
     */
    private int participantID;
    private String participantSID;
    
    private MutableLiveData<IChannel> channelData = new MutableLiveData<>();
    private MutableLiveData<IMessageQueue> messageData = new MutableLiveData<>();
    private MutableLiveData<Boolean> joinedData = new MutableLiveData<>();
    private MutableLiveData<Boolean> mutedData = new MutableLiveData<>();
    private MutableLiveData<Boolean> leaveData = new MutableLiveData<>();

    /**
     * Assigned only in the participant branch of refreshChannelData. On the non-participant path
     * it is still null, or whatever an earlier participant load set, when it is passed to
     * CommunityMessages.
     */
    private ICommunity community;

    public MutableLiveData<IChannel> getChannelData() { return channelData; }
    public MutableLiveData<IMessageQueue> getMessageData() { return messageData; }
    public MutableLiveData<Boolean> getJoinedData() { return joinedData; }
    public MutableLiveData<Boolean> getMutedData() { return mutedData; }
    public MutableLiveData<Boolean> getLeaveData() { return leaveData; }

    public CommunityConversationViewModel()
    {
        joinedData.setValue(false);
        leaveData.setValue(false);
        // Null means the mute state is unknown because the user is not a participant.
        mutedData.setValue(null);
    }
    
    public void setConversationID(int workOrderID, int topicID, int communityUserID, CommunityConversation conversation)
    {
        this.workOrderID = workOrderID;
        this.topicID = topicID;
        this.communityUserID = communityUserID;
        this.conversationID = conversation.id;
        this.conversationSID = conversation.sid;
        // The participant fields are reset before the scan, so a participant from an earlier
        // conversation does not carry over when the view model is reused.
        this.participantSID = null;
        this.participantID = 0;
        
        for (final CommunityParticipant participant : conversation.participants) {
            // The first participant whose community user ID matches is used; with no match the
            // user stays a non-participant.
            if (participant.communityUser.id == this.communityUserID) {
                setStateFromCommunityParticipant(participant);
                break;
            }
        }
        
        refreshChannelData();
    }

    private void setStateFromCommunityParticipant(CommunityParticipant participant)
    {
        this.participantID = participant.id;
        this.participantSID = participant.sid;
        joinedData.setValue(true);
        mutedData.setValue(participant.muted);
    }

    private void refreshChannelData()
    {
        if (this.participantSID != null) {
            // The old message queue and channel are cleared before the async fetch, so observers
            // do not keep showing the previous conversation.
            messageData.setValue(null);
            channelData.setValue(null);
            community = Community.shared.getCommunity(communityUserID);
            community.getConversation(conversationSID, new Finish<IChannel>() {
                @Override
                public void success(IChannel channel) {
                    channelData.setValue(channel);
                }
            });
        } else {
            // Resets joined, muted, messages and channel to the non-participant state before the
            // read-only messages are fetched.
            joinedData.setValue(false);
            mutedData.setValue(null);
            messageData.setValue(null);
            channelData.setValue(null);
            loadConversationData();
        }
    }

    private void loadConversationData()
    {
        // For work order 5, topic 2 and conversation 9 this is
        // "work-orders/5/topics/2/conversations/9/messages".
        final String path = "work-orders/" + workOrderID + "/topics/" + topicID + "/conversations/" + conversationID + "/messages";
        Network.shared.request("GET", path, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                final CommunityMessages messages = new CommunityMessages(community, (JSONObject)response);
                messageData.setValue(messages);
            }

            @Override
            public void failure(NetworkError failure) {
                handleError(failure);
            }
        });
    }

    /**
     * The parameter shadows the field: the payload sends the parameter's ID, and the
     * communityUserID field is not changed.
     */
    public void joinConversation(int communityUserID)
    {
        try {
            final String path = "work-orders/" + workOrderID + "/topics/" + topicID + "/conversations/" + conversationID + "/conversation-participants";
            final JSONObject payload = new JSONObject();
            payload.put("id", communityUserID);
            Network.shared.request("POST", path, true, payload, new Network.Callback() {
                @Override
                public void success(int code, Object response) {
                    final JSONObject data = ((JSONObject)response).optJSONObject("data");
                    // The returned participant has a sid, so the refresh that follows takes the
                    // participant branch and opens the live channel.
                    final CommunityParticipant participant = new CommunityParticipant(data);
                    setStateFromCommunityParticipant(participant);
                    refreshChannelData();
    
                    final Intent intent = new Intent(Constants.BROADCAST_REFRESH_CONVERSATIONS);
                    // Limiting the broadcast to this app's package keeps the intent from reaching
                    // other apps.
                    intent.setPackage(MainApplication.getPackage());
                    sendBroadcast(intent);
                }
    
                @Override
                public void failure(NetworkError failure) {
                    handleError(failure);
                }
            });
        }
        catch (Throwable ignored) {}
    }

    public void leaveConversation()
    {
        if (this.participantSID == null) return;

        // The channel is cleared at once so the screen detaches from it, and it is restored if the
        // server rejects the delete.
        final IChannel channel = channelData.getValue();
        channelData.setValue(null);
        
        final String path = "work-orders/" + workOrderID + "/topics/" + topicID + "/conversations/" + conversationID + "/conversation-participants/" + participantID;
        Network.shared.request("DELETE", path, true, false, new Network.Callback() {
            @Override
            public void success(int code, Object response) {
                // Clearing participantSID makes later leave and mute calls do nothing.
                participantID = 0;
                participantSID = null;
                final Intent intent = new Intent(Constants.BROADCAST_REFRESH_CONVERSATIONS);
                intent.setPackage(MainApplication.getPackage());
                sendBroadcast(intent);
                // Signals observers that the user has left.
                leaveData.setValue(true);
            }

            @Override
            public void failure(NetworkError failure) {
                channelData.setValue(channel);
                handleError(failure);
            }
        });
    }

    public void setMuteState(final boolean muted)
    {
        if (this.participantSID == null) return;

        try {
            final JSONObject payload = new JSONObject();
            payload.put("muted", muted);
            final String path = "work-orders/" + workOrderID + "/topics/" + topicID + "/conversations/" + conversationID + "/conversation-participants/" + participantID;
            Network.shared.request("PATCH", path, true, payload, new Network.Callback() {
                @Override
                public void success(int code, Object response) {
                    // The mute state is published only after the server accepts the change; on
                    // failure it keeps its old value.
                    mutedData.setValue(muted);
                    final Intent intent = new Intent(Constants.BROADCAST_REFRESH_CONVERSATIONS);
                    intent.setPackage(MainApplication.getPackage());
                    sendBroadcast(intent);
                }
    
                @Override
                public void failure(NetworkError failure) {
                    handleError(failure);
                }
            });
        }
        catch (Throwable ignored) {}
    }

    @Override
    public void runNetworkRequest()
    {
    }
}
