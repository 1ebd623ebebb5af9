/*
 * Robolectric tests drive the host's chat-participants screen through the app's own UI.
 * openParticipants seeds the server from chat-host.json, builds a ConversationsService
 * conversation with two members and one message, signs in, and walks from the chat tab through the
 * chat's title into the participant list. The first test adds, edits and deletes an SMS
 * participant, checking both the reloaded list and the server documents that JobSteps.stored reads
 * back. The second types the client's own number and checks that the client is added as an sms
 * participant of the work order's conversation. tearDown signs out after every test so that no
 * account carries into the next one.
 */
package com.gartavex.gartavex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ChatActivity;
import com.gartavex.gartavex.activity.ChatParticipantsActivity;
import com.gartavex.gartavex.activity.ChatSMSParticipantActivity;
import com.gartavex.gartavex.activity.CountryCodeActivity;
import com.gartavex.gartavex.activity.HostMainActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.phonenumber.PhoneNumberEditor;
import com.twilio.conversations.ConversationsService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The host manages the chat's participants and its SMS participants. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChatParticipantsJobTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own harness and launches
     * its own app.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        // Runs even when a test fails, so a stored account never leaks into the next test's
        // launchWithStoredAccount.
        JobSteps.signOut(app);
    }

    /**
     * The seed and the conversation must exist before launchWithStoredAccount, because the app
     * loads its chat list when it starts. The method returns only once the participant list shows
     * the seeded SMS participant, so callers can tap rows straight away.
     */
    private ChatParticipantsActivity openParticipants() {
        JobSteps.seed(app, "chat-host.json");
        // createConversation returns the sid that the next calls address. The third argument is
        // the title that the chat tab later lists and the test taps.
        String sid = ConversationsService.createConversation("chat", "CH501", "Alex Morgan");
        ConversationsService.addParticipant(sid, "101");
        ConversationsService.addParticipant(sid, "102");
        // The message gives the chat screen text to wait for, which proves the chat has loaded
        // before its title is tapped.
        ConversationsService.sendMessage(sid, "101", "Hi Jordan");
        app.launchWithStoredAccount();
        HostMainActivity main = app.waitFor(HostMainActivity.class);
        JobSteps.tapTab(app, main, R.id.navigation_chat);
        JobSteps.waitForText(app, "Alex Morgan");
        JobSteps.tap(app, "Alex Morgan");
        ChatActivity chat = app.waitFor(ChatActivity.class);
        JobSteps.waitForText(app, "Hi Jordan");
        // Tapping the chat's title bar is what opens the participant list.
        app.click(chat.findViewById(R.id.titleContents));
        ChatParticipantsActivity participants = app.waitFor(ChatParticipantsActivity.class);
        JobSteps.waitForText(app, "Casey Morgan");
        return participants;
    }

    /**
     * Sends a raw down and up pair at horizontal offset x and a fixed y of 5, so the tap lands on
     * a chosen spot of the view rather than its centre. Both events share one down time, and the
     * up comes 50 ms later, which makes it a quick tap.
     */
    private static void tapAt(android.view.View view, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void addEditAndRemoveSmsParticipant() throws Exception {
        ChatParticipantsActivity participants = openParticipants();
        assertTrue(JobSteps.shows(app, "Alex Morgan"));

        // Add: a UK number, the country picked from the list, then the name.
        app.click(participants.findViewById(R.id.add));
        ChatSMSParticipantActivity add = app.waitFor(ChatSMSParticipantActivity.class);
        SubmitButton addButton = add.findViewById(R.id.add_button);
        // The add button starts disabled and turns on only once a number and the names are filled
        // in.
        assertFalse(addButton.isEnabled());
        PhoneNumberEditor phone = add.findViewById(R.id.phoneNumber);
        // A tap 5 px from the editor's left edge opens CountryCodeActivity, as the wait below
        // shows, rather than just placing the cursor.
        tapAt(phone, 5);
        app.idle(300);
        CountryCodeActivity countries = app.waitFor(CountryCodeActivity.class);
        ((androidx.appcompat.widget.SearchView) countries.findViewById(R.id.search)).setQuery("United Kingdom", false);
        app.idle(300);
        app.click(((RecyclerView) countries.findViewById(R.id.listView)).getChildAt(0));
        // Hands the picker's result back to the add screen, so the picked country is set before
        // any digits arrive.
        JobSteps.returnResult(app, add, countries);
        // The digits go in through the editor's input connection, as a keyboard sends them. The
        // picked country supplies the prefix, so 7700900123 becomes +447700900123.
        phone.onCreateInputConnection(new EditorInfo()).commitText("7700900123", 1);
        ((EditText) add.findViewById(R.id.first_name)).setText("Robin");
        ((EditText) add.findViewById(R.id.last_name)).setText("Hale");
        assertEquals("+447700900123", phone.getPhoneNumber());
        assertTrue(addButton.isEnabled());
        app.click(addButton);
        // Returning the add screen's result to the list is what triggers the list to reload.
        JobSteps.returnResult(app, participants, add);
        JobSteps.waitForText(app, "Robin Hale"); // the list reloads
        // The new participant is read at index 1 of the stored SMS participant list, right after
        // the seeded entry.
        JSONObject added = JobSteps.stored("rpn/sms-participants").getJSONArray("data").getJSONObject(1);
        assertEquals("Robin", added.getString("first_name"));
        assertEquals("+447700900123", added.getString("phone_number"));

        // Edit Casey's name.
        JobSteps.tap(app, "Casey Morgan");
        // Tapping an existing participant opens the same screen used for adding, filled in for
        // editing.
        ChatSMSParticipantActivity edit = app.waitFor(ChatSMSParticipantActivity.class);
        ((EditText) edit.findViewById(R.id.first_name)).setText("Cassie");
        // At a user's pace: past the 500 ms in which the app answers the list's same GET from its cache.
        app.idle(600);
        app.click(edit.findViewById(R.id.update_button));
        JobSteps.returnResult(app, participants, edit);
        JobSteps.waitForText(app, "Cassie Morgan"); // the list reloads
        // The edit is checked on the participant's own document, id 12, which is the row that was
        // tapped.
        assertEquals("Cassie", JobSteps.stored("rpn/sms-participants/12").optJSONObject("data").optString("first_name"));

        // Remove her: delete, then confirm.
        JobSteps.tap(app, "Cassie Morgan");
        ChatSMSParticipantActivity remove = app.waitFor(ChatSMSParticipantActivity.class);
        // The same wait as for the edit, so that the list reload after the delete is not served
        // from the cache.
        app.idle(600);
        app.click(remove.findViewById(R.id.delete_button));
        // Delete first asks for confirmation; tapping the dialog's confirm text is what sends the
        // delete.
        JobSteps.tap(app, remove.getString(R.string.alert_delete_sms_ok));
        JobSteps.returnResult(app, participants, remove);
        // waitUntil polls for the row's absence, which waitForText cannot express.
        app.waitUntil("removed", () -> !JobSteps.shows(app, "Cassie Morgan"));
        // Once the delete reaches the server, stored returns null for the removed document.
        assertNull(JobSteps.stored("rpn/sms-participants/12"));
    }

    /** The client's own number: the form takes the client's name and adds the client's number. */
    @Test
    public void clientNumberAddsTheClient() throws Exception {
        ChatParticipantsActivity participants = openParticipants();
        app.click(participants.findViewById(R.id.add));
        ChatSMSParticipantActivity add = app.waitFor(ChatSMSParticipantActivity.class);
        EditText first = add.findViewById(R.id.first_name);
        PhoneNumberEditor phone = add.findViewById(R.id.phoneNumber);
        // No country is picked here, and the digits take the +1 prefix. Because the result matches
        // the client's own number, the form fills in the client's first name and locks that field.
        phone.onCreateInputConnection(new EditorInfo()).commitText("6175550199", 1);
        assertEquals("+16175550199", phone.getPhoneNumber());
        assertEquals("Alex", first.getText().toString());
        assertFalse(first.isEnabled());
        assertTrue(add.findViewById(R.id.add_button).isEnabled());
        app.click(add.findViewById(R.id.add_button));
        JobSteps.returnResult(app, participants, add);
        // The participant list of work order 501's conversation, which is the place the client's
        // number is added.
        String list = "work-orders/501/work-order-conversation-participants";
        // A length of 4 means the new entry has been appended, so it sits at index 3.
        app.waitUntil("added", () -> JobSteps.stored(list).optJSONArray("data").length() == 4);
        JSONObject added = JobSteps.stored(list).getJSONArray("data").getJSONObject(3);
        // The sms entry is authored by the phone number itself, and its participant record is the
        // client's, which is why it carries the client's last name.
        assertEquals("+16175550199", added.getString("author"));
        assertEquals("sms", added.getString("type"));
        assertEquals("Morgan", added.getJSONObject("participant").getString("last_name"));
    }
}
