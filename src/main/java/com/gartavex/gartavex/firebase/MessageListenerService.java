/*
 * Receives Firebase Cloud Messaging pushes and new tokens for the app, and turns each push into an
 * in-app screen or a system notification. onCreate gets the NotificationManager and the expected
 * sender ID, and on Android O and later creates the channels, before any message is handled.
 * onMessageReceived hands Intercom pushes to the Intercom client and drops pushes from any other
 * sender. It then tests data payloads in order for a video call, a work-order rating and a chat
 * author, and treats anything else as a generic notification. Chat pushes may wait on asynchronous
 * provider, profile or community lookups before presentChatNotification posts them, keyed per
 * conversation through TwilioChannelIDRegistry.
 */
package com.gartavex.gartavex.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.NotificationActivity;
import com.gartavex.gartavex.activity.RatingsActivity;
import com.gartavex.gartavex.activity.GartavexUriActivity;
import com.gartavex.gartavex.activity.SettingsActivity;
import com.gartavex.gartavex.activity.SupportActivity;
import com.gartavex.gartavex.activity.VideoChatActivity;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.ChatNotificationHandler;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.CommunityLaunchHelper;
import com.gartavex.gartavex.utils.FirebaseTokenHandler;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.TicketLaunchHelper;
import com.gartavex.gartavex.utils.VideoNetworkUtil;
import com.twilio.conversations.NotificationPayload;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("NullableProblems")
public class MessageListenerService extends FirebaseMessagingService {
    /**
     * Set by the constructor to the most recently created instance, giving other code static
     * access to the service; it stays null until the system first creates the service.
     */
    static public MessageListenerService messageListenerService;
    /**
     * IDs of the four channels registered in initializeNotificationChannels; the builders below
     * attach the chat, admin and text channels according to the kind of push.
     */
    private final static String VIDEOCHANNEL = "gartavex_video_channel";
    private final static String CHATCHANNEL = "gartavex_chat_channel";
    private final static String ADMINCHANNEL = "gartavex_admin_channel";
    private final static String TEXTCHANNEL = "gartavex_text_notifications";
    /**
     * Recognises Intercom pushes in onMessageReceived and receives new FCM tokens in onNewToken.
     */
    private IntercomPushClient intercomPushClient = new IntercomPushClient();

    private NotificationManager notificationManager;
    /**
     * Sender that every non-Intercom push must come from; it is compared with
     * RemoteMessage.getFrom and anything else is ignored.
     */
    private String firebaseProjectID;

