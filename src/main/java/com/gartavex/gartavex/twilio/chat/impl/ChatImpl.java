package com.gartavex.gartavex.twilio.chat.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.ChatTokens;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.ChatNotificationHandler;
import com.gartavex.gartavex.twilio.chat.ChannelData;
import com.gartavex.gartavex.twilio.chat.ChatMediaCache;
import com.gartavex.gartavex.twilio.chat.IChat;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.twilio.chat.IChatMediaCompletion;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.CountBroadcast;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.IErrorHandler;
import com.gartavex.gartavex.utils.TimeService2;
import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationsClient;
import com.twilio.conversations.ConversationsClientListener;
import com.twilio.conversations.NotificationPayload;
import com.twilio.conversations.StatusListener;
import com.twilio.conversations.User;
import com.twilio.util.ErrorInfo;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimerTask;

/**
 * The work-order chat client: one Twilio ConversationsClient for the logged-in user, a channel for
 * each conversation the user takes part in, the host's searchable channel list (latest message
 * first) and the total unread count under COUNT_TOPIC.
 */
public class ChatImpl implements IChat, IErrorHandler, ConversationsClientListener {

    private ConversationsClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Runnable> startupQueue = new ArrayList<>();
    private final HashMap<String, ChatChannelImpl> channels = new HashMap<>();
    /**
     * The channels in list order: latest message first, unless reordering is held back.
     */
    private final ArrayList<ChatChannelImpl> order = new ArrayList<>();
    private String userID;
    private boolean isStarting;
    private boolean isGettingChatToken;
    private long lastUpdateTokenTime;
    private int wrapCount;
    private String searchQuery = "";
    private boolean holdOrder;
    private TimerTask reorderTask;

    private final MutableLiveData<IChatChannel[]> searchResults = new MutableLiveData<>(null);
    private final MutableLiveData<NetworkError> lastError = new MutableLiveData<>(null);
    private final MutableLiveData<Integer> startupStatus = new MutableLiveData<>(INITIALIZED);
    private final MutableLiveData<Boolean> isRunning = new MutableLiveData<>(false);

    private final Observer<Integer> unreadCountObserver = count -> updateUnreadCount();
    private final Observer<Object> listObserver = value -> updateSearch();
    private final Observer<Boolean> loadedObserver = loaded -> checkChannelsLoaded();

    public ChatImpl() {
    }

    private void getToken(Network.Callback callback) {
        String endpoint = "users/" + userID + "/chat-token";
        Network.shared.request("GET", endpoint, true, false, callback);
    }

