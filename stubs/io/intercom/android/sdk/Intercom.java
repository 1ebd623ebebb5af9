// Stand-in for the Intercom Android SDK (io.intercom.android.sdk): the served SDK needs a compose BOM
// and paging-compose that the registry lacks, and its service cannot be reached. Holds only the members
// the app calls; keeps the logged-in user, attributes, unread-count listeners and what was presented.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.List;

public class Intercom {
    public enum Visibility { VISIBLE, GONE }

    public static final Visibility VISIBLE = Visibility.VISIBLE;
    public static final Visibility GONE = Visibility.GONE;

    private static Intercom client;

    private final String apiKey;
    private final String appId;
    private Registration user;
    private String userHash;
    private UserAttributes attributes;
    private Visibility inAppMessageVisibility = VISIBLE;
    private int bottomPadding;
    private int unreadConversationCount;
    private final List<UnreadConversationCountListener> unreadListeners = new ArrayList<>();
    private final List<Object> presented = new ArrayList<>();

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize was not called");
        }
        return client;
    }

    /**
     * Unlike the SDK, which registers the user with Intercom's service asynchronously, this only
     * requires a non-empty user id and calls back at once.
     */
    public void loginIdentifiedUser(Registration registration, IntercomStatusCallback callback) {
        if (registration == null || registration.getUserId() == null || registration.getUserId().isEmpty()) {
            callback.onFailure(new IntercomError(1001, "A user id is required"));
            return;
        }
        user = registration;
        callback.onSuccess();
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public void updateUser(UserAttributes userAttributes, IntercomStatusCallback callback) {
        if (user == null) {
            callback.onFailure(new IntercomError(3002, "No user is logged in"));
            return;
        }
        attributes = userAttributes;
        callback.onSuccess();
    }

    public void logout() {
        user = null;
        userHash = null;
        attributes = null;
        unreadConversationCount = 0;
    }

    public void setInAppMessageVisibility(Visibility visibility) {
        inAppMessageVisibility = visibility;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        if (!unreadListeners.contains(listener)) {
            unreadListeners.add(listener);
        }
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        unreadListeners.remove(listener);
    }

    /**
     * Only logout sets this (to 0), and no listener is ever called; the SDK updates it from its
     * service.
     */
    public int getUnreadConversationCount() {
        return unreadConversationCount;
    }

    /**
     * Empty here; the SDK closes its open messenger.
     */
    public void hideIntercom() {
    }

    public void present() {
        presented.add("messenger");
    }

    public void presentContent(IntercomContent content) {
        presented.add(content);
    }

    /** What the user would see: the logged-in user, its attributes and the pages presented. */
    public Registration getUser() {
        return user;
    }

    public UserAttributes getAttributes() {
        return attributes;
    }

    public List<Object> getPresented() {
        return presented;
    }

}
