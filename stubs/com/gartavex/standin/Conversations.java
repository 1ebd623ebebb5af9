package com.gartavex.standin;

// Stand-in for the part of the app's server that works with Twilio Conversations and keeps the
// participant lists beside it. Twilio's own side is the stand-in in com.twilio.conversations; it
// registers itself here (connect) as the Twilio API that the real server reaches with its keys.
// What each change computes, from what the app sends and what the store holds:
//   POST work-orders/{w}/topics/{t}/conversations {name}: a "community" conversation of that
//       name; the stored conversation gets its sid, no participants and its topic {id, name}
//   POST .../conversations/{c}/conversation-participants {id}: community user {id}
//       (community-users/{id}) joins the conversation (identity: the id of its user); the
//       conversation's participants and the answer get {id, sid, muted: false, community_user}
//   PATCH .../conversation-participants/{p}: the fields (muted) go into that participant
//   DELETE .../conversation-participants/{p}: the user leaves the conversation and the list
//   POST tickets {work_order_id, service_provider_id, message}: a "tickets" conversation named
//       after the provider (the service-providers item of that internal_id or id) with the work
//       order's client and the provider (identity: the provider's id, e.g. "SP5"), the message as
//       the client's first; the ticket is "new", its reference_number "TCK-" and its id in four
//       digits, with the provider's record and conversation {sid, last_message}
//   PATCH work-orders/{w}/inbox-activity/{i}: read_at is the server's time, if not read before
//   POST rpn/sms-participants/{w} {first_name, last_name, phone_number}, and
//   POST rpn/add-conversation-participant/{w}/{n} (phone number n of the work order's client,
//       named as the client): a record in rpn/sms-participants and an "sms" entry of the same id
//       in work-orders/{w}/work-order-conversation-participants
//   PATCH and DELETE rpn/sms-participants/{id}: the record and its entry change or go
// The GETs of the other copies of the community's conversations answer from the one kept under
// work-orders/{w}/topics/{t}/conversations:
//   GET work-orders/{w}/topics: each topic with its conversations (none when it has no list)
//   GET work-orders/{w}/conversations: those of the work order's topics in which the signed-in
//       user (users/profile) has a participant record (community_user.user.id)
// Anything else is left to the store (null).

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversations {

    /**
     * Twilio's REST API as the app's server calls it. Strings only: the Twilio stand-in lives in
     * the tests' class loaders, the server outside them.
     */
    public interface Twilio {
        /** The new conversation's SID. */
        String createConversation(String service, String uniqueName, String friendlyName);

        /** The participant's SID. */
        String addParticipant(String conversation, String identity);

        void removeParticipant(String conversation, String identity);

        void sendMessage(String conversation, String author, String body);
    }

    private static final Pattern TOPICS = Pattern.compile("(work-orders/\\d+)/(?:topics|conversations)");
    private static final Pattern TOPIC_CONVERSATIONS = Pattern.compile("(work-orders/\\d+/topics/\\d+)/conversations");
    private static final Pattern COMMUNITY_PARTICIPANTS =
            Pattern.compile("(work-orders/\\d+/topics/\\d+/conversations)/(\\d+)/conversation-participants(?:/(\\d+))?");
    private static final Pattern INBOX_ITEM = Pattern.compile("work-orders/\\d+/inbox-activity/\\d+");
    private static final Pattern SMS_PARTICIPANT = Pattern.compile("rpn/sms-participants/(\\d+)");
    private static final Pattern CLIENT_NUMBER = Pattern.compile("rpn/add-conversation-participant/(\\d+)/(\\d+)");

    private static volatile Twilio twilio;

    /** Twilio's side registers its API (null for none). */
    public static void connect(Twilio api) {
        twilio = api;
    }

    /** The server's answer to a change it does beyond storing, or null to leave it to the store. */
    static DocumentStore.Result apply(DocumentStore store, String method, String path, JSONObject request) throws JSONException {
        synchronized (store) {
            Matcher m;
            if (method.equals("GET") && (m = TOPICS.matcher(path)).matches()) {
                return conversations(store, m.group(1), path.endsWith("/topics"));
            }
            if (method.equals("POST") && (m = TOPIC_CONVERSATIONS.matcher(path)).matches()) {
                JSONObject topic = store.data(m.group(1));
                request.put("sid", twilio().createConversation("community", null, request.optString("name")));
                request.put("participants", new JSONArray());
                if (topic != null) {
                    request.put("topic", DocumentStore.fields("id", topic.opt("id"), "name", topic.opt("name")));
                }
                return null;
            }
            if ((m = COMMUNITY_PARTICIPANTS.matcher(path)).matches() && !method.equals("GET")) {
                return communityParticipant(store, method, m, request);
            }
            if (method.equals("POST") && path.equals("tickets")) {
                return newTicket(store, request);
            }
            if (method.equals("PATCH") && INBOX_ITEM.matcher(path).matches()) {
                JSONObject item = store.data(path);
                if (item != null && item.isNull("read_at")) {
                    request.put("read_at", DocumentStore.now());
                }
                return null;
            }
            if ((m = SMS_PARTICIPANT.matcher(path)).matches() && !method.equals("GET")) {
                return smsParticipant(store, method, path, m.group(1), request);
            }
            if (method.equals("POST") && (m = CLIENT_NUMBER.matcher(path)).matches()) {
                JSONObject workOrder = store.data("work-orders/" + m.group(1));
                JSONObject client = workOrder == null ? null : store.data("users/" + workOrder.getJSONObject("client").get("id"));
                JSONObject number = client == null ? null : DocumentStore.item(client.optJSONArray("phone_numbers"), m.group(2));
                if (number == null) {
                    return notFound("No such phone number");
                }
                return addSMS(store, m.group(1), client.optString("first_name"), client.optString("last_name"),
                        number.getString("phone_number"));
            }
            return null;
        }
    }

    private static DocumentStore.Result communityParticipant(DocumentStore store, String method, Matcher m,
            JSONObject request) throws JSONException {
        JSONObject conversation = store.data(m.group(1) + "/" + m.group(2));
        if (conversation == null) {
            return notFound("No such conversation");
        }
        JSONArray participants = conversation.optJSONArray("participants");
        if (participants == null) {
            participants = new JSONArray();
            conversation.put("participants", participants);
        }
        if (m.group(3) == null) {
            if (!method.equals("POST")) {
                return null;
            }
            JSONObject user = store.data("community-users/" + request.opt("id"));
            if (user == null) {
                return notFound("No such community user");
            }
            for (int i = 0; i < participants.length(); i++) {
                JSONObject joined = participants.getJSONObject(i);
                if (String.valueOf(user.opt("id")).equals(String.valueOf(joined.getJSONObject("community_user").opt("id")))) {
                    return new DocumentStore.Result(200, DocumentStore.envelope(joined));
                }
            }
            // Participant ids are unique across the topic's conversations.
            long id = 0;
            JSONArray all = store.list(m.group(1));
            for (int i = 0; all != null && i < all.length(); i++) {
                id = Math.max(id, DocumentStore.nextID(all.getJSONObject(i).optJSONArray("participants")) - 1);
            }
            String sid = twilio().addParticipant(conversation.getString("sid"), identity(user));
            JSONObject participant = DocumentStore.fields("id", id + 1, "sid", sid, "muted", false,
                    "community_user", new JSONObject(user.toString()));
            participants.put(participant);
            return new DocumentStore.Result(201, DocumentStore.envelope(participant));
        }
        for (int i = 0; i < participants.length(); i++) {
            JSONObject participant = participants.getJSONObject(i);
            if (!m.group(3).equals(String.valueOf(participant.opt("id")))) {
                continue;
            }
            if (method.equals("DELETE")) {
                twilio().removeParticipant(conversation.getString("sid"), identity(participant.getJSONObject("community_user")));
                participants.remove(i);
                return new DocumentStore.Result(204, null);
            }
            for (Iterator<String> it = request.keys(); it.hasNext(); ) {
                String field = it.next();
                if (!field.equals("id")) {
                    participant.put(field, request.get(field));
                }
            }
            return new DocumentStore.Result(200, DocumentStore.envelope(participant));
        }
        return notFound("No such participant");
    }

    /** The work order's topics with their conversations, or (not byTopic) the signed-in user's conversations. */
    private static DocumentStore.Result conversations(DocumentStore store, String workOrder, boolean byTopic) throws JSONException {
        JSONArray topics = store.list(workOrder + "/topics");
        JSONObject user = store.data("users/profile");
        if (topics == null || user == null && !byTopic) {
            return null;
        }
        JSONArray answer = new JSONArray();
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = new JSONObject(topics.getJSONObject(i).toString());
            JSONArray conversations = store.list(workOrder + "/topics/" + topic.opt("id") + "/conversations");
            topic.put("conversations", new JSONArray(conversations == null ? "[]" : conversations.toString()));
            if (byTopic) {
                answer.put(topic);
                continue;
            }
            for (int j = 0; j < topic.getJSONArray("conversations").length(); j++) {
                JSONObject conversation = topic.getJSONArray("conversations").getJSONObject(j);
                JSONArray participants = conversation.optJSONArray("participants");
                for (int k = 0; participants != null && k < participants.length(); k++) {
                    JSONObject communityUser = participants.getJSONObject(k).optJSONObject("community_user");
                    JSONObject of = communityUser == null ? null : communityUser.optJSONObject("user");
                    if (of != null && String.valueOf(user.opt("id")).equals(String.valueOf(of.opt("id")))) {
                        answer.put(conversation);
                        break;
                    }
                }
            }
        }
        return new DocumentStore.Result(200, DocumentStore.envelope(answer));
    }

    private static DocumentStore.Result newTicket(DocumentStore store, JSONObject request) throws JSONException {
        JSONObject provider = null;
        JSONArray providers = store.list("service-providers");
        String providerID = String.valueOf(request.opt("service_provider_id"));
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject p = providers.getJSONObject(i);
            if (providerID.equals(String.valueOf(p.opt("internal_id"))) || providerID.equals(String.valueOf(p.opt("id")))) {
                provider = p;
            }
        }
        JSONObject workOrder = store.data("work-orders/" + request.opt("work_order_id"));
        if (provider == null || workOrder == null) {
            return notFound(provider == null ? "No such service provider" : "No such work order");
        }
        String client = String.valueOf(workOrder.getJSONObject("client").get("id"));
        String message = request.getString("message");
        Twilio api = twilio();
        String sid = api.createConversation("tickets", null, provider.optString("name"));
        api.addParticipant(sid, client);
        api.addParticipant(sid, provider.getString("id"));
        api.sendMessage(sid, client, message);
        request.put("status", "new");
        request.put("service_provider", new JSONObject(provider.toString()));
        request.put("conversation", DocumentStore.fields("sid", sid, "last_message",
                DocumentStore.fields("from", client, "message", message, "sent_at", DocumentStore.now())));
        DocumentStore.Result result = store.post("tickets", request);
        request.put("reference_number", String.format(Locale.US, "TCK-%04d", request.getLong("id")));
        return result;
    }

    private static DocumentStore.Result smsParticipant(DocumentStore store, String method, String path, String id,
            JSONObject request) throws JSONException {
        if (method.equals("POST")) {
            return addSMS(store, id, request.optString("first_name"), request.optString("last_name"),
                    request.optString("phone_number"));
        }
        JSONObject record = store.data(path);
        JSONArray entries = record == null ? null
                : store.list("work-orders/" + record.opt("work_order_id") + "/work-order-conversation-participants");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (!id.equals(String.valueOf(entry.opt("id")))) {
                continue;
            }
            if (method.equals("DELETE")) {
                entries.remove(i);
            } else if (method.equals("PATCH") || method.equals("PUT")) {
                entry.put("author", request.optString("phone_number", entry.optString("author")));
                JSONObject names = entry.getJSONObject("participant");
                names.put("first_name", request.optString("first_name", names.optString("first_name")));
                names.put("last_name", request.optString("last_name", names.optString("last_name")));
            }
            break;
        }
        return null; // the record itself changes in the store
    }

    /** A new SMS participant of the work order's conversation, in both places the server keeps it. */
    private static DocumentStore.Result addSMS(DocumentStore store, String workOrder, String firstName, String lastName,
            String phoneNumber) throws JSONException {
        JSONArray entries = store.list("work-orders/" + workOrder + "/work-order-conversation-participants");
        if (entries == null) {
            return notFound("No such work order conversation");
        }
        JSONObject record = DocumentStore.fields("work_order_id", Long.parseLong(workOrder), "first_name", firstName,
                "last_name", lastName, "phone_number", phoneNumber);
        DocumentStore.Result result = store.post("rpn/sms-participants", record);
        // One id for the record and its entry, unique in both.
        record.put("id", Math.max(record.getLong("id"), DocumentStore.nextID(entries)));
        entries.put(DocumentStore.fields("id", record.get("id"), "employee", false, "author", phoneNumber, "type", "sms",
                "participant", DocumentStore.fields("first_name", firstName, "last_name", lastName)));
        return result;
    }

    private static Twilio twilio() {
        Twilio api = twilio;
        if (api == null) {
            throw new IllegalStateException("Twilio Conversations is not connected");
        }
        return api;
    }

    /** The Twilio identity of a community user: its user's id. */
    private static String identity(JSONObject communityUser) throws JSONException {
        return String.valueOf(communityUser.getJSONObject("user").get("id"));
    }

    private static DocumentStore.Result notFound(String text) {
        return new DocumentStore.Result(404, DocumentStore.message(text));
    }
}