    /**
     * Starts the client for the logged-in user: profile, chat token, Twilio, then every
     * conversation's messages. Does nothing while a client runs or starts.
     */
    @Override
    public void initialize() {
        if (client != null || isStarting) {
            return;
        }
        isStarting = true;
        lastError.setValue(null);
        startupStatus.setValue(STARTINGUP);

        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile profile) {
                userID = profile.getId();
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

            @Override
            public void failure(NetworkError error) {
                startupFailed(error);
            }
        });
    }

    private void startupFailed(NetworkError error) {
        isStarting = false;
        lastError.setValue(error);
        startupStatus.setValue(TERMINATED);
    }

    private void startChatClient(final String token) {
        if (!isStarting) {
            return;
        }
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
        // A shutdown or logout while starting up drops the new client.
        if (!isStarting) {
            client.shutdown();
            return;
        }
        isStarting = false;
        this.client = client;
        client.addListener(this);
        lastUpdateTokenTime = System.currentTimeMillis();

        ChatNotificationHandler.shared.registerConversationClient(this);

        startupStatus.setValue(LOADINGCHANNELS);
        for (Conversation conversation : client.getMyConversations()) {
            wrapConversation(conversation);
        }
        startupStatus.setValue(UNLOADED);

        flushStartupQueue();
        checkChannelsLoaded();
        updateSearch();
    }

    /**
     * Startup ends once every channel has loaded its messages and then its unread count.
     */
    private void checkChannelsLoaded() {
        Integer status = startupStatus.getValue();
        if (client == null || status == null || (status != UNLOADED && status != UNCOUNTED)) {
            return;
        }
        for (ChatChannelImpl channel : channels.values()) {
            if (!Boolean.TRUE.equals(channel.getChannelRunning().getValue())) {
                return;
            }
        }
        if (status == UNLOADED) {
            startupStatus.setValue(UNCOUNTED);
        }
        for (ChatChannelImpl channel : channels.values()) {
            if (!Boolean.TRUE.equals(channel.getChannelUnreadLoaded().getValue())) {
                return;
            }
        }
        startupStatus.setValue(RUNNING);
        isRunning.setValue(true);
        updateUnreadCount();
    }

    private ChatChannelImpl wrapConversation(Conversation conversation) {
        String uid = client.getMyIdentity();
        ChatChannelImpl channel = new ChatChannelImpl(uid, conversation, this, true);

        channels.put(conversation.getSid(), channel);
        order.add(channel);
        channel.getUnreadCount().observeForever(unreadCountObserver);
        channel.getLastMessage().observeForever(listObserver);
        channel.getChannelData().observeForever(listObserver);
        channel.getChannelUnreadLoaded().observeForever(loadedObserver);
        return channel;
    }

    private void unwrapChannel(ChatChannelImpl channel) {
        channel.getUnreadCount().removeObserver(unreadCountObserver);
        channel.getLastMessage().removeObserver(listObserver);
        channel.getChannelData().removeObserver(listObserver);
        channel.getChannelUnreadLoaded().removeObserver(loadedObserver);
        channel.close();
        channels.remove(channel.getSid());
        order.remove(channel);
    }

    private ChatChannelImpl findChannel(String sid) {
        for (ChatChannelImpl channel : channels.values()) {
            if (channel.matches(sid)) {
                return channel;
            }
        }
        return null;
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

    private void updateUnreadCount() {
        if (!isRunning.getValue()) {
            CountBroadcast.shared.postUpdatedCount(COUNT_TOPIC, 0);
            return;
        }
        int sum = 0;
        for (ChatChannelImpl channel : channels.values()) {
            sum += channel.getUnreadCount().getValue();
        }
        CountBroadcast.shared.postUpdatedCount(COUNT_TOPIC, sum);
    }

    //  Channel list and search

    private static long lastMessageTime(IChatChannel channel) {
        IChatMessage message = channel.getLastMessage().getValue();
        Date date = message == null ? null : message.getDate();
        return date == null ? 0 : date.getTime();
    }

    /**
     * Publishes the channels whose client name holds the query, in list order (re-sorted by latest
     * message unless reordering is held back).
     */
    private void updateSearch() {
        if (client == null) {
            return;
        }
        if (!holdOrder) {
            order.sort((a, b) -> Long.compare(lastMessageTime(b), lastMessageTime(a)));
        }
        String query = searchQuery.trim().toLowerCase(Locale.getDefault());
        ArrayList<IChatChannel> results = new ArrayList<>();
        for (ChatChannelImpl channel : order) {
            if (query.isEmpty()) {
                results.add(channel);
                continue;
            }
            ChannelData data = channel.getChannelData().getValue();
            if (data != null && data.hasValidData() &&
                    data.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                results.add(channel);
            }
        }
        searchResults.setValue(results.toArray(new IChatChannel[0]));
    }

    @Override
    public void search(String query) {
        searchQuery = query == null ? "" : query;
        updateSearch();
    }

    /**
     * Holds the list order for the given time, then lets it follow the latest messages again; 0
     * holds it until the next call.
     */
    @Override
    public void delaySearchReorder(int delayInSeconds) {
        if (reorderTask != null) {
            reorderTask.cancel();
            reorderTask = null;
        }
        holdOrder = true;
        if (delayInSeconds > 0) {
            reorderTask = TimeService2.shared.delay(delayInSeconds * 1000L, () -> {
                reorderTask = null;
                holdOrder = false;
                updateSearch();
            });
        }
    }

    @Override
    public MutableLiveData<IChatChannel[]> getSearchResultLiveData() {
        return searchResults;
    }

    //  Channels and messages

    @Override
    public void getChannel(String sid, Finish<IChatChannel> then) {
        ChatChannelImpl existing = findChannel(sid);

        if (existing != null) {
            then.success(existing);
        } else {
            run(() -> client.getConversation(sid, new CallbackListener<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    ChatChannelImpl channel = findChannel(conversation.getSid());
                    if (channel == null) {
                        channel = wrapConversation(conversation);
                        updateSearch();
                    }
                    then.success(channel);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    handleError(new NetworkError(errorInfo));
                    then.success(null);
                }
            }));
        }
    }

    @Override
    public void getChatMessage(String sid, long index, Callback<IChatMessage> then) {
        getChannel(sid, channel -> {
            if (channel == null) {
                then.failure(new NetworkError(new Exception("No chat channel " + sid)));
            } else {
                channel.getMessageByIndex(index, then);
            }
        });
    }

    //  Startup state

    @Override
    public MutableLiveData<NetworkError> getLastError() {
        return lastError;
    }

    @Override
    public MutableLiveData<Integer> getChatStartupStatus() {
        return startupStatus;
    }

    @Override
    public MutableLiveData<Boolean> getChatIsRunning() {
        return isRunning;
    }

    @Override
    public void handleError(NetworkError error) {
        lastError.setValue(error);
    }

    //  Shutdown

    /**
     * A screen that opened the chat on top of a running one (a host acting for a client) adds a
     * wrap; its shutdown then only takes the wrap away.
     */
    @Override
    public void addWrapCount() {
        wrapCount++;
    }

    @Override
    public void shutdownChatClient() {
        if (wrapCount > 0) {
            wrapCount--;
            return;
        }
        stopChatClient();
    }

    @Override
    public void logoutFromChatClient() {
        wrapCount = 0;
        stopChatClient();
        userID = null;
        lastError.setValue(null);
        ChatCache.shared.clear();
    }

    private void stopChatClient() {
        isStarting = false;
        isRunning.setValue(false);
        startupStatus.setValue(TERMINATED);

        for (ChatChannelImpl channel : new ArrayList<>(channels.values())) {
            unwrapChannel(channel);
        }
        searchResults.setValue(new IChatChannel[0]);
        CountBroadcast.shared.postUpdatedCount(COUNT_TOPIC, 0);

        // Unregisters the FCM token when one is known, then shuts the client down.
        ChatNotificationHandler.shared.unregisterConversationClient(this);
        ConversationsClient c = client;
        client = null;
        startupQueue.clear();
        if (c != null) {
            c.shutdown();
        }
    }

    //  Tokens and notifications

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

    /**
     * Clients open their chat tab; hosts open the chat of the channel's work order.
     */
    @Override
    public String forwardURI(NotificationPayload payload) {
        ChatChannelImpl channel = findChannel(payload.getConversationSid());
        ChannelData data = channel == null ? null : channel.getChannelData().getValue();
        if (ProfileStore.shared.isClient() || data == null || !data.hasValidData()) {
            return "gartavex://chat";
        }
        return "gartavex://chat?work_order_id=" + data.getWorkOrderID();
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

    //  Media

    @Override
    public File cachedMediaFile(IChatMessage message) {
        return ChatMediaCache.shared.getCachedFile(message.getMediaSID());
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

    //  ConversationsClientListener

    @Override
    public void onConversationAdded(Conversation conversation) {
        Log.d("Gartavex", "Chat conversation added: " + conversation.getFriendlyName());
        if (client != null && findChannel(conversation.getSid()) == null) {
            wrapConversation(conversation);
            updateSearch();
        }
    }

    @Override
    public void onConversationUpdated(Conversation conversation, Conversation.UpdateReason updateReason) {
    }

    @Override
    public void onConversationDeleted(Conversation conversation) {
        Log.d("Gartavex", "Chat conversation deleted: " + conversation.getFriendlyName());
        ChatChannelImpl channel = findChannel(conversation.getSid());
        if (channel != null) {
            unwrapChannel(channel);
            updateSearch();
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
