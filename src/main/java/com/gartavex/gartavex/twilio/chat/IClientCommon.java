package com.gartavex.gartavex.twilio.chat;

import com.twilio.conversations.ConversationsClient;
import com.twilio.conversations.NotificationPayload;

import java.io.File;

/**
 * The IClientCommon interface is the "shared" interface that each object that may generate, forward,
 * or consume push notifications implements.
 */
public interface IClientCommon {

    /**
     * Shuts down any live objects that manage client-specific resources.
     */
    void shutdown(ConversationsClient.FCMToken token);

    /**
     * Determines if this client object is capable of forwarding the specified notification payload.
     * If this client can do no such thing, return {@code false}.
     */
    boolean canHandleNotification(NotificationPayload payload);

    /**
     * Processes a notification related to this client.
     */
    void handleNotification(NotificationPayload payload);

    /**
     * Returns the URI that the given notification payload should be forwarded to.
     */
    String forwardURI(NotificationPayload payload);

    /**
     * Registers a new push token from Firebase.
     */
    void registerFirebaseToken(ConversationsClient.FCMToken oldToken, ConversationsClient.FCMToken newToken);

    /**
     * Updates the authentication token on the conversations client.
     */
    void updateAuthenticationToken();

    /**
     * Retrieves the file where the message's media resides in order to
     * load it into RAM or otherwise access it.
     */
    File cachedMediaFile(IChatMessage message);

    /**
     * Starts loading a media attachment file. The download progress and completion
     * can be retrieved from the {@link IChatMediaCompletion} object.
     */
    IChatMediaCompletion loadMedia(IChatMessage message, IChatMediaCompletion previousCompletion);

    /**
     * Cancels a media load while it is in progress.
     */
    void cancelLoadMedia(IChatMediaCompletion completion);
}
