// Stand-in for com.twilio.conversations.StatusListener of the Twilio Conversations Android SDK
// (not served here). The in-process stand-in calls it on the main thread.
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

public interface StatusListener {

    void onSuccess();

    default void onError(ErrorInfo errorInfo) {
    }
}
