/*
 * Session hooks for login and logout. Login starts the heartbeat and chat, registers the FCM token
 * and clears any theme. The analytics helpers send an identify call whose traits describe the
 * user's company and work-order program, or placeholder values when there is none. Logout
 * unregisters the token, blanks the Crashlytics user id, flushes caches and stores, and logs out
 * of the chat, community, ticket and VOIP services.
 */
package com.gartavex.gartavex.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;
import com.gartavex.gartavex.models.phone.VOIPAccess;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.WorkOrderIDStore;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.twilio.community.Community;
import com.gartavex.gartavex.twilio.tickets.Tickets;
import com.segment.analytics.Traits;

public class LoginLogoutUtil {

    public static void commonLoginUtils() {
        Heartbeat.shared.start();
        Chat.shared.initialize();
        FirebaseMessageHandler.shared.registerFCMToken();
        ThemeStore.shared.clearTheme();
    }

    /**
     * userProfile must be non-null; workOrderDetail may be null.
     */
    public static void startClientAnalytics(UserProfile userProfile, WorkOrderDetail workOrderDetail) {

        Traits t = new Traits();
        t.put("role", userProfile.getRoleName());
        if(workOrderDetail == null) {
            // The placeholders use the same seven keys as the work-order branch and
            // startHostAnalytics, so all three identify paths send the same set of fields.
            t.put("active", false);
            t.put("company", "No Company");
            t.put("company_id", -1);
            t.put("workOrderId", 0);
            t.put("program_code", "");
            t.put("program", "");
            MainApplication.getAnalytics().identify(userProfile.getId(), t, null);
        } else {
            // The work order's theme is set here, straight away, whereas identify waits for the
            // feature load below.
            ThemeStore.shared.setThemeFromWorkOrder(workOrderDetail);
            t.put("active", true);
            t.put("company", workOrderDetail.getCompany().getName());
            t.put("company_id", workOrderDetail.getCompany().getId());
            t.put("workOrderId", workOrderDetail.getId());
            t.put("program_code", workOrderDetail.getWorkOrderPolicyCode());
            t.put("program", workOrderDetail.getWorkOrderPolicyName());

            // identify is sent only from the success callback, after the work order's features
            // have loaded, so it does not go out by the time this method returns.
            FeatureStore.shared.loadWorkOrder(workOrderDetail.getId(), new Finish<Boolean>() {
                @Override
                public void success(Boolean result) {
                    MainApplication.getAnalytics().identify(userProfile.getId(), t, null);
                }
            });
        }
    }

    /**
     * Host users get fixed traits: active, company "Gartavex" with id 0, and no work order or
     * program.
     */
    public static void startHostAnalytics(UserProfile userProfile) {
        Traits t = new Traits();
        t.put("role", userProfile.getRoleName());
        t.put("active", true);
        t.put("company", "Gartavex");
        t.put("company_id", 0);
        t.put("workOrderId", 0);
        t.put("program_code", "");
        t.put("program", "");
        MainApplication.getAnalytics().identify(userProfile.getId(), t, null);
    }

    public static void logoutTasks() {
        FirebaseMessageHandler.shared.unregisterFCMToken();
        // Sets an empty user id so that later crash reports are not tied to the signed-out user.
        FirebaseCrashlytics.getInstance().setUserId("");
        Network.shared.flushCaches();
        ProfileStore.shared.flush();
        ProfileStore.shared.clearHosted();
        ExploreMapModelFactory.shared.flushExploreMapModels();
        FeatureStore.shared.reset();
        Heartbeat.shared.stop();
        Community.shared.logout();
        WorkOrderIDStore.shared.clearWorkOrderID();
        Chat.shared.logoutFromChatClient();
        VOIPAccess.shared.logout();
        Community.shared.logout();
        Tickets.shared.logout();
        IntercomState.shared.logout();
        ThemeStore.shared.clearTheme();
    }

}
