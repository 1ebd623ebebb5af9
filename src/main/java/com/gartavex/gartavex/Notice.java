package com.gartavex.gartavex;

// Common notifications sent
public interface Notice {
    // Notification to show inbox
    String NAVIGATE_INBOX = "Notification.NavigateInbox";

    // Notifications for when the application changes focus/background state
    String APPLICATION_ACTIVE = "Notification.ApplicationActive";
    /**
     * These keys are matched as exact strings by observers. Renaming a value means changing every
     * sender and every observer, or the notifications stop being delivered.
     */
    String APPLICATION_INACTIVE = "Notification.ApplicationInactive";

    // Notification for when layer visibility may have changed
    String LAYERS_VISIBILITY_CHANGED = "Notification.LayersVisibilityChanged";

    // Notification sent to force the app to go to the home page
    String NAVIGATE_HOME_PAGE = "Notification.NavigateHomePage";

    // Notification sent to force the home page to display a specific service
    String NAVIGATE_HOST_HOME_SERVICE = "Notification.NavigateHostHomeService";

    // Refresh the "summary view" showing requested services
    String NOTIFICATION_REFRESHGOALS = "Notification.RefreshGoals";
}
