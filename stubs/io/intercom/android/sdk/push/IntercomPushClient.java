// Stand-in for the Intercom Android SDK (io.intercom.android.sdk): the served SDK needs a compose BOM
// and paging-compose that the registry lacks, and its service cannot be reached. Holds only the members
// the app calls; keeps the logged-in user, attributes, unread-count listeners and what was presented.
package io.intercom.android.sdk.push;

import android.app.Application;

import io.intercom.android.sdk.Intercom;

import java.util.Map;

public class IntercomPushClient {
    private static String deviceToken;

    /** Intercom's pushes say so in their data: the receiver key is "intercom_sdk". */
    public boolean isIntercomPush(Map<String, String> message) {
        return message != null && "intercom_sdk".equals(message.get("receiver"));
    }

    /** A push of Intercom's opens the messenger. */
    public void handlePush(Application application, Map<String, String> message) {
        if (isIntercomPush(message)) {
            Intercom.client().present();
        }
    }

    public void sendTokenToIntercom(Application application, String token) {
        // Only kept here; the SDK sends it to Intercom.
        deviceToken = token;
    }
}
