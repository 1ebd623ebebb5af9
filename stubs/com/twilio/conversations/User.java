// Stand-in for com.twilio.conversations.User of the Twilio Conversations Android SDK (not served
// here). The app only names it in ConversationsClientListener; the stand-in has no user events.
package com.twilio.conversations;

public class User {

    public enum UpdateReason {
        FRIENDLY_NAME,
        ATTRIBUTES,
        REACHABILITY_ONLINE,
        REACHABILITY_NOTIFIABLE
    }

    private final String identity;

    User(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }
}
