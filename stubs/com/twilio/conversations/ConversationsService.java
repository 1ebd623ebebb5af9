// Not an SDK class. Part of the stand-in for the Twilio Conversations Android SDK and its service
// (neither can be had here): this process-wide registry IS "the Twilio service". It holds the
// conversations of each named service, their participants, ordered messages, read indexes and
// media, the live ConversationsClients, FCM token registrations and the pushes queued for them.
// Changes made by a client or through the public methods below reach every client in the process
// whose identity takes part in the conversation, through its listeners, on the main thread.
//
// Access tokens are plain strings "twilio:<service>:<identity>" (token() builds one); the service
// keeps work-order chat, tickets and communities apart (e.g. "chat", "tickets", "community").
//
// The public methods are what Twilio's REST API does for the app's server: the stand-in server
// (through com.gartavex.standin.Conversations, which this registers with, also on reset) or a
// test creates conversations, adds and removes participants, writes system messages, and reads
// messages back; takeNotifications() hands out the pushes Twilio would send to a device.
package com.twilio.conversations;

import android.os.Handler;
import android.os.Looper;

import com.gartavex.standin.Conversations;
import com.twilio.util.ErrorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class ConversationsService {

    static final class Record {
        final String sid;
        final String service;
        final String uniqueName;
        final String friendlyName;
        final ArrayList<Message> messages = new ArrayList<>();
        final LinkedHashMap<String, Participant> participants = new LinkedHashMap<>();
        long nextIndex = 0;

        Record(String sid, String service, String uniqueName, String friendlyName) {
            this.sid = sid;
            this.service = service;
            this.uniqueName = uniqueName;
            this.friendlyName = friendlyName;
        }
    }

    private static final LinkedHashMap<String, Record> records = new LinkedHashMap<>();
    private static final ArrayList<ConversationsClient> clients = new ArrayList<>();
    private static final HashMap<String, Media> mediaStore = new HashMap<>();
    /** FCM token to the "service:identity" pairs registered with it. */
    private static final HashMap<String, HashSet<String>> fcmTokens = new HashMap<>();
    private static final HashMap<String, ArrayList<Map<String, String>>> notifications = new HashMap<>();
    private static File mediaDirectory;

    static {
        connect();
    }

    private ConversationsService() {
    }

    /** Lends the stand-in server (outside the tests' class loaders) this service's REST API. */
    private static void connect() {
        Conversations.connect(new Conversations.Twilio() {
            @Override
            public String createConversation(String service, String uniqueName, String friendlyName) {
                return ConversationsService.createConversation(service, uniqueName, friendlyName);
            }

            @Override
            public String addParticipant(String conversation, String identity) {
                return ConversationsService.addParticipant(conversation, identity);
            }

            @Override
            public void removeParticipant(String conversation, String identity) {
                ConversationsService.removeParticipant(conversation, identity);
            }

            @Override
            public void sendMessage(String conversation, String author, String body) {
                ConversationsService.sendMessage(conversation, author, body);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Public: the service side

    /** The access token of an identity in a service: "twilio:" + service + ":" + identity. */
    public static String token(String service, String identity) {
        return "twilio:" + service + ":" + identity;
    }

    /** Returns the SID of the service's conversation with this unique name, creating it if new. */
    public static synchronized String createConversation(String service, String uniqueName, String friendlyName) {
        // A unique name already in use returns that conversation's SID here, while Twilio's REST
        // API rejects the duplicate.
        Record existing = uniqueName == null ? null : find(service, uniqueName);
        if (existing != null)
            return existing.sid;
        Record record = new Record(newSid("CH"), service, uniqueName, friendlyName);
        records.put(record.sid, record);
        return record.sid;
    }

    /** Removes a conversation (SID or unique name); its members' clients get onConversationDeleted. */
    public static synchronized void removeConversation(String conversation) {
        Record record = require(conversation);
        for (String identity : record.participants.keySet())
            notifyClients(record, identity, ConversationsClientListener::onConversationDeleted);
        records.remove(record.sid);
    }

    /** Adds an identity (idempotent) and returns its participant SID. */
    public static synchronized String addParticipant(String conversation, String identity) {
        Record record = require(conversation);
        // An identity that already takes part gets its SID back here, while Twilio's REST API
        // rejects adding it twice.
        Participant participant = record.participants.get(identity);
        if (participant != null)
            return participant.sid;
        Participant added = new Participant(newSid("MB"), record.sid, identity);
        notifyMembers(record, l -> l.onParticipantAdded(added));
        record.participants.put(identity, added);
        notifyClients(record, identity, ConversationsClientListener::onConversationAdded);
        push(record, identity, "twilio.conversations.added_to_conversation", null);
        return added.sid;
    }

    public static synchronized void removeParticipant(String conversation, String identity) {
        Record record = require(conversation);
        Participant removed = record.participants.get(identity);
        if (removed == null)
            return;
        notifyClients(record, identity, ConversationsClientListener::onConversationDeleted);
        record.participants.remove(identity);
        notifyMembers(record, l -> l.onParticipantDeleted(removed));
        push(record, identity, "twilio.conversations.removed_from_conversation", null);
    }

    /** A message written by the service; the author need not be a participant (e.g. "system"). */
    public static synchronized Message sendMessage(String conversation, String author, String body) {
        return addMessage(require(conversation), author, body, new ArrayList<>(), false);
    }

    public static synchronized void updateMessage(String conversation, long index, String body) {
        Message message = requireMessage(require(conversation), index);
        message.body = body;
        notifyMembers(require(conversation), l -> l.onMessageUpdated(message, Message.UpdateReason.BODY));
    }

    public static synchronized void removeMessage(String conversation, long index) {
        Record record = require(conversation);
        Message message = requireMessage(record, index);
        record.messages.remove(message);
        notifyMembers(record, l -> l.onMessageDeleted(message));
    }

    public static synchronized List<Message> getMessages(String conversation) {
        return new ArrayList<>(require(conversation).messages);
    }

    public static synchronized List<Participant> getParticipants(String conversation) {
        return new ArrayList<>(require(conversation).participants.values());
    }

    /** The pushes queued for a device's FCM token since the last call, as FCM data maps. */
    public static synchronized List<Map<String, String>> takeNotifications(String fcmToken) {
        ArrayList<Map<String, String>> list = notifications.remove(fcmToken);
        return list == null ? new ArrayList<>() : list;
    }

    /** Forgets everything and shuts every client down (between tests); the server then calls this one. */
    public static synchronized void reset() {
        for (ConversationsClient client : clients)
            client.isShutdown = true;
        clients.clear();
        records.clear();
        for (Media media : mediaStore.values())
            media.file.delete();
        mediaStore.clear();
        fcmTokens.clear();
        notifications.clear();
        MediaServer.stop();
        connect();
    }

    // ---------------------------------------------------------------------------------------
    // Package: what the SDK classes ask of the service

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** {service, identity} from a token, or null when it isn't one. */
    static String[] parseToken(String token) {
        if (token == null || !token.startsWith("twilio:"))
            return null;
        int colon = token.indexOf(':', 7);
        if (colon <= 7 || colon == token.length() - 1)
            return null;
        return new String[] { token.substring(7, colon), token.substring(colon + 1) };
    }

    static synchronized void addClient(ConversationsClient client) {
        clients.add(client);
    }

    static synchronized void removeClient(ConversationsClient client) {
        clients.remove(client);
    }

    static synchronized Record find(String service, String sidOrUniqueName) {
        if (sidOrUniqueName == null)
            return null;
        Record record = records.get(sidOrUniqueName);
        if (record != null)
            return record.service.equals(service) ? record : null;
        for (Record r : records.values()) {
            if (r.service.equals(service) && sidOrUniqueName.equals(r.uniqueName))
                return r;
        }
        return null;
    }

    static synchronized List<Record> recordsOf(ConversationsClient client) {
        ArrayList<Record> list = new ArrayList<>();
        for (Record record : records.values()) {
            if (record.service.equals(client.service) && record.participants.containsKey(client.identity))
                list.add(record);
        }
        return list;
    }

    static synchronized ErrorInfo checkMember(ConversationsClient client, Record record) {
        if (client.isShutdown)
            return new ErrorInfo(400, 50000, "Client is shut down");
        if (records.get(record.sid) != record)
            return new ErrorInfo(404, 50350, "Conversation not found: " + record.sid);
        if (!record.participants.containsKey(client.identity))
            return new ErrorInfo(403, 50400, client.identity + " is not a participant of " + record.sid);
        return null;
    }

    static synchronized Message addMessage(Record record, String author, String body, List<Media> media) {
        return addMessage(record, author, body, media, true);
    }

    static synchronized ErrorInfo setAllMessagesRead(ConversationsClient client, Record record) {
        ErrorInfo error = checkMember(client, record);
        if (error != null)
            return error;
        if (record.messages.isEmpty())
            return null;
        long last = record.messages.get(record.messages.size() - 1).index;
        Participant participant = record.participants.get(client.identity);
        if (participant.lastReadMessageIndex != null && participant.lastReadMessageIndex == last)
            return null;
        participant.lastReadMessageIndex = last;
        participant.lastReadTimestamp = now();
        notifyMembers(record, l -> l.onParticipantUpdated(participant, Participant.UpdateReason.LAST_READ_MESSAGE_INDEX));
        notifyClients(record, client.identity,
                (l, c) -> l.onConversationUpdated(c, Conversation.UpdateReason.LAST_READ_MESSAGE_INDEX));
        return null;
    }

    /** Copies an upload into the media store, reporting progress as it goes. */
    static Media storeMedia(InputStream input, String contentType, String filename,
            MediaUploadListener listener) throws IOException {
        File file = File.createTempFile("media", ".bin", mediaDirectory());
        file.deleteOnExit();
        long total = 0;
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
                total += length;
                long sent = total;
                post(() -> listener.onProgress(sent));
            }
        }
        Media media = new Media(newSid("ME"), contentType, filename, total, file);
        synchronized (ConversationsService.class) {
            mediaStore.put(media.sid, media);
        }
        return media;
    }

    static synchronized Media media(String mediaSid) {
        return mediaStore.get(mediaSid);
    }

    static synchronized void registerFCMToken(String token, String service, String identity) {
        fcmTokens.computeIfAbsent(token, k -> new HashSet<>()).add(service + ":" + identity);
    }

    static synchronized void unregisterFCMToken(String token, String service, String identity) {
        HashSet<String> set = fcmTokens.get(token);
        if (set != null)
            set.remove(service + ":" + identity);
    }

    // ---------------------------------------------------------------------------------------

    private static Record require(String conversation) {
        Record record = null;
        for (Record r : records.values()) {
            if (r.sid.equals(conversation) || conversation.equals(r.uniqueName))
                record = r;
        }
        if (record == null)
            throw new IllegalArgumentException("No conversation " + conversation);
        return record;
    }

    private static Message requireMessage(Record record, long index) {
        for (Message message : record.messages) {
            if (message.index == index)
                return message;
        }
        throw new IllegalArgumentException("No message " + index + " in " + record.sid);
    }

    private static Message addMessage(Record record, String author, String body, List<Media> media,
            boolean fromClient) {
        Participant participant = record.participants.get(author);
        if (fromClient && (participant == null || records.get(record.sid) != record))
            return null;
        Message message = new Message(newSid("IM"), record.sid, record.nextIndex++, author,
                participant == null ? null : participant.sid, now(), body, media);
        record.messages.add(message);
        notifyMembers(record, l -> l.onMessageAdded(message));
        for (String identity : record.participants.keySet()) {
            notifyClients(record, identity,
                    (l, c) -> l.onConversationUpdated(c, Conversation.UpdateReason.LAST_MESSAGE));
            if (!identity.equals(author))
                push(record, identity, "twilio.conversations.new_message", message);
        }
        return message;
    }

    /** Calls the conversation listeners of every client whose identity takes part. */
    private static void notifyMembers(Record record, Consumer<ConversationListener> event) {
        for (ConversationsClient client : clients) {
            if (client.service.equals(record.service) && record.participants.containsKey(client.identity)) {
                Conversation conversation = client.conversationFor(record);
                post(() -> {
                    for (ConversationListener listener : conversation.listeners)
                        event.accept(listener);
                });
            }
        }
    }

    /** Calls the client listeners of every client of one identity. */
    private static void notifyClients(Record record, String identity,
            BiConsumer<ConversationsClientListener, Conversation> event) {
        for (ConversationsClient client : clients) {
            if (client.service.equals(record.service) && client.identity.equals(identity)) {
                Conversation conversation = client.conversationFor(record);
                post(() -> {
                    for (ConversationsClientListener listener : client.listeners)
                        event.accept(listener, conversation);
                });
            }
        }
    }

    /** Queues a push for each FCM token registered by this identity in the record's service. */
    private static void push(Record record, String identity, String type, Message message) {
        String key = record.service + ":" + identity;
        for (Map.Entry<String, HashSet<String>> entry : fcmTokens.entrySet()) {
            if (!entry.getValue().contains(key))
                continue;
            HashMap<String, String> data = new HashMap<>();
            data.put("twi_message_type", type);
            data.put("conversation_sid", record.sid);
            if (record.friendlyName != null)
                data.put("conversation_title", record.friendlyName);
            if (message != null) {
                data.put("message_sid", message.sid);
                data.put("message_index", Long.toString(message.index));
                data.put("author", message.author);
                data.put("media_count", Integer.toString(message.media.size()));
                String text = message.body != null ? message.body : "sent a file";
                data.put("twi_body", message.author + ": " + text);
            }
            notifications.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(data);
        }
    }

    private static synchronized File mediaDirectory() throws IOException {
        if (mediaDirectory == null) {
            mediaDirectory = Files.createTempDirectory("twilio-media").toFile();
            mediaDirectory.deleteOnExit();
        }
        return mediaDirectory;
    }

    private static String newSid(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
