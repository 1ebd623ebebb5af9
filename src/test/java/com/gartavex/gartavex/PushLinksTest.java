package com.gartavex.gartavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.GartavexUriActivity;
import com.gartavex.gartavex.activity.InboxProviderActivity;
import com.gartavex.gartavex.activity.NotificationActivity;
import com.gartavex.gartavex.activity.RatingsActivity;
import com.gartavex.gartavex.firebase.MessageListenerService;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Deep links, push messages and the token, the heartbeat. */
@RunWith(ProvidersTestRunner.class)
public class PushLinksTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() {
        PushBackgroundTest.newProcess();
    }

    @After
    public void closeAndSignOut() {
        com.gartavex.gartavex.jobs.JobSteps.signOut(app);
    }

    /** A gartavex: link, signed in, opens the screen its host names with its query value. */
    @Test
    public void ratingLinkOpensRatings() {
        app.launchWithStoredAccount();
        openLink("gartavex://rating?work_order_id=501");
        RatingsActivity ratings = app.waitFor(RatingsActivity.class);
        assertEquals("501", ratings.getIntent().getStringExtra("work_order_id"));
    }

    /** A universal link on the dispatcher's hosts stays in the app; a bare "/l" goes to the browser. */
    @Test
    public void universalLinkOpensInApp() {
        app.launchWithStoredAccount();
        openLink("https://platform.portal.example/l");
        assertFalse(app.currentActivity() instanceof RatingsActivity);
        openLink("https://platform.portal.example/l/rating?work_order_id=501");
        assertEquals("501", app.waitFor(RatingsActivity.class).getIntent().getStringExtra("work_order_id"));
    }

    /**
     * gartavex://provider-support with no path opens the provider's tickets (its path parses as
     * [""]); a sub-path other than "chat" is refused with the error_url toast.
     */
    @Test
    public void providerSupportLinkOpensProvider() throws Exception {
        JSONObject seed = AppHarness.defaultSeed();
        JSONObject documents = seed.getJSONObject("documents");
        documents.getJSONObject("work-orders/501").getJSONObject("data").getJSONObject("policy").getJSONArray("features")
                .put(new JSONObject().put("id", 22).put("name", "Provider support").put("code", "R022"));
        documents.put("tickets", new JSONObject().put("data", new JSONArray()));
        app.loadSeed(seed.toString());
        app.launchWithStoredAccount();
        openLink("gartavex://provider-support/other");
        app.waitUntil("error toast", () -> app.currentActivity().getString(R.string.error_url).equals(ShadowToast.getTextOfLatestToast()));
        openLink("gartavex://provider-support?provider=7");
        assertEquals(7, app.waitFor(InboxProviderActivity.class).getIntent().getIntExtra("providerID", 0));
    }

    /** In the foreground a generic push shows NotificationActivity's banner. */
    @Test
    public void genericPushInForegroundShowsBanner() {
        app.launchWithStoredAccount();
        Bundle push = push("Moving day", "Your movers arrive at 9");
        push.putString("click-action", "gartavex://rating?work_order_id=501");
        // Activities of earlier tests (another Application of this sandbox) were never paused and
        // stay in BaseActivity's stack of resumed activities; only this run's count as foreground.
        java.util.List<BaseActivity> resumed = ReflectionHelpers.getStaticField(BaseActivity.class, "appActivityStack");
        resumed.removeIf(a -> a.getApplication() != RuntimeEnvironment.getApplication());
        receive(push);
        NotificationActivity banner = app.waitFor(NotificationActivity.class);
        assertTrue(app.texts().contains("Moving day"));
        assertTrue(app.texts().contains("Your movers arrive at 9"));
        assertEquals("gartavex://rating?work_order_id=501", banner.getIntent().getStringExtra("click_action"));
    }

    /** A rating request posts a system notification that opens RatingsActivity for its work order. */
    @Test
    public void ratingRequestPostsNotification() {
        app.launchWithStoredAccount();
        Bundle push = push("How did we do?", "Rate your move");
        push.putString("type", "Work-Order-Rating");
        push.putString("work_order_id", "501");
        receive(push);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(nm).getNotification("rating", 1);
        assertNotNull(note);
        assertEquals("How did we do?", shadowOf(note).getContentTitle().toString());
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(RatingsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("501", open.getStringExtra("work_order_id"));
    }

    /** A new FCM token is registered for the signed-in user. */
    @Test
    public void newTokenReachesServer() {
        app.launchWithStoredAccount();
        Robolectric.buildService(MessageListenerService.class).create().get().onNewToken("fcm-token-25");
        app.waitUntil("device token", () -> String.valueOf(AppHarness.server().document("users/101/device-tokens")).contains("fcm-token-25"));
        assertTrue(String.valueOf(AppHarness.server().document("users/101/device-tokens")).contains("FCM"));
    }

    /** Signed in and in the foreground, the heartbeat pings the server with the device's time zone. */
    @Test
    public void heartbeatPings() throws Exception {
        app.launchWithStoredAccount();
        app.waitUntil("ping", () -> AppHarness.server().document("ping") != null);
        JSONObject ping = new JSONObject(String.valueOf(AppHarness.server().document("ping"))).getJSONArray("data").getJSONObject(0);
        assertEquals(java.util.TimeZone.getDefault().getID(), ping.optString("timezone"));
    }

    /** What the system does for a VIEW of a link: the intent filter picks GartavexUriActivity. */
    private void openLink(String link) {
        Activity current = app.currentActivity();
        current.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(current, GartavexUriActivity.class));
        app.idle(300);
    }

    /** An FCM message from the app's sender with a notification block. */
    private Bundle push(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("from", RuntimeEnvironment.getApplication().getString(R.string.secret_firebase_project_id));
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        return bundle;
    }

    /** What Firebase Messaging does when a push arrives: hands it to the app's service. */
    private void receive(Bundle bundle) {
        Robolectric.buildService(MessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        app.idle(100);
    }
}
