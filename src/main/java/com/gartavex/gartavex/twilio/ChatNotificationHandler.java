/*
 * Keeps one shared set of Twilio Conversations clients in step with the device's Firebase push
 * token and sends incoming push payloads to them. The token callback gives each registered client
 * the previous and the new FCM token and then stores the new one. When the app becomes active,
 * each client refreshes its authentication token. A notification goes only to the first client
 * whose canHandleNotification accepts it.
 */
package com.gartavex.gartavex.twilio;

import com.gartavex.gartavex.twilio.chat.IClientCommon;
import com.gartavex.gartavex.utils.FirebaseTokenHandler;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.twilio.conversations.ConversationsClient;
import com.twilio.conversations.NotificationPayload;

import java.util.ArrayList;

public class ChatNotificationHandler  {

    /**
     * The only instance, since the constructor is private.
     */
    public static final ChatNotificationHandler shared = new ChatNotificationHandler();

    /**
     * Last raw token received; compared with each new one so that repeated values are ignored.
     */
    private String firebaseToken = null;
    private ConversationsClient.FCMToken fcmToken = null;

    /**
     * Clients are kept in registration order, which decides who gets first claim on a
     * notification.
     */
    private ArrayList<IClientCommon> clients = new ArrayList<>();

    private ChatNotificationHandler() {

        NotificationCenter.shared.addObserver(this, "Notification.ApplicationActive", n -> {
            for (IClientCommon client : clients)
                client.updateAuthenticationToken();
        });

        FirebaseTokenHandler.shared.addCallback(firebaseToken -> {

            if ((this.firebaseToken != null) && (this.firebaseToken.equals(firebaseToken)))
                return;

            ConversationsClient.FCMToken newToken = (firebaseToken != null) ? new ConversationsClient.FCMToken(firebaseToken) : null;

            // Each client gets the old and the new token, so it can swap one registration for the
            // other.
            for (IClientCommon client : clients)
                client.registerFirebaseToken(fcmToken, newToken);

            // Stored only after the loop, so the clients above still see the previous token.
            fcmToken = newToken;
            this.firebaseToken = firebaseToken;
        });
    }

    public void registerConversationClient(IClientCommon client) {
        if (!clients.contains(client))
            clients.add(client);

        // A client registered after a token arrived gets it straight away, with no previous token.
        // This also runs when the client was already in the list.
        if (firebaseToken != null)
            client.registerFirebaseToken(null, fcmToken);
    }

    public void unregisterConversationClient(IClientCommon client) {
        clients.remove(client);

        // A client only gets a shutdown call when a token is known.
        if (firebaseToken != null)
            client.shutdown(fcmToken);
    }

    public void handleNotification(NotificationPayload notificationPayload) {
        for (IClientCommon client : clients) {
            if (client.canHandleNotification(notificationPayload)) {
                client.handleNotification(notificationPayload);
                break;
            }
        }
    }

    /**
     * Returns null when no client claims the payload.
     */
    public String forwardURI(NotificationPayload notificationPayload) {
        for (IClientCommon client : clients) {
            if (client.canHandleNotification(notificationPayload))
                return client.forwardURI(notificationPayload);
        }
        return null;
    }
}
