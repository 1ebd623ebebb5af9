// Stand-in for com.twilio.conversations.ConversationsClient of the Twilio Conversations Android
// SDK (not served here). A client is one connection of one identity to one service of the
// in-process ConversationsService; the identity and the service come from the access token,
// whose format is "twilio:<service>:<identity>" (ConversationsService.token builds one).
// Callbacks and listeners run on the main thread.
package com.twilio.conversations;

import android.content.Context;

import com.twilio.util.ErrorInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConversationsClient {

    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        DENIED,
        ERROR,
        FATAL_ERROR
    }

    public enum SynchronizationStatus {
        STARTED,
        CONVERSATIONS_COMPLETED,
        COMPLETED,
        FAILED
    }

    public static class Properties {

        private Properties() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    /** A Firebase Cloud Messaging registration token. */
    public static class FCMToken {
        final String token;

        public FCMToken(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    final String service;
    final String identity;
    volatile boolean isShutdown;
    final CopyOnWriteArrayList<ConversationsClientListener> listeners = new CopyOnWriteArrayList<>();
    private final HashMap<String, Conversation> conversations = new HashMap<>();

    private ConversationsClient(String service, String identity) {
        this.service = service;
        this.identity = identity;
    }

    /**
     * This stub ignores the context and the properties. It takes the service and identity straight
     * from the token string without verifying it, and it never reports connection-state or
     * synchronization changes. The SDK, by contrast, checks a signed access token, connects using
     * the properties' settings, and calls onConnectionStateChange and onClientSynchronization as
     * it goes.
     */
    public static void create(Context context, String token, Properties properties,
            CallbackListener<ConversationsClient> listener) {
        String[] parsed = ConversationsService.parseToken(token);
        if (parsed == null) {
            ConversationsService.post(() -> listener.onError(new ErrorInfo(401, 20101, "Invalid Access Token")));
            return;
        }
        ConversationsClient client = new ConversationsClient(parsed[0], parsed[1]);
        ConversationsService.addClient(client);
        ConversationsService.post(() -> listener.onSuccess(client));
    }

    public void addListener(ConversationsClientListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ConversationsClientListener listener) {
        listeners.remove(listener);
    }

    public String getMyIdentity() {
        return identity;
    }

    /** The conversations of this client's service in which its identity takes part. */
    public List<Conversation> getMyConversations() {
        ArrayList<Conversation> list = new ArrayList<>();
        if (isShutdown)
            return list;
        for (ConversationsService.Record record : ConversationsService.recordsOf(this))
            list.add(conversationFor(record));
        return list;
    }

    /** Finds a conversation by its SID or unique name; the identity must take part in it. */
    public void getConversation(String sidOrUniqueName, CallbackListener<Conversation> listener) {
        ConversationsService.Record record = ConversationsService.find(service, sidOrUniqueName);
        ErrorInfo error;
        if (isShutdown)
            error = new ErrorInfo(400, 50000, "Client is shut down");
        else if (record == null)
            error = new ErrorInfo(404, 50350, "Conversation not found: " + sidOrUniqueName);
        else
            error = ConversationsService.checkMember(this, record);
        if (error != null) {
            ConversationsService.post(() -> listener.onError(error));
            return;
        }
        Conversation conversation = conversationFor(record);
        ConversationsService.post(() -> listener.onSuccess(conversation));
    }

    /** Short-lived https URLs (5 minutes) served in-process for the given media SIDs. */
    public void getTemporaryContentUrlsForMediaSids(Collection<String> mediaSids,
            CallbackListener<Map<String, String>> listener) {
        HashMap<String, String> urls = new HashMap<>();
        try {
            for (String sid : mediaSids) {
                Media media = ConversationsService.media(sid);
                if (media != null)
                    urls.put(sid, MediaServer.temporaryUrl(media));
            }
        } catch (Exception e) {
            ErrorInfo error = new ErrorInfo(500, 50500, "Media server: " + e);
            ConversationsService.post(() -> listener.onError(error));
            return;
        }
        ConversationsService.post(() -> listener.onSuccess(urls));
    }

    /** Hands a push received for this client to its listeners' *Notification callbacks. */
    public void handleNotification(NotificationPayload payload) {
        String sid = payload.getConversationSid();
        switch (payload.getType()) {
            case NEW_MESSAGE:
                long index = payload.getMessageIndex();
                String messageSid = payload.getMessageSid();
                ConversationsService.post(() -> {
                    for (ConversationsClientListener l : listeners)
                        l.onNewMessageNotification(sid, messageSid, index);
                });
                break;
            case ADDED_TO_CONVERSATION:
                ConversationsService.post(() -> {
                    for (ConversationsClientListener l : listeners)
                        l.onAddedToConversationNotification(sid);
                });
                break;
            case REMOVED_FROM_CONVERSATION:
                ConversationsService.post(() -> {
                    for (ConversationsClientListener l : listeners)
                        l.onRemovedFromConversationNotification(sid);
                });
                break;
            default:
                break;
        }
    }

    public void registerFCMToken(FCMToken token, StatusListener listener) {
        if (isShutdown) {
            ConversationsService.post(() -> listener.onError(new ErrorInfo(400, 50000, "Client is shut down")));
            return;
        }
        ConversationsService.registerFCMToken(token.token, service, identity);
        ConversationsService.post(() -> {
            listener.onSuccess();
            for (ConversationsClientListener l : listeners)
                l.onNotificationSubscribed();
        });
    }

    public void unregisterFCMToken(FCMToken token, StatusListener listener) {
        ConversationsService.unregisterFCMToken(token.token, service, identity);
        ConversationsService.post(listener::onSuccess);
    }

    /** A new token must name the same service and identity. */
    public void updateToken(String token, StatusListener listener) {
        String[] parsed = ConversationsService.parseToken(token);
        if (parsed == null || !parsed[0].equals(service) || !parsed[1].equals(identity)) {
            ConversationsService.post(() -> listener.onError(new ErrorInfo(401, 20101, "Invalid Access Token")));
            return;
        }
        ConversationsService.post(listener::onSuccess);
    }

    /** Disconnects; the client gets no more events and its conversations stop working. */
    public void shutdown() {
        isShutdown = true;
        ConversationsService.removeClient(this);
    }

    synchronized Conversation conversationFor(ConversationsService.Record record) {
        Conversation conversation = conversations.get(record.sid);
        if (conversation == null) {
            conversation = new Conversation(this, record);
            conversations.put(record.sid, conversation);
        }
        return conversation;
    }
}
