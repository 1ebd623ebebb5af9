/*
 * Robolectric test of the client's "My Host" tab. It seeds the chat document set, creates a Twilio
 * conversation with participants 101 and 102, signs in with the stored account, switches to the
 * tab and waits for the host's card. It then works through each contact action. Intents meant for
 * other apps are read off the application shadow instead of being launched, while in-app screens
 * are opened, finished and followed by a wait for the main activity to return. tearDown signs out
 * after the test, so the conversation and server state do not carry over.
 */
package com.gartavex.gartavex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BiographyActivity;
import com.gartavex.gartavex.activity.BookingsActivity;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.RatingsActivity;
import com.gartavex.gartavex.fragment.ChatFragment;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.twilio.conversations.ConversationsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The client's "My Host" tab. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MyHostJobTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        // Clears the Twilio conversation, the server hook and the opened screens made by this
        // test.
        JobSteps.signOut(app);
    }

    private ClientMainActivity openMyHost() {
        JobSteps.seed(app, "chat.json");
        // The conversation and both participants exist before the app signs in.
        String sid = ConversationsService.createConversation("chat", "CH501", "Alex Morgan");
        ConversationsService.addParticipant(sid, "101");
        ConversationsService.addParticipant(sid, "102");
        app.launchWithStoredAccount();
        ClientMainActivity main = app.waitFor(ClientMainActivity.class);
        JobSteps.tapTab(app, main, R.id.navigation_myhost);
        // Waiting for the heading shows the host's data has loaded, not just that the tab was
        // tapped.
        JobSteps.waitForText(app, "Meet Jordan");
        return main;
    }

    private static Intent nextForeignIntent() {
        // Each call takes the next queued intent off the application, so every foreign intent is
        // read exactly once; it returns null when none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void contactMyHost() {
        ClientMainActivity main = openMyHost();
        JobSteps.waitForText(app, "20.0");
        JobSteps.waitForText(app, "Denver host for six years");
        // The rows can be seen and tapped; the e-mail button draws an icon.
        for (int row : new int[] {R.id.biographyRow, R.id.hoursUsedRow, R.id.bookingsRow, R.id.ratingsRow}) {
            // A height above zero shows each row was laid out at this configuration's screen size.
            assertTrue(main.findViewById(row).getHeight() > 0);
        }
        // The button's private "drawable" field is read by reflection; non-null means an icon was
        // set.
        assertNotNull(ReflectionHelpers.getField(main.findViewById(R.id.mailButton), "drawable"));

        // E-mail: the mail apps are offered a message to Jordan.
        AppHarness.press(main.findViewById(R.id.mailButton));
        // The mail intent comes wrapped in a chooser; the message itself is the chooser's
        // EXTRA_INTENT.
        Intent chooser = nextForeignIntent();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("jordan.lee@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Phone: asked to confirm, then dialled at once (the user allowed calls).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted before the tap, the confirmation leads to ACTION_CALL.
        app.click(main.findViewById(R.id.phoneButton));
        // JobSteps.press is used so the call intent stays queued for nextForeignIntent.
        JobSteps.press(app, main.getString(R.string.warning_button_call_yes));
        Intent call = nextForeignIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+13035550142", call.getDataString());

        app.click(main.findViewById(R.id.biographyRow));
        // Each in-app screen is finished directly, and waiting for ClientMainActivity shows the
        // tab's screen comes back after it.
        BiographyActivity biography = app.waitFor(BiographyActivity.class);
        JobSteps.waitForText(app, "Denver host for six years; happy to show you around.");
        biography.finish();
        app.waitFor(ClientMainActivity.class);

        app.click(main.findViewById(R.id.bookingsRow));
        app.waitFor(BookingsActivity.class).finish();
        app.waitFor(ClientMainActivity.class);

        app.click(main.findViewById(R.id.ratingsRow));
        app.waitFor(RatingsActivity.class).finish();
        app.waitFor(ClientMainActivity.class);

        // Chat: the chat tab opens on the conversation with Jordan.
        app.click(main.findViewById(R.id.chatButton));
        // The chat tab counts as open once fragment_container holds a ChatFragment.
        app.waitUntil("the chat tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChatFragment);
    }
}
