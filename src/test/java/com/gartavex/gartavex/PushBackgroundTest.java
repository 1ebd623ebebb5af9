/*
 * Plays the system's part for pushes and the app lifecycle under Robolectric. The app is launched,
 * then its top screen is paused and stopped to send it to the background. A push is built as a
 * Bundle and handed to MessageListenerService, and the posted notification is found by tag and its
 * content intent followed. Screens started this way are added by reflection to AppHarness's
 * controllers list and its OPENED list, so the harness tracks them. setUp attaches
 * ProcessLifecycleOwner to this test's Application so background and foreground changes are
 * observed, and closeAndSignOut signs out after each test.
 */
package com.gartavex.gartavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.activity.CommunityConversationActivity;
import com.gartavex.gartavex.activity.InboxTicketActivity;
import com.gartavex.gartavex.activity.RatingsActivity;
import com.gartavex.gartavex.activity.SupportActivity;
import com.gartavex.gartavex.data.community.CommunityConversation;
import com.gartavex.gartavex.data.inbox.InboxSupportTicket;
import com.gartavex.gartavex.firebase.MessageListenerService;
import com.gartavex.gartavex.jobs.JobSteps;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.conversations.ConversationsService;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app in the background: a chat message's push, the test push, the feature refresh
 * on coming back to the foreground, the periodic refresh broadcast.
 */
