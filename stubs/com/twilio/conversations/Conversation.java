// Stand-in for com.twilio.conversations.Conversation of the Twilio Conversations Android SDK (not
// served here). One client's view of a conversation held by the in-process ConversationsService:
// reads go to the service, writes (messages, media, read index) are made there and every client in
// the conversation hears of them through its listeners, on the main thread.
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Conversation {

    public enum UpdateReason {
        STATUS,
        LAST_MESSAGE,
        UNREAD_MESSAGES_COUNT,
        LAST_READ_MESSAGE_INDEX,
        FRIENDLY_NAME,
        UNIQUE_NAME,
        ATTRIBUTES
    }

    final ConversationsClient client;
    final ConversationsService.Record record;
    final CopyOnWriteArrayList<ConversationListener> listeners = new CopyOnWriteArrayList<>();

    Conversation(ConversationsClient client, ConversationsService.Record record) {
        this.client = client;
        this.record = record;
    }

    public String getSid() {
        return record.sid;
    }

    public String getUniqueName() {
        return record.uniqueName;
    }

    public String getFriendlyName() {
        return record.friendlyName;
    }

    public void addListener(ConversationListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ConversationListener listener) {
        listeners.remove(listener);
    }

    public List<Participant> getParticipantsList() {
        synchronized (ConversationsService.class) {
            return new ArrayList<>(record.participants.values());
        }
    }

    /** This client's own read index; null until it has read anything. */
    public Long getLastReadMessageIndex() {
        synchronized (ConversationsService.class) {
            Participant me = record.participants.get(client.identity);
            return me == null ? null : me.lastReadMessageIndex;
        }
    }

    /** Moves this identity's read index to the last message; reports the unread count (0). */
    public void setAllMessagesRead(CallbackListener<Long> listener) {
        ErrorInfo error = ConversationsService.setAllMessagesRead(client, record);
        if (error != null)
            ConversationsService.post(() -> listener.onError(error));
        else
            ConversationsService.post(() -> listener.onSuccess(0L));
    }

    /** Up to count messages whose index is at least index, oldest first. */
    public void getMessagesAfter(long index, int count, CallbackListener<List<Message>> listener) {
        ArrayList<Message> list = new ArrayList<>();
        ErrorInfo error = ConversationsService.checkMember(client, record);
        if (error == null) {
            synchronized (ConversationsService.class) {
                for (Message message : record.messages) {
                    if (message.index >= index && list.size() < count)
                        list.add(message);
                }
            }
        }
        if (error != null)
            ConversationsService.post(() -> listener.onError(error));
        else
            ConversationsService.post(() -> listener.onSuccess(list));
    }

    public void getMessageByIndex(long index, CallbackListener<Message> listener) {
        ErrorInfo error = ConversationsService.checkMember(client, record);
        Message found = null;
        if (error == null) {
            synchronized (ConversationsService.class) {
                for (Message message : record.messages) {
                    if (message.index == index)
                        found = message;
                }
            }
            if (found == null)
                error = new ErrorInfo(404, 50300, "Message not found: index " + index);
        }
        ErrorInfo e = error;
        Message m = found;
        if (e != null)
            ConversationsService.post(() -> listener.onError(e));
        else
            ConversationsService.post(() -> listener.onSuccess(m));
    }

    public MessageBuilder prepareMessage() {
        return new MessageBuilder();
    }

    public class MessageBuilder {

        private String body;
        private final ArrayList<PendingMedia> media = new ArrayList<>();

        public MessageBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        /** The stream is read to its end and closed when the message is sent. */
        public MessageBuilder addMedia(InputStream inputStream, String contentType, String filename,
                MediaUploadListener listener) {
            media.add(new PendingMedia(inputStream, contentType, filename, listener));
            return this;
        }

        /**
         * Copies each attachment into the service's media store (reporting upload progress), then
         * adds the message to the conversation.
         */
        public void buildAndSend(CallbackListener<Message> listener) {
            // In this stub every attachment stream is read and copied on the calling thread, so
            // buildAndSend blocks until all of them are stored; only the listener callbacks are
            // posted to the main thread. The SDK instead uploads in the background and returns at
            // once.
            ArrayList<Media> stored = new ArrayList<>();
            ErrorInfo error = ConversationsService.checkMember(client, record);
            for (PendingMedia pending : media) {
                if (error != null)
                    break;
                ConversationsService.post(pending.listener::onStarted);
                try {
                    Media m = ConversationsService.storeMedia(pending.inputStream, pending.contentType,
                            pending.filename, pending.listener);
                    stored.add(m);
                    ConversationsService.post(() -> pending.listener.onCompleted(m.sid));
                } catch (Exception e) {
                    error = new ErrorInfo(400, 50500, "Media upload failed: " + e.getMessage());
                    ErrorInfo failure = error;
                    ConversationsService.post(() -> pending.listener.onFailed(failure));
                }
            }
            Message message = null;
            if (error == null)
                message = ConversationsService.addMessage(record, client.identity, body, stored);
            if (message == null && error == null)
                error = new ErrorInfo(403, 50400, "Not a participant of " + record.sid);
            ErrorInfo e = error;
            Message m = message;
            if (e != null)
                ConversationsService.post(() -> listener.onError(e));
            else
                ConversationsService.post(() -> listener.onSuccess(m));
        }
    }

    private static class PendingMedia {
        final InputStream inputStream;
        final String contentType;
        final String filename;
        final MediaUploadListener listener;

        PendingMedia(InputStream inputStream, String contentType, String filename, MediaUploadListener listener) {
            this.inputStream = inputStream;
            this.contentType = contentType;
            this.filename = filename;
            this.listener = listener;
        }
    }
}
