package com.gartavex.gartavex.activity;

/**
 * Base for the bottom-tab home screens. activityType records which home screen, client or host,
 * was opened last, so links can be routed to the matching screens.
 */
public abstract class BaseTabbedActivity extends BaseNetworkActivity {

    public enum ActivityType {
        ClientActivity,
        HostActivity
    }

    /**
     * Static, so it is shared by every instance. It is null until a home screen sets it.
     */
    public static ActivityType activityType;

    /**
     * Selects the tab with the given menu id; subTab picks a page inside that tab where it has
     * pages.
     */
    public abstract void loadTabPage(int tabID, int subTab);
}
