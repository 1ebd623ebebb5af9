package com.gartavex.gartavex;

/**
 * These are compile-time constants, so changing a flag needs a rebuild. DEPENDENTS_LIST is the
 * only flag here that starts out true, so release builds show the unfiltered dependents list.
 */
public interface BuildSettings {
    // Debug settings.

    // Shows an extra group on the settings page for wiping first run state.
    // Used to test onboarding.
    boolean DEBUG_SECRET_LAYOUT_TEST = false;

    // Shows a way to reset user defaults and debugging status flags
    boolean DEBUG_SHOW_PROVIDER_SUPPORT_SECTION = false;

    // Force debug settings tabs to show
    boolean DEBUG_TABS = false;

    // Removes filtering on "Dependents" list - shows all for testing
    boolean DEPENDENTS_LIST = true;

    // Show workorder picker on settings page
    boolean DEBUG_SHOW_WORKORDER_PICKER = false;

    // Show community demo on home page instead of relocation
    boolean DEBUG_COMMUNITY = false;

    // Show debug lines on cards
    boolean CARD_SIZE_OVERRIDES = false;

    // Show video uri on errors
    boolean SHOW_VIDEO_URI_ON_ERROR = false;

    // Onboarding settings
    int ONBOARDING_FLOW = 0;
    /**
     * The onboarding debug switches both default to false, which leaves the normal onboarding path
     * in effect.
     */
    boolean ONBOARDING_DEBUG_USE_LOCAL_FLOW = false;
    boolean ONBOARDING_DEBUG_RUN_ONBOARDING = false;

}
