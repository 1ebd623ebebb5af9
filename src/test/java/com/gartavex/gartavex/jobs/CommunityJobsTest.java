/*
 * Robolectric tests walk a client through the community tab: reading a conversation, searching a
 * topic and starting a conversation, then joining, posting to, muting and leaving one.
 * startCommunity seeds the server from community.json and builds two ConversationsService
 * conversations before launch, one the user already belongs to and one they do not, so the app's
 * first load sees both. The checks read the server in two places. ConversationsService
 * participants and messages show the chat side, and JobSteps.stored documents under TOPIC show the
 * app's records. takesPart and alexIn32 are the lookups for those two sides, and tearDown signs
 * out after each test.
 */
package com.gartavex.gartavex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.CommunityConversationActivity;
import com.gartavex.gartavex.activity.CreateConversationActivity;
import com.gartavex.gartavex.activity.TopicsActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.twilio.conversations.ConversationsService;
import com.twilio.conversations.Message;
import com.twilio.conversations.Participant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

/** The community tab, a topic and a community conversation. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CommunityJobsTest {
    /**
     * Path prefix of the topic's conversation documents. A single conversation's document is this
     * prefix plus its id, as in TOPIC + "/32".
     */
    static final String TOPIC = "work-orders/501/topics/7/conversations";
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        JobSteps.signOut(app);
    }

    /**
     * The community's Twilio side, as the server keeps it: conversation 31 of Alex (101) and Priya
     * (103), 32 of Priya.
     */
    private ClientMainActivity startCommunity() {
        JobSteps.seed(app, "community.json");
        // takesPart and getMessages later address these conversations by this second argument
        // rather than by the returned sid.
        String c31 = ConversationsService.createConversation("community", "CHC31", "Coffee near Union Station");
        ConversationsService.addParticipant(c31, "101");
        // The signed-in user, identity 101, is a member of conversation 31 only. Conversation 32
        // has just the other member, which the join test relies on.
        ConversationsService.addParticipant(c31, "103");
        ConversationsService.sendMessage(c31, "103", "The place on Wynkoop opens at 7");
        String c32 = ConversationsService.createConversation("community", "CHC32", "Weekend hikes");
        ConversationsService.addParticipant(c32, "103");
        ConversationsService.sendMessage(c32, "103", "Anyone up for Mount Falcon on Saturday?");
        app.launchWithStoredAccount();
        ClientMainActivity main = app.waitFor(ClientMainActivity.class);
        JobSteps.tapTab(app, main, R.id.navigation_community);
        // Returns only after the community's title text shows, so every test starts with the tab
        // loaded.
        JobSteps.waitForText(app, "Examplecorp peers relocating to Denver");
        return main;
    }

    /**
     * A linear scan of the conversation's participants; it returns false for an empty list or an
     * identity that is not there.
     */
    private static boolean takesPart(String conversation, String identity) {
        for (Participant p : ConversationsService.getParticipants(conversation)) {
            if (p.getIdentity().equals(identity)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void browseCommunityAndReadAConversation() {
        startCommunity();
        JobSteps.waitForText(app, "Priya N");
        JobSteps.waitForText(app, "Settling in");
        JobSteps.waitForText(app, "The place on Wynkoop opens at 7");
        // The home lists the user's own conversations with a message count; conversation 31 holds
        // the one seeded message.
        assertTrue(JobSteps.shows(app, "1 Message"));

        JobSteps.tap(app, "Coffee near Union Station");
        CommunityConversationActivity conversation = app.waitFor(CommunityConversationActivity.class);
        JobSteps.waitForText(app, "The place on Wynkoop opens at 7");
        // A member sees the message field and no join button; joinPostMuteAndLeave checks the
        // reverse for a non-member.
        assertEquals(View.VISIBLE, conversation.findViewById(R.id.messageLayout).getVisibility());
        assertEquals(View.GONE, conversation.findViewById(R.id.joinButton).getVisibility());
    }

    @Test
    public void searchATopicAndStartAConversation() throws Exception {
        ClientMainActivity main = startCommunity();
        JobSteps.tap(app, "Settling in");
        TopicsActivity topic = app.waitFor(TopicsActivity.class);
        // Both seeded conversations are in the topic before any filtering.
        JobSteps.waitForText(app, "2 conversations");
        ((androidx.appcompat.widget.SearchView) topic.findViewById(R.id.search)).setQuery("HIKE", false);
        // The upper-case query still matches the hikes conversation, so the filter ignores case,
        // and the count drops from 2 to 1.
        JobSteps.waitForText(app, "1 conversation");
        // The count text can update before the rows do, so the test also waits for the other row
        // to disappear.
        app.waitUntil("one row", () -> !JobSteps.shows(app, "Coffee near Union Station"));
        assertTrue(JobSteps.shows(app, "Weekend hikes"));

        app.click(topic.findViewById(R.id.addButton));
        CreateConversationActivity create = app.waitFor(CreateConversationActivity.class);
        app.click(create.findViewById(R.id.createButton)); // no name yet: nothing happens
        // isFinishing stays false, which shows the empty-name tap was ignored and the screen did
        // not close.
        assertFalse(create.isFinishing());
        ((EditText) create.findViewById(R.id.name)).setText("Moving with pets");
        // Typing takes a user longer than the 500 ms in which the app's network layer answers the
        // same GET (the topic's list, reloaded after the POST) from its cache.
        app.idle(600);
        app.click(create.findViewById(R.id.createButton));
        JobSteps.returnResult(app, topic, create);
        // Creating a conversation opens it directly. Its creator is not yet a member, so the join
        // button shows and the conversation has no participants.
        CommunityConversationActivity opened = app.waitFor(CommunityConversationActivity.class);
        JobSteps.waitForText(app, "Moving with pets");
        assertEquals(View.VISIBLE, opened.findViewById(R.id.joinButton).getVisibility());
        // The server gave the new conversation id 33, the next after the seeded 31 and 32.
        JSONObject stored = JobSteps.stored(TOPIC + "/33").getJSONObject("data");
        assertEquals("Moving with pets", stored.getString("name"));
        assertTrue(ConversationsService.getParticipants(stored.getString("sid")).isEmpty());

        // Back on the community home, the topic counts the new conversation.
        JobSteps.back(app, topic, opened, false);
        // Two backs lead to the home. Each call names the screen returned to and the screen
        // closed, in that order.
        JobSteps.back(app, main, topic, false);
        // Three conversations: the two seeded ones plus the one just created.
        JobSteps.waitForText(app, "3 conversations");
    }

    @Test
    public void joinPostMuteAndLeave() throws Exception {
        ClientMainActivity main = startCommunity();
        // The user is not yet a member, so conversation 32 is missing from their list on the home.
        assertFalse(JobSteps.shows(app, "Weekend hikes"));
        JobSteps.tap(app, "Settling in");
        TopicsActivity topic = app.waitFor(TopicsActivity.class);
        JobSteps.waitForText(app, "Weekend hikes");
        JobSteps.tap(app, "Weekend hikes");
        CommunityConversationActivity joining = app.waitFor(CommunityConversationActivity.class);
        JobSteps.waitForText(app, "Anyone up for Mount Falcon on Saturday?");
        // A non-member can read the messages but gets no message field.
        assertEquals(View.GONE, joining.findViewById(R.id.messageLayout).getVisibility());

        // The user reads before joining: the join's refresh of the home and the topic is past the
        // 500 ms in which the app answers their same GETs from its cache.
        app.idle(600);
        app.click(joining.findViewById(R.id.joinButton));
        // The message field appearing marks the join as done, and only then are the chat side and
        // the stored record checked.
        app.waitUntil("joined", () -> joining.findViewById(R.id.messageLayout).getVisibility() == View.VISIBLE);
        assertTrue(takesPart("CHC32", "101"));
        // The stored record's user id, 101, equals the chat identity the join added.
        assertEquals(101, alexIn32().getJSONObject("community_user").getJSONObject("user").getInt("id"));

        // Back on the community home, the user's conversations hold it; it opens from there.
        JobSteps.back(app, topic, joining, false);
        JobSteps.back(app, main, topic, false);
        // After the join, the conversation is listed on the home and opens from there too.
        JobSteps.tap(app, "Weekend hikes");
        CommunityConversationActivity conversation = app.waitFor(CommunityConversationActivity.class);
        JobSteps.waitForText(app, "Anyone up for Mount Falcon on Saturday?");

        EditText field = conversation.findViewById(R.id.messageText);
        field.setText("Count me in!");
        // IME_ACTION_SEND sends the text, as the keyboard's send key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        JobSteps.waitForText(app, "Count me in!");
        List<Message> messages = ConversationsService.getMessages("CHC32");
        // The newest message on the chat side is authored by the user's identity.
        assertEquals("101", messages.get(messages.size() - 1).getAuthor());

        app.click(conversation.findViewById(R.id.menuButton));
        JobSteps.tap(app, conversation.getString(R.string.button_mute_conversation));
        // Muting is checked through the stored participant record; optBoolean reads false for as
        // long as the flag is absent.
        app.waitUntil("muted", () -> alexIn32().optBoolean("muted"));

        app.click(conversation.findViewById(R.id.menuButton));
        JobSteps.tap(app, conversation.getString(R.string.button_leave_conversation));
        // Leaving closes the conversation screen, so isFinishing marks when the leave is done.
        app.waitUntil("left", conversation::isFinishing);
        // After leaving, both the stored record and the chat membership are gone.
        assertNull(alexIn32());
        assertFalse(takesPart("CHC32", "101"));
    }

    /** Alex's (community user 12) participant record in the stored conversation 32, or null. */
    private static JSONObject alexIn32() {
        // Reads the participants array from the stored document of conversation 32.
        JSONArray participants = JobSteps.stored(TOPIC + "/32").optJSONObject("data").optJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            // Matches on community user id 12 rather than on chat identity 101: one user carries
            // both numbers.
            if (participants.optJSONObject(i).optJSONObject("community_user").optInt("id") == 12) {
                return participants.optJSONObject(i);
            }
        }
        // Returning null when the user is not a member is what the leave check asserts.
        return null;
    }
}