@RunWith(ProvidersTestRunner.class)
public class PushBackgroundTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() {
        // Must run before any launch, so the lifecycle owner observes the very first activity.
        newProcess();
    }

    /**
     * The process as Android starts the app (ProvidersTestRunner starts it with nothing started):
     * ProcessLifecycleOwner watches this Application's activities (androidx.startup attaches it to
     * the sandbox's first only).
     */
    static void newProcess() {
        // mContext is the context AppInitializer was created with; if it is another Application,
        // the lifecycle owner is watching that one and not this one.
        Context first = ReflectionHelpers.getField(AppInitializer.getInstance(RuntimeEnvironment.getApplication()), "mContext");
        if (first != RuntimeEnvironment.getApplication()) {
            // Calls the library's internal init under its Kotlin-mangled name to attach
            // ProcessLifecycleOwner to the current Application.
            ReflectionHelpers.callStaticMethod(ProcessLifecycleOwner.class, "init$lifecycle_process_release",
                    ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        }
    }

    @After
    public void closeAndSignOut() {
        // Runs after every test, passing or failing.
        JobSteps.signOut(app);
    }

    /**
     * A chat message while the app is in the background: the chat client registered the device's
     * FCM token with Twilio, Twilio's push becomes a notification, and its tap opens the chat.
     */
    @Test
    public void chatMessagePushOpensTheChat() throws Exception {
        JobSteps.seed(app, "chat.json");
        // The conversation and both participants exist before launch, so the chat client finds
        // them when it starts.
        String sid = ConversationsService.createConversation("chat", "CH501", "Alex Morgan");
        ConversationsService.addParticipant(sid, "101");
        ConversationsService.addParticipant(sid, "102");
        app.launchWithStoredAccount();
        app.waitFor(ClientMainActivity.class);
        // The token is handed to the service as Firebase would; the pushes taken below are the
        // ones addressed to this token.
        service().onNewToken("fcm-chat-25");
        // getChatIsRunning holds a Boolean that may be null, hence the equals test against TRUE.
        app.waitUntil("chat client", () -> Boolean.TRUE.equals(Chat.shared.getChatIsRunning().getValue()));
        app.settle();

        leaveApp();
        ConversationsService.sendMessage(sid, "102", "Your keys are at the front desk");
        // Exactly one push is expected for the one message from the other participant.
        List<Map<String, String>> pushes = ConversationsService.takeNotifications("fcm-chat-25");
        assertEquals(1, pushes.size());
        Bundle push = fromFirebase();
        // The push's keys are copied into the Bundle next to from, the form in which Firebase
        // delivers data messages.
        for (Map.Entry<String, String> e : pushes.get(0).entrySet()) {
            push.putString(e.getKey(), e.getValue());
        }
        receive(push);

        Notification note = posted("chat");
        assertEquals("Your keys are at the front desk", shadowOf(note).getContentText().toString());
        // The stopped screen is captured before the tap, because open adds a new screen and top
        // would then return that one.
        ActivityController<? extends Activity> stopped = top();
        open(note);
        // The screen the notification opens sends the CLEAR_TOP intent that brings the stopped
        // home screen back.
        bringToFront(stopped);
        ClientMainActivity main = app.waitFor(ClientMainActivity.class);
        JobSteps.waitForText(app, "Your keys are at the front desk");
        // Handling the new intent must switch the home screen to the chat tab.
        assertEquals(R.id.navigation_chat, ((BottomNavigationBar) main.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    /**
     * A provider adds the client to a support conversation while the app is in the background: the
     * notification names the provider, and its link opens that ticket with the provider's id.
     */
    @Test
    public void providerSupportPushOpensTheTicket() throws Exception {
        Notification note = addedToConversation("TWILIO_PROVIDER_SUPPORT_CONVERSATION", "CHT900", "IM900", "SP5",
                "Support", "You have a new support conversation");
        assertEquals("Denver Movers", shadowOf(note).getContentTitle().toString());
        open(note);
        InboxTicketActivity ticket = app.waitFor(InboxTicketActivity.class);
        // The author SP5 becomes provider id 5 in the extra; 0 would mean the extra is missing.
        assertEquals(5, ticket.getIntent().getIntExtra("providerID", 0));
        assertEquals("CHT900", ((InboxSupportTicket) ticket.getIntent().getParcelableExtra("ticket")).ticketSID);
    }

    /**
     * Priya adds the client to a community conversation while the app is in the background:
     * the notification names the conversation, and its link opens it.
     */
    @Test
    public void communityPushOpensTheConversation() throws Exception {
        Notification note = addedToConversation("TWILIO_COMMUNITIES_CONVERSATION", "CHC32", "IM32", "103",
                "Community", "Who is up for a walk?");
        assertEquals("Weekend hikes", shadowOf(note).getContentTitle().toString());
        open(note);
        CommunityConversationActivity conversation = app.waitFor(CommunityConversationActivity.class);
        assertEquals("CHC32", ((CommunityConversation) conversation.getIntent().getParcelableExtra("conversation")).sid);
    }

    /**
     * With the app signed in and then in the background, Twilio's push that the client was added to
     * a conversation of the type arrives; returns the notification it posted.
     */
    private Notification addedToConversation(String type, String sid, String messageSid, String author,
            String title, String body) throws Exception {
        JobSteps.seed(app, "community.json");
        app.launchWithStoredAccount();
        app.waitFor(ClientMainActivity.class);
        app.settle();

        leaveApp();
        Bundle push = fromFirebase();
        // twi_message_type marks the push as an added-to-conversation event; conversation_type
        // decides which screen the notification opens.
        push.putString("twi_message_type", "twilio.conversations.added_to_conversation");
        push.putString("conversation_type", type);
        push.putString("conversation_sid", sid);
        push.putString("message_sid", messageSid);
        push.putString("author", author);
        // gcm.n.e set to 1 makes this a notification message, with gcm.n.title and gcm.n.body as
        // its title and text.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", title);
        push.putString("gcm.n.body", body);
        receive(push);
        // Both conversation types post under the chat tag.
        return posted("chat");
    }

    /** A generic push in the background posts a system notification that opens its click-action link. */
    @Test
    public void genericPushInBackgroundPostsNotification() throws Exception {
        app.launchWithStoredAccount();
        app.waitFor(ClientMainActivity.class);
        app.settle();

        leaveApp();
        Bundle push = fromFirebase();
        // click-action carries the deep link the notification opens; its work_order_id reaches the
        // ratings screen as a String extra.
        push.putString("click-action", "gartavex://rating?work_order_id=501");
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Moving day");
        push.putString("gcm.n.body", "How did your move go?");
        receive(push);

        // A generic push posts under the text tag rather than chat.
        Notification note = posted("text");
        assertEquals("Moving day", shadowOf(note).getContentTitle().toString());
        open(note);
        assertEquals("501", app.waitFor(RatingsActivity.class).getIntent().getStringExtra("work_order_id"));
    }

    /** Utilities' test push: the server is asked to send it, and its arrival is timed on screen. */
    @Test
    public void testPushIsTimed() {
        app.launchWithStoredAccount();
        app.waitFor(ClientMainActivity.class);
        app.settle();
        RoutingSteps.tap(app, R.id.profileButton);
        app.waitFor(ClientProfileActivity.class);
        RoutingSteps.tap(app, R.id.supportRow);
        SupportActivity support = app.waitFor(SupportActivity.class);
        RoutingSteps.tap(app, R.id.testNotificationRow);
        // The push is delivered only after the request reached the server, so the measured time
        // includes the wait for it.
        app.waitUntil("test push asked for", () -> AppHarness.server().document("users/101/notifications/test") != null);

        Bundle push = fromFirebase();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Notification");
        push.putString("gcm.n.body", "Test");
        // Unlike the other tests, this push arrives while the app is in front, on the support
        // screen.
        receive(push);
        AlertDialog shown = dialog(support.getString(R.string.alert_testnotificationsuccess_title));
        // The message must give the seconds with two decimals, for example 0.42 seconds.
        assertTrue(String.valueOf(shadowOf(shown).getMessage()).matches("The test notification arrived in \\d+\\.\\d\\d seconds\\."));
    }

    /**
     * Back in the foreground after the work order's features changed on the server: the app
     * reloads them and restarts its home screen with the new tab.
     */
    @Test
    public void featuresRefreshOnComingBack() throws Exception {
        app.launchWithStoredAccount();
        ClientMainActivity main = app.waitFor(ClientMainActivity.class);
        app.settle();
        BottomNavigationBar bar = main.findViewById(R.id.nav_view);
        // At first there is no favourites tab, because the seeded work order's features lack it.
        assertEquals(null, bar.getMenu().findItem(R.id.navigation_favorite));

        leaveApp();
        // A fresh copy of the default seed gets feature 6 with code R006 and replaces the server's
        // documents while the app is away.
        JSONObject seed = AppHarness.defaultSeed();
        seed.getJSONObject("documents").getJSONObject("work-orders/501").getJSONObject("data").getJSONObject("policy")
                .getJSONArray("features").put(new JSONObject().put("id", 6).put("name", "Favorites").put("code", "R006"));
        app.loadSeed(seed.toString());
        // Coming back to the front is what triggers the feature refresh.
        comeBack();

        // The reloaded home screen carries the reloaded extra, which tells it apart from the
        // original one.
        app.waitUntil("home screen reloaded", () -> app.currentActivity() instanceof ClientMainActivity
                && app.currentActivity().getIntent().getBooleanExtra("reloaded", false));
        assertEquals(main.getString(R.string.features_changed), ShadowToast.getTextOfLatestToast());
        // FeatureStore sends at most one reload each 5 s; one asked for meanwhile comes after them.
        app.idle(5500);
        app.settle();
        BottomNavigationBar reloaded = app.currentActivity().findViewById(R.id.nav_view);
        // The tab can appear after a later reload, so the wait keeps polling the menu of the
        // screen captured above.
        app.waitUntil("favorites tab", () -> reloaded.getMenu().findItem(R.id.navigation_favorite) != null);
    }

    /** Every 120 s the app sends itself the REFRESH_TIME broadcast. */
    @Test
    public void periodicRefreshBroadcast() {
        app.launchWithStoredAccount();
        app.waitFor(ClientMainActivity.class);
        // Polls for up to 150 s, past the 120 s period, in 500 ms idle steps that let scheduled
        // work run.
        long end = System.currentTimeMillis() + 150000;
        Intent sent = null;
        while (sent == null && System.currentTimeMillis() < end) {
            app.idle(500);
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                // Every broadcast sent so far is checked each turn; any matching one ends the
                // loop.
                if ("com.gartavex.gartavex.REFRESH_TIME".equals(intent.getAction())) {
                    sent = intent;
                }
            }
        }
        assertNotNull("no REFRESH_TIME in 150 s", sent);
        // The broadcast is limited to the app's own package.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.getPackage());
    }

    // ---- the system's part ----

    private List<ActivityController<? extends Activity>> controllers() {
        // The harness's own list of live screens, read by reflection so that screens started here
        // can be added to it.
        return ReflectionHelpers.getField(app, "controllers");
    }

    /**
     * Finds the controller of the current screen; leaveApp, comeBack and
     * chatMessagePushOpensTheChat act through it.
     */
    private ActivityController<? extends Activity> top() {
        for (ActivityController<? extends Activity> c : controllers()) {
            if (c.get() == app.currentActivity()) {
                return c;
            }
        }
        throw new AssertionError("no screen");
    }

    /** Home: the top screen pauses and stops; ProcessLifecycleOwner tells the app after its delay. */
    private void leaveApp() {
        // Pause and then stop, the order Android uses when Home is pressed.
        top().pause().stop();
        ProvidersTestRunner.Install.nothingStarted();
        // The idle waits past ProcessLifecycleOwner's delay, so the app counts as in the
        // background before any push arrives.
        app.idle(1000);
    }

    /** The launcher icon: the top screen starts and resumes again. */
    private void comeBack() {
        // restart then resume on the same instance, the reverse of leaveApp.
        top().restart().resume();
    }

    /** A tap on the notification: its intent starts on top of the stopped task (nothing to pause). */
    private void open(Notification note) throws Exception {
        // send fires the PendingIntent; Robolectric records the started intent instead of
        // launching it, so the screen is built by hand below.
        note.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent);
        controllers().add(started);
        // Also added to AppHarness's static OPENED list, so the harness treats it like the screens
        // it opened itself.
        ReflectionHelpers.<List<ActivityController<? extends Activity>>>getStaticField(AppHarness.class, "OPENED").add(started);
        // setup runs create, start and resume with the notification's intent.
        started.setup();
    }

    /** The stopped screen that a CLEAR_TOP intent names gets it as a new intent and comes to the front. */
    private void bringToFront(ActivityController<? extends Activity> stopped) throws Exception {
        // Polls until TIMEOUT_MS, idling the main looper 50 ms each turn so the new screen can
        // send its intent.
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            // Only a CLEAR_TOP intent that names the stopped screen's class counts; peek leaves
            // any other intent in the queue.
            if (next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && next.getComponent().getClassName().equals(stopped.get().getClass().getName())) {
                // Taken off the queue only after it matches, so it is not handled twice.
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // restart, newIntent, then resume: the order in which a stopped screen is handed a
                // new intent and brought to the front.
                stopped.restart();
                stopped.newIntent(next);
                stopped.resume();
                return;
            }
        }
        throw new AssertionError("nothing brought to the front; on " + app.describe());
    }

    private static MessageListenerService service() {
        // Builds a new service instance on every call, with onCreate run before it is returned.
        return Robolectric.buildService(MessageListenerService.class).create().get();
    }

    /** An FCM message from the app's sender. */
    private static Bundle fromFirebase() {
        Bundle bundle = new Bundle();
        // from is set to the app's Firebase project id string, so the service sees a message from
        // the app's own sender.
        bundle.putString("from", RuntimeEnvironment.getApplication().getString(R.string.secret_firebase_project_id));
        return bundle;
    }

    /** What Firebase Messaging does when a push arrives: hands it to the app's service. */
    private void receive(Bundle bundle) {
        service().onMessageReceived(new RemoteMessage(bundle));
        // The 300 ms idle lets the notification post or the dialog show before the caller checks.
        app.idle(300);
    }

    /** The notification posted under the tag (the app runs until there is one). */
    private Notification posted(String tag) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda store its result; if several notifications share the
        // tag, the last one found is kept.
        Notification[] found = new Notification[1];
        app.waitUntil("notification " + tag, () -> {
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (tag.equals(n.getTag())) {
                    found[0] = n.getNotification();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private AlertDialog dialog(String title) {
        // Matches a shown AlertDialog by title, using contentEquals because the title is a
        // CharSequence.
        AlertDialog[] found = new AlertDialog[1];
        app.waitUntil("dialog " + title, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
