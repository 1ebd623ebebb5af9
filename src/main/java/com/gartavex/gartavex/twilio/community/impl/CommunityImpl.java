package com.gartavex.gartavex.twilio.community.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.ChatTokens;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.twilio.ChatNotificationHandler;
import com.gartavex.gartavex.twilio.chat.ChatMediaCache;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.twilio.chat.IChatMediaCompletion;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.impl.TwilioDownloader;
import com.gartavex.gartavex.twilio.community.IChannel;
import com.gartavex.gartavex.twilio.community.ICommunity;
import com.gartavex.gartavex.utils.CountBroadcast;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.IErrorHandler;
import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationsClient;
import com.twilio.conversations.ConversationsClientListener;
import com.twilio.conversations.NotificationPayload;
import com.twilio.conversations.StatusListener;
import com.twilio.conversations.User;
import com.twilio.util.ErrorInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CommunityImpl implements ICommunity, IErrorHandler, ConversationsClientListener {
    private int communityUserID;
    private ConversationsClient client;
    private ArrayList<Runnable> startupQueue = new ArrayList<>();
    private boolean startupError = false;
    private Handler handler;
    private long lastUpdateTokenTime;

    private MutableLiveData<Boolean> isRunning = new MutableLiveData<>();
    private MutableLiveData<NetworkError> lastError = new MutableLiveData<>();
    private MutableLiveData<Integer> startupStatus = new MutableLiveData<>();
    private HashMap<String, IChannel> channels = new HashMap<>();
    private Observer<Integer> unreadCountObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer integer) {
            updateUnreadCount();
        }
    };
    private boolean isGettingChatToken;

    public CommunityImpl(final int communityUserID) {
        this.communityUserID = communityUserID;

        isRunning.setValue(false);
        lastError.setValue(null);
        startupStatus.setValue(0);
        this.handler = new Handler(Looper.getMainLooper());

        internalStartup();
    }

    private void getToken(Network.Callback callback) {
        String endpoint = "community-users/" + communityUserID + "/token";
        Network.shared.request("GET", endpoint, true, false, callback);
    }

    private void internalStartup() {
        lastError.setValue(null);
        startupStatus.setValue(2);

        getToken(new Network.Callback() {
            @Override
            public void success(int statusCode, Object result) {
                ChatTokens tokens = new ChatTokens((JSONObject) result);
                startChatClient(tokens.getAccessToken());
            }

            @Override
            public void failure(NetworkError networkError) {
                lastError.setValue(networkError);
                startupStatus.setValue(8);
                startupError = true;
            }
        });
    }

    private void startChatClient(final String token) {
        startupStatus.setValue(3);

        ConversationsClient.Properties props = ConversationsClient.Properties.newBuilder()
                .createProperties();

        ConversationsClient.create(MainApplication.getContext(), token, props,
                new CallbackListener<ConversationsClient>() {
                    @Override
                    public void onSuccess(ConversationsClient conversationsClient) {
                        // Finish setup on the main thread
                        handler.post(() -> setupChatClient(conversationsClient));
                    }
                });
    }

    private void setupChatClient(ConversationsClient client) {
        this.client = client;
        client.addListener(this);
        lastUpdateTokenTime = System.currentTimeMillis();

        ChatNotificationHandler.shared.registerConversationClient(this);
        channels.clear();

        for (Conversation conversation : this.client.getMyConversations()) {
            wrapConversation(conversation.getSid(), conversation);
        }

        updateUnreadCount();
        startupStatus.setValue(7);
        isRunning.setValue(true);
        flushStartupQueue();
    }

    @Override
    public boolean isStartupError() {
        return startupError;
    }

    public void setStartupError(boolean value) {
        this.startupError = value;
    }

    @Override
    public MutableLiveData<Boolean> getIsRunning() {
        return isRunning;
    }

    @Override
    public MutableLiveData<NetworkError> getLastError() {
        return lastError;
    }

    @Override
    public MutableLiveData<Integer> getStartupStatus() {
        return startupStatus;
    }

    @Override
    public void handleError(NetworkError error) {
        lastError.setValue(error);
    }

    @Override
    public void updateAuthenticationToken() {
        if (client == null) {
            return;
        }
        long now = System.currentTimeMillis();

        if (now - lastUpdateTokenTime < 5000) {
            return;
        }
        lastUpdateTokenTime = now;

        if (isGettingChatToken) {
            return;
        }
        isGettingChatToken = true;

        getToken(new Network.Callback() {
            @Override
            public void success(int statusCode, Object result) {
                isGettingChatToken = false;
                ChatTokens tokens = new ChatTokens((JSONObject) result);

                if (client != null) {
                    client.updateToken(tokens.getAccessToken(), new StatusListener() {
                        @Override
                        public void onSuccess() {
                            Log.d("Gartavex", "Chat Subsystem was reauthenticated.");
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            lastError.setValue(new NetworkError(errorInfo));
                            Log.d("Gartavex", "Chat Subsystem could not reauthenticate: " +
                                    errorInfo.getMessage());
                        }
                    });
                }
            }

            @Override
            public void failure(NetworkError networkError) {
                isGettingChatToken = false;
                lastError.setValue(networkError);
            }
        });
    }

    @Override
    public void logout() {
        isRunning.setValue(false);
        startupStatus.setValue(8);

        for (IChannel channel : channels.values()) {
            channel.getUnreadCount().removeObserver(unreadCountObserver);
            channel.close();
        }

        channels.clear();
        CountBroadcast.shared.postUpdatedCount("community", 0);
        ChatNotificationHandler.shared.unregisterConversationClient(this);
        client = null;
    }

    @Override
    public boolean canHandleNotification(NotificationPayload payload) {
        try {
            ConversationsClient client = this.client;
            if (client != null) {
                for (Conversation conversation : client.getMyConversations()) {
                    if (conversation.getSid().contentEquals(payload.getConversationSid())) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            Log.d("Gartavex", "Error in canHandleNotification: ", t);
        }

        return false;
    }

    @Override
    public void handleNotification(NotificationPayload payload) {
        ConversationsClient client = this.client;
        if (client != null) {
            client.handleNotification(payload);
        }
    }

    private void internalRegister(ConversationsClient.FCMToken token) {
        client.registerFCMToken(token, new StatusListener() {
            @Override
            public void onSuccess() {
                Log.d("Gartavex", "FCM Token registered");
            }
        });
    }

    @Override
    public void registerFirebaseToken(ConversationsClient.FCMToken oldToken,
            ConversationsClient.FCMToken newToken) {
        if (oldToken != null) {
            client.unregisterFCMToken(oldToken, new StatusListener() {
                @Override
                public void onSuccess() {
                    internalRegister(newToken);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    internalRegister(newToken);
                }
            });
        } else {
            internalRegister(newToken);
        }
    }

    @Override
    public void shutdown(ConversationsClient.FCMToken oldToken) {
        final ConversationsClient c = client;
        if (c != null) {
            if (oldToken == null) {
                try {
                    c.shutdown();
                } catch (Throwable t) {}
            } else {
                c.unregisterFCMToken(oldToken, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        try {
                            c.shutdown();
                        } catch (Throwable t) {}
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        try {
                            c.shutdown();
                        } catch (Throwable t) {}
                    }
                });
            }
        }
    }

    @Override
    public String forwardURI(NotificationPayload payload) {
        String conversationSid = payload.getConversationSid();
        return "gartavex://community?conversation=" + conversationSid;
    }

    private void flushStartupQueue() {
        for (Runnable r : startupQueue) {
            r.run();
        }

        startupQueue.clear();
    }

    private void run(Runnable r) {
        if (client == null) {
            startupQueue.add(r);
        } else {
            r.run();
        }
    }

    @Override
    public void getConversation(String sid, Finish<IChannel> finish) {
        IChannel existing = channels.get(sid);

        if (existing != null) {
            finish.success(existing);
        } else {
            run(() -> client.getConversation(sid, new CallbackListener<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    IChannel ch = wrapConversation(sid, conversation);
                    updateUnreadCount();
                    finish.success(ch);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    handleError(new NetworkError(errorInfo));
                    finish.success(null);
                }
            }));
        }
    }

    private IChannel wrapConversation(final String sid, Conversation conversation) {
        String uid = client.getMyIdentity();
        IChannel ch = new ChannelImpl(uid, conversation, this);

        channels.put(sid, ch);
        ch.getUnreadCount().observeForever(unreadCountObserver);

        updateUnreadCount();
        return ch;
    }

    private void updateUnreadCount() {
        if (!isRunning.getValue()) {
            CountBroadcast.shared.postUpdatedCount("community", 0);
            return;
        }
        int sum = 0;

        for (IChatChannel channel : channels.values()) {
            sum += channel.getUnreadCount().getValue();
        }

        CountBroadcast.shared.postUpdatedCount("community", sum);
    }

    @Override
    public IChatMediaCompletion loadMedia(IChatMessage message,
            IChatMediaCompletion completion) {
        File file = cachedMediaFile(message);

        if (file != null) {
            completion.onSuccess(message, file);
        } else {
            TwilioDownloader.shared.loadMedia(client, message, completion);
        }

        return completion;
    }

    @Override
    public void cancelLoadMedia(IChatMediaCompletion completion) {
        TwilioDownloader.shared.cancelLoadMedia(completion);
    }

    @Override
    public File cachedMediaFile(IChatMessage message) {
        return ChatMediaCache.shared.getCachedFile(message.getMediaSID());
    }

    @Override
    public void onConversationAdded(Conversation conversation) {
        Log.d("Gartavex", "Conversation added: " + conversation.getFriendlyName());

        String sid = conversation.getSid();
        if (!channels.containsKey(sid)) {
            wrapConversation(sid, conversation);
        }
    }

    @Override
    public void onConversationUpdated(Conversation conversation,
            Conversation.UpdateReason updateReason) {
        Log.d("Gartavex", "Conversation updated: " + conversation.getFriendlyName());
    }

    @Override
    public void onConversationDeleted(Conversation conversation) {
        Log.d("Gartavex", "Conversation deleted: " + conversation.getFriendlyName());

        String sid = conversation.getSid();
        IChannel ch = channels.get(sid);

        if (ch != null) {
            ch.getUnreadCount().removeObserver(unreadCountObserver);
            ch.close();
            channels.remove(sid);
            updateUnreadCount();
        }
    }

    @Override
    public void onConversationSynchronizationChange(Conversation conversation) {
        Log.d("Gartavex", "Conversation sync change: " + conversation.getFriendlyName());
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        Log.d("Gartavex", "On Error");
        handler.post(() -> lastError.setValue(new NetworkError(errorInfo)));
    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason updateReason) {
        Log.d("Gartavex", "On User Updated for Reason " + updateReason);
    }

    @Override
    public void onUserSubscribed(User user) {
        Log.d("Gartavex", "On User Subscribed");
    }

    @Override
    public void onUserUnsubscribed(User user) {
        Log.d("Gartavex", "On User Unsubscribed");
    }

    @Override
    public void onClientSynchronization(ConversationsClient.SynchronizationStatus status) {
        Log.d("Gartavex", "On Synchronization for reason " + status);
    }

    @Override
    public void onNewMessageNotification(String s, String s1, long l) {}

    @Override
    public void onAddedToConversationNotification(String s) {
        Log.d("Gartavex", "On Added To Conversation " + s);
    }

    @Override
    public void onRemovedFromConversationNotification(String s) {
        Log.d("Gartavex", "On Removed From Conversation " + s);
    }

    @Override
    public void onNotificationSubscribed() {}

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {}

    @Override
    public void onConnectionStateChange(ConversationsClient.ConnectionState connectionState) {}

    @Override
    public void onTokenExpired() {
        updateAuthenticationToken();
    }

    @Override
    public void onTokenAboutToExpire() {
        updateAuthenticationToken();
    }
}
