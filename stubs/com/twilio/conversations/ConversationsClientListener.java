// Stand-in for com.twilio.conversations.ConversationsClientListener of the Twilio Conversations
// Android SDK (not served here). The in-process service calls it on the main thread: conversation
// added/updated/deleted as the client's identity joins, sees changes in, or leaves a conversation;
// the *Notification callbacks from handleNotification; onNotificationSubscribed after an FCM token
// registration. Tokens don't expire and there are no user events here.
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

public interface ConversationsClientListener {

    void onConversationAdded(Conversation conversation);

    void onConversationUpdated(Conversation conversation, Conversation.UpdateReason reason);

    void onConversationDeleted(Conversation conversation);

    void onConversationSynchronizationChange(Conversation conversation);

    void onError(ErrorInfo errorInfo);

    void onUserUpdated(User user, User.UpdateReason reason);

    void onUserSubscribed(User user);

    void onUserUnsubscribed(User user);

    /**
     * This stub never calls this or onConnectionStateChange, while the SDK reports sync and
     * connection progress through them.
     */
    void onClientSynchronization(ConversationsClient.SynchronizationStatus status);

    void onNewMessageNotification(String conversationSid, String messageSid, long messageIndex);

    void onAddedToConversationNotification(String conversationSid);

    void onRemovedFromConversationNotification(String conversationSid);

    void onNotificationSubscribed();

    void onNotificationFailed(ErrorInfo errorInfo);

    void onConnectionStateChange(ConversationsClient.ConnectionState state);

    void onTokenExpired();

    void onTokenAboutToExpire();
}
