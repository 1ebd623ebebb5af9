package com.gartavex.gartavex.twilio.tickets.impl;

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
import com.gartavex.gartavex.twilio.chat.IChatMediaCompletion;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.impl.TwilioDownloader;
import com.gartavex.gartavex.twilio.tickets.ITicketChannel;
import com.gartavex.gartavex.twilio.tickets.ITickets;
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

/**
 * The support-ticket client: one Twilio ConversationsClient for the user's provider-support
 * conversations, a TicketChannelImpl for each ticket opened, and their unread total under
 * COUNT_TOPIC.
 */
public class TicketsImpl implements ITickets, IErrorHandler, ConversationsClientListener {
    private ConversationsClient client;
    private ArrayList<Runnable> startupQueue = new ArrayList<>();
    private boolean startupError = false;
    private Handler handler;
    private long lastUpdateTokenTime;
    private boolean isGettingChatToken;

    private MutableLiveData<Boolean> isRunning = new MutableLiveData<>();
    private MutableLiveData<NetworkError> lastError = new MutableLiveData<>();
    private MutableLiveData<Integer> startupStatus = new MutableLiveData<>();
    private HashMap<String, ITicketChannel> channels = new HashMap<>();
    private Observer<Integer> unreadCountObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer integer) {
            updateUnreadCount();
        }
    };

    public TicketsImpl() {
        isRunning.setValue(false);
        lastError.setValue(null);
        startupStatus.setValue(INITIALIZED);
        this.handler = new Handler(Looper.getMainLooper());

        internalStartup();
    }

    private void getToken(Network.Callback callback) {
        Network.shared.request("GET", "tickets/token", true, false, callback);
    }

    private void internalStartup() {
        lastError.setValue(null);
        startupStatus.setValue(OBTAININGTOKEN);

        getToken(new Network.Callback() {
            @Override
            public void success(int statusCode, Object result) {
                ChatTokens tokens = new ChatTokens((JSONObject) result);
                startChatClient(tokens.getAccessToken());
            }

            @Override
            public void failure(NetworkError networkError) {
                startupFailed(networkError);
            }
        });
    }

    private void startupFailed(NetworkError networkError) {
        lastError.setValue(networkError);
        startupStatus.setValue(TERMINATED);
        startupError = true;
    }

    private void startChatClient(final String token) {
        startupStatus.setValue(STARTINGTWILIO);

        ConversationsClient.Properties props = ConversationsClient.Properties.newBuilder()
                .createProperties();

        ConversationsClient.create(MainApplication.getContext(), token, props,
                new CallbackListener<ConversationsClient>() {
                    @Override
                    public void onSuccess(ConversationsClient conversationsClient) {
                        handler.post(() -> setupChatClient(conversationsClient));
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        handler.post(() -> startupFailed(new NetworkError(errorInfo)));
                    }
                });
    }

    private void setupChatClient(ConversationsClient client) {
        // Logged out while starting: the new client is not wanted.
        if (startupStatus.getValue() == TERMINATED) {
            client.shutdown();
            return;
        }
        this.client = client;
        client.addListener(this);
        lastUpdateTokenTime = System.currentTimeMillis();

        ChatNotificationHandler.shared.registerConversationClient(this);
        channels.clear();

        startupStatus.setValue(RUNNING);
        isRunning.setValue(true);
        flushStartupQueue();
        updateUnreadCount();
    }

    @Override
    public boolean isStartupError() {
        return startupError;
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
                            Log.d("Gartavex", "Ticket Subsystem was reauthenticated.");
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            lastError.setValue(new NetworkError(errorInfo));
                            Log.d("Gartavex", "Ticket Subsystem could not reauthenticate: " +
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
        startupStatus.setValue(TERMINATED);

        for (ITicketChannel channel : channels.values()) {
            channel.getUnreadCount().removeObserver(unreadCountObserver);
            channel.close();
        }

        channels.clear();
        startupQueue.clear();
        CountBroadcast.shared.postUpdatedCount(COUNT_TOPIC, 0);
        ChatNotificationHandler.shared.unregisterConversationClient(this);
        ConversationsClient c = client;
        client = null;
        if (c != null) {
            c.shutdown();
        }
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
                c.shutdown();
            } else {
                c.unregisterFCMToken(oldToken, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        c.shutdown();
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        c.shutdown();
                    }
                });
            }
        }
    }

    /**
     * Ticket messages open the inbox.
     */
    @Override
    public String forwardURI(NotificationPayload payload) {
        return "gartavex://inbox";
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

    /**
     * A ticket whose conversation can't be had is reported through getLastError and never called
     * back, since the ticket screens need a channel.
     */
    @Override
    public void getConversation(String conversationID, Finish<ITicketChannel> callback) {
        ITicketChannel existing = channels.get(conversationID);

        if (existing != null) {
            callback.success(existing);
        } else {
            run(() -> client.getConversation(conversationID, new CallbackListener<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    ITicketChannel channel = channels.get(conversationID);
                    if (channel == null) {
                        channel = wrapConversation(conversationID, conversation);
                    }
                    callback.success(channel);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    handleError(new NetworkError(errorInfo));
                }
            }));
        }
    }

    private ITicketChannel wrapConversation(String sid, Conversation conversation) {
        String uid = client.getMyIdentity();
        ITicketChannel channel = new TicketChannelImpl(uid, conversation, this);

        channels.put(sid, channel);
        channel.getUnreadCount().observeForever(unreadCountObserver);

        updateUnreadCount();
        return channel;
    }

    private void updateUnreadCount() {
        if (!isRunning.getValue()) {
            CountBroadcast.shared.postUpdatedCount(COUNT_TOPIC, 0);
            return;
        }
        int sum = 0;

        for (ITicketChannel channel : channels.values()) {
            sum += channel.getUnreadCount().getValue();
        }

        CountBroadcast.shared.postUpdatedCount(COUNT_TOPIC, sum);
    }

    @Override
    public IChatMediaCompletion loadMedia(IChatMessage message, IChatMediaCompletion completion) {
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
        Log.d("Gartavex", "Ticket conversation added: " + conversation.getFriendlyName());
    }

    @Override
    public void onConversationUpdated(Conversation conversation, Conversation.UpdateReason updateReason) {
    }

    @Override
    public void onConversationDeleted(Conversation conversation) {
        Log.d("Gartavex", "Ticket conversation deleted: " + conversation.getFriendlyName());

        String sid = conversation.getSid();
        ITicketChannel channel = channels.get(sid);

        if (channel != null) {
            channel.getUnreadCount().removeObserver(unreadCountObserver);
            channel.close();
            channels.remove(sid);
            updateUnreadCount();
        }
    }

    @Override
    public void onConversationSynchronizationChange(Conversation conversation) {
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        handler.post(() -> lastError.setValue(new NetworkError(errorInfo)));
    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason updateReason) {
    }

    @Override
    public void onUserSubscribed(User user) {
    }

    @Override
    public void onUserUnsubscribed(User user) {
    }

    @Override
    public void onClientSynchronization(ConversationsClient.SynchronizationStatus status) {
    }

    @Override
    public void onNewMessageNotification(String conversationSid, String messageSid, long messageIndex) {
    }

    @Override
    public void onAddedToConversationNotification(String conversationSid) {
    }

    @Override
    public void onRemovedFromConversationNotification(String conversationSid) {
    }

    @Override
    public void onNotificationSubscribed() {
    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {
    }

    @Override
    public void onConnectionStateChange(ConversationsClient.ConnectionState connectionState) {
    }

    @Override
    public void onTokenExpired() {
        updateAuthenticationToken();
    }

    @Override
    public void onTokenAboutToExpire() {
        updateAuthenticationToken();
    }
}
