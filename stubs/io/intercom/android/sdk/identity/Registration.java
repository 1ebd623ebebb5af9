// Stand-in for the Intercom Android SDK (io.intercom.android.sdk): the served SDK needs a compose BOM
// and paging-compose that the registry lacks, and its service cannot be reached. Holds only the members
// the app calls; keeps the logged-in user, attributes, unread-count listeners and what was presented.
package io.intercom.android.sdk.identity;

public class Registration {
    private String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