    public MessageListenerService() {
        super();
        // Publishes this instance in the static field as soon as the system constructs the
        // service.
        messageListenerService = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read here rather than in the constructor because system services and resources need the
        // service's base context, which is attached only after construction.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        firebaseProjectID = getResources().getString(R.string.secret_firebase_project_id);
        // Channels exist only from API 26; re-creating a channel with an existing ID on a later
        // start does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            initializeNotificationChannels();
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Registers four channels: chat at default importance, and video, admin and text at high
     * importance. Vibration patterns alternate off and on durations in milliseconds.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void initializeNotificationChannels() {
        NotificationChannel notifyChat = new NotificationChannel(CHATCHANNEL, getResources().getString(R.string.label_chat_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        notifyChat.setDescription(getResources().getString(R.string.label_chat_description));
        notifyChat.enableLights(false);
        notifyChat.enableVibration(true);
        // Waits 100 ms, vibrates 250 ms, waits 100 ms and vibrates 250 ms, which gives two equal
        // pulses.
        notifyChat.setVibrationPattern(new long[]{100, 250, 100, 250});
        notificationManager.createNotificationChannel(notifyChat);

        NotificationChannel notifyVideo = new NotificationChannel(VIDEOCHANNEL, getResources().getString(R.string.label_video_channel),
                NotificationManager.IMPORTANCE_HIGH);
        notifyVideo.setDescription(getResources().getString(R.string.label_video_description));
        notifyVideo.enableLights(true);
        notifyVideo.enableVibration(true);
        // Off 100, on 100, off 100, on 100, off 250, on 100 gives three short buzzes, with a
        // longer pause before the last.
        notifyVideo.setVibrationPattern(new long[]{100, 100, 100, 100, 250, 100});
        notificationManager.createNotificationChannel(notifyVideo);

        NotificationChannel notifyAdmin = new NotificationChannel(ADMINCHANNEL, getResources().getString(R.string.label_admin_channel),
                NotificationManager.IMPORTANCE_HIGH);
        notifyAdmin.setDescription(getResources().getString(R.string.label_admin_description));
        notifyAdmin.enableLights(false);
        notifyAdmin.enableVibration(true);
        // No pattern is set, so the admin channel uses the system's default vibration.
        notificationManager.createNotificationChannel(notifyAdmin);

        NotificationChannel notifyText = new NotificationChannel(TEXTCHANNEL, getResources().getString(R.string.label_text_notifications),
                NotificationManager.IMPORTANCE_HIGH);
        notifyText.setDescription(getResources().getString(R.string.label_text_description));
        notifyText.enableLights(false);
        notifyText.enableVibration(false);
        // High importance but no vibration, so text notifications appear prominently but silently.
        notificationManager.createNotificationChannel(notifyText);
    }

    /**
     * The checks run in order and the first match wins. For example, a payload with both call_type
     * "Video" and an author key is handled only as a video call.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Log.d("Movewell", "onMessageReceived for FCM");
        Log.d("Movewell", "From: " + message.getFrom());
        Map<String, String> data = message.getData();

        // Checked before the sender filter, so Intercom pushes are handled whatever their sender.
        if (intercomPushClient.isIntercomPush(data)) {
            intercomPushClient.handlePush(MainApplication.getApplication(), data);
            return;
        }

        // Pushes from any other sender are dropped without a notification.
        if (!message.getFrom().equals(firebaseProjectID)) return;

        if (data.size() > 0) {
            // The string map is wrapped in a JSONObject so that the JSONUtils helpers and
            // optString can read its keys; every value stays a string.
            JSONObject json = new JSONObject(data);
            try {
                // toString(4) pretty-prints with a four-space indent and can throw, which is
                // swallowed because the log is only diagnostic.
                Log.d("Movewell", "Payload: " + json.toString(4));
            } catch (Exception e) {

            }

            String callType = JSONUtils.getStringWithNull(json, "call_type");
            // The comparison ignores case, so "video" and "VIDEO" both count as a call.
            if (callType != null && callType.equalsIgnoreCase("Video")) {
                processVideoCall(json);
                return;
            }

            String messageType = JSONUtils.getStringWithNull(json, "type");
            // Ratings are matched on the type key, again ignoring case.
            if (messageType != null && messageType.equalsIgnoreCase("Work-Order-Rating")) {
                processRatingRequest(json, message);
                return;
            }

            String author = JSONUtils.getStringWithNull(json, "author");
            // Any author key sends the push to the chat path; processChatMessage still needs
            // conversation_sid and message_sid and otherwise does nothing.
            if (author != null) {
                processChatMessage(json, message);
                return;
            }

            processGenericRequest(json, message);
        } else {
            // With no data payload, only the notification block is used. A title of exactly
            // "Notification" is treated as a test push and forwarded to the settings and support
            // screens' static handlers.
            RemoteMessage.Notification notification = message.getNotification();
            if (notification.getTitle().equals("Notification")) {
                SettingsActivity.processTestNotification();
                SupportActivity.processTestNotification();
            } else {
                // There is no data here, so null is passed in place of the JSON payload.
                processGenericRequest(null, message);
            }
        }
    }

    /**
     * Title and body come from the notification block, and the optional click-action key carries a
     * URI. When BaseActivity.getRootActivity returns null, a system notification is posted that
     * opens GartavexUriActivity with that URI as data. Otherwise NotificationActivity is started
     * at once with title, subtitle and click_action extras.
     */
    private void processGenericRequest(JSONObject json, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification.getTitle();
        String body = notification.getBody();
        String clickAction = JSONUtils.getStringWithNull(json, "click-action");

        BaseActivity activity = BaseActivity.getRootActivity();
        if (activity == null) {
            Uri actionURI = null;
            if (clickAction != null) {
                actionURI = Uri.parse(clickAction);
            }

            // Create an explicit content Intent that opens the URI handler Activity.
            Intent notificationIntent = new Intent(this, GartavexUriActivity.class);
            // CLEAR_TOP reuses an existing GartavexUriActivity in the task instead of stacking
            // another copy on top of it.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (actionURI != null) {
                notificationIntent.setData(actionURI);
            }

            // Create System level notification.
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // The notification dismisses itself when tapped because auto-cancel is set; the
            // pending intent uses request code 0 and can be sent only once.
            android.app.Notification.Builder notificationBuilder = new android.app.Notification.Builder(this)
                    .setSmallIcon(R.drawable.icon_launcher_foreground)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(notificationPendingIntent)
                    .setColor(Color.rgb(214, 10, 37));

            // On O and later a notification without a channel is not shown, so the text channel is
            // attached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(TEXTCHANNEL);
            }

            Notification note = notificationBuilder.build();
            Log.d("Movewell", "User Notification Sent");

            // The fixed tag "text" and ID 2 make each new generic notification replace the
            // previous one instead of stacking.
            notificationManager.notify("text", 2, note);
        } else {
            // In-app path: the activity starts the screen itself, so no NEW_TASK flag is needed.
            Intent intent = new Intent(this, NotificationActivity.class);

            Bundle bundle = new Bundle();

            bundle.putString("title", title);
            bundle.putString("subtitle", body);
            bundle.putString("click_action", clickAction);
            intent.putExtras(bundle);

            activity.startActivity(intent);
        }
    }

    /**
     * Posts a notification on the admin channel that opens RatingsActivity. The work_order_id
     * extra falls back to "0" when the payload lacks it.
     */
    private void processRatingRequest(JSONObject json, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification.getTitle();
        String body = notification.getBody();

        Intent notificationIntent = new Intent(this, RatingsActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("work_order_id", json.optString("work_order_id", "0"));
        notificationIntent.putExtras(bundle);

        // Create System level notification.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_rating_star_on)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(notificationPendingIntent)
                .setColor(Color.rgb(214, 10, 37));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(ADMINCHANNEL);
        }

        Notification note = notificationBuilder.build();
        Log.d("Movewell", "User Notification Sent");

        // The fixed tag and ID mean only the latest rating request stays visible.
        notificationManager.notify("rating", 1, note);
    }

    /**
     * Opens the call screen directly instead of posting a notification. The caller name defaults
     * to "Caller", the category to an empty string, and the room becomes the channel ID.
     */
    private void processVideoCall(JSONObject json) {
        String callerName = json.optString("caller_name", "Caller");
        String channelID = JSONUtils.getStringWithNull(json, "room");
        // A missing work_order_id becomes "0", which parses to 0.
        int orderID = Integer.parseInt(json.optString("work_order_id", "0"));
        String category = JSONUtils.getStringWithNull(json, "category", "");

        // VideoNetworkUtil decides per work order whether this incoming call is ignored.
        if (VideoNetworkUtil.shared.ignoreNotification(orderID)) {
            return;
        }

        Intent intent = new Intent(MainApplication.getApplication(), VideoChatActivity.class);
        Bundle bundle = new Bundle();
        // isCalling false opens the screen as the receiving side of the call.
        bundle.putBoolean("isCalling", false);
        bundle.putInt("workOrderID", orderID);
        bundle.putString("channelID", channelID);
        bundle.putString("contactName", callerName);
        bundle.putString("category", category);

        intent.putExtras(bundle);
        // NEW_TASK is needed because the start comes from a service context, not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The push is acted on only with conversation_sid, message_sid and author present. Every such
     * push first goes to ChatNotificationHandler, and nothing is shown while the app is active.
     * After that, a new message is shown directly. A support or community conversation is shown
     * after a lookup, and any other type shows nothing.
     */
    private void processChatMessage(JSONObject json, RemoteMessage message) {
        if (json.has("conversation_sid") &&
                json.has("message_sid") &&
                json.has("author")) {
            android.util.Log.d("Movewell", "Data Message Body: " + message.getData());
            // Built from the raw data map, so the Twilio payload reads the same keys the JSON
            // checks above used.
            NotificationPayload notificationPayload = new NotificationPayload(message.getData());
            ChatNotificationHandler.shared.handleNotification(notificationPayload);

            // This runs after the handler call, so the handler sees every chat push even when no
            // notification follows.
            if (BaseActivity.isApplicationActive()) {
                return; // User is in the app, don't show any notifications
            }

            String conversationType = json.optString("conversation_type");

            if (notificationPayload.getType() == NotificationPayload.Type.NEW_MESSAGE) {
                String author = notificationPayload.getAuthor();
                String body = notificationPayload.getBody();

                if (body != null) {
                    // Strips a leading author prefix. For example, author "u1" and body "u1: hi"
                    // give "hi", after removing 2 + 2 = 4 characters.
                    if (body.startsWith(author + ": ")) {
                        body = body.substring(author.length() + 2);
                    }
                } else {
                    // Fall back to a placeholder when the payload has no body
                    body = "New Message";
                }

                // ChatNotificationHandler.forwardURI supplies the deep link that opens this
                // conversation.
                presentChatNotification(author, body, notificationPayload.getConversationSid(),
                        ChatNotificationHandler.shared.forwardURI(notificationPayload));
            } else if ("TWILIO_PROVIDER_SUPPORT_CONVERSATION".equalsIgnoreCase(conversationType)) {
                RemoteMessage.Notification notification = message.getNotification();
                final String body = notification.getBody();
                final String title = notification.getTitle();
                final String conversationSID = notificationPayload.getConversationSid();

                // When a provider is found, it supplies the notification title and a
                // provider-support deep link that carries the provider and conversation IDs. A
                // null provider keeps the push title with no link. On failure the body comes from
                // the Twilio payload rather than from the notification block.
                Callback<TicketLaunchHelper.Provider> callback;
                callback = new Callback<TicketLaunchHelper.Provider>() {
                    @Override
                    public void success(TicketLaunchHelper.Provider value) {
                        String notificationTitle;
                        String uriString;

                        if (value == null) {
                            notificationTitle = title;
                            uriString = null;
                        } else {
                            notificationTitle = value.name;
                            uriString = "gartavex://provider-support/chat?provider_id=" + value.id + "&conversation_id=" + conversationSID;
                        }

                        String conversationSid = notificationPayload.getConversationSid();
                        presentChatNotification(notificationTitle, body, conversationSid, uriString);
                    }

                    @Override
                    public void failure(NetworkError error) {
                        String body = notificationPayload.getBody();
                        String conversationSid = notificationPayload.getConversationSid();
                        presentChatNotification(title, body, conversationSid, null);
                    }
                };
                // The lookup is asynchronous, so the notification may be posted after this method
                // has returned.
                TicketLaunchHelper.shared.getProviderForConversationID(conversationSID, callback);
            } else if ("TWILIO_COMMUNITIES_CONVERSATION".equalsIgnoreCase(conversationType)) {
                RemoteMessage.Notification notification = message.getNotification();
                final String body = notification.getBody();
                final String title = notification.getTitle();
                String author = notificationPayload.getAuthor();
                final String conversationSID = notificationPayload.getConversationSid();

                // Prefixes the body with the author's abbreviated name, as "<name>: <body>"; if
                // the profile lookup fails the plain body is used. Either result then goes through
                // the community lookup.
                Callback<UserProfile> callback;
                callback = new Callback<UserProfile>() {
                    @Override
                    public void success(final UserProfile profile) {
                        String data = profile.getAbbreviatedName() + ": " + body;
                        presentCommunityNotification(conversationSID, title, data);
                    }

                    @Override
                    public void failure(final NetworkError error) {
                        presentCommunityNotification(conversationSID, title, body);
                    }
                };

                ProfileStore.shared.getDetail(author, false, callback);
            }
        }
    }

    private void presentCommunityNotification(String conversationSID, String title, String data) {
        Callback<CommunityConversation> callback;

        callback = new Callback<CommunityConversation>() {
            @Override
            public void success(CommunityConversation value) {
                String notificationTitle;
                String uriString;
                if (value == null) {
                    notificationTitle = title;
                    uriString = null;
                } else {
                    notificationTitle = value.name;
                    uriString = "gartavex://community?conversation=" + value.sid;
                }

                presentChatNotification(notificationTitle, data, conversationSID, uriString);
            }

            @Override
            public void failure(NetworkError error) {
                presentChatNotification(title, data, conversationSID, null);
            }
        };

        CommunityLaunchHelper.shared.getCommunityForConversationID(conversationSID, callback);
    }

    /**
     * Common poster for every chat notification on the chat channel. Without a URI, the tap opens
     * GartavexUriActivity with no data.
     */
    private void presentChatNotification(
            String title,
            String body,
            String conversationSid,
            String uriString
    ) {
        Intent notificationIntent = new Intent(this, GartavexUriActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (uriString != null) {
            Uri uri = Uri.parse(uriString);
            notificationIntent.setData(uri);
        }


        // Create System level notification.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Unlike the rating and generic notifications, auto-cancel is not set here.
        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(notificationPendingIntent)
                .setColor(Color.rgb(214, 10, 37));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(CHATCHANNEL);
        }

        Notification note = notificationBuilder.build();
        Log.d("Movewell", "User Notification Sent");
        // The same conversation SID always gets the same ID, so a newer message replaces that
        // conversation's notification while other conversations stack. A null SID maps to 0.
        int index = TwilioChannelIDRegistry.shared.generateIndex(conversationSid);

        notificationManager.notify("chat", index, note);
    }

    /**
     * Each refreshed registration token goes both to the app's token handler and to Intercom, so
     * both keep sending pushes to this device.
     */
    @Override
    public void onNewToken(String s) {
        FirebaseTokenHandler.shared.updateToken(s);

        intercomPushClient.sendTokenToIntercom(MainApplication.getApplication(), s);
    }
}
