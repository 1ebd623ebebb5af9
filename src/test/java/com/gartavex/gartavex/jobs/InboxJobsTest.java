/*
 * Robolectric tests that drive the client app through its inbox, a support ticket's chat, new
 * support tickets and a provider's support tab, all against the harness's local server and an
 * in-memory conversations service. Each test calls start(), which seeds the server from
 * community.json and sets up one ticket conversation holding a provider message for user 101, then
 * launches the app with a stored account. Screens are driven through JobSteps and AppHarness,
 * which poll until text or state appears. Server effects are checked by reading the stored
 * documents back with JobSteps.stored.
 */
package com.gartavex.gartavex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.InboxItemActivity;
import com.gartavex.gartavex.activity.InboxProviderActivity;
import com.gartavex.gartavex.activity.InboxTicketActivity;
import com.gartavex.gartavex.activity.ServiceActivity;
import com.gartavex.gartavex.fragment.InBoxFragment;
import com.gartavex.gartavex.listadapter.viewholders.InboxProviderNewTicketViewHolder;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.navigation.TabNavigationBar;
import com.twilio.conversations.ConversationsService;
import com.twilio.conversations.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** The inbox, a provider support ticket and a provider's support list. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class InboxJobsTest {
    /**
     * JUnit 4 builds a new test-class instance for each test method, so every test gets its own
     * harness.
     */
    private final AppHarness app = new AppHarness();

    /**
     * Runs after every test, whether it passed or failed, so the next test does not start already
     * signed in.
     */
    @After
    public void tearDown() {
        JobSteps.signOut(app);
    }

    /** Ticket 900's Twilio conversation (Alex and Denver Movers, "SP5"). */
    private ClientMainActivity start() {
        // The seed and the conversation must both exist before launch, because the inbox reads
        // them on first load.
        JobSteps.seed(app, "community.json");
        // The id "CHT900" is the same one ticketConversationAndNewTicket later passes to
        // getMessages. The returned value is what the participant and message calls use.
        String ticket = ConversationsService.createConversation("tickets", "CHT900", "Denver Movers");
        ConversationsService.addParticipant(ticket, "101");
        ConversationsService.addParticipant(ticket, "SP5");
        // Sent by the provider and not by user 101, so the inbox counts it as unread.
        ConversationsService.sendMessage(ticket, "SP5", "Your crew arrives at 8am");
        app.launchWithStoredAccount();
        return app.waitFor(ClientMainActivity.class);
    }

    /**
     * "Lease signing" appearing is the sign that the inbox list has loaded.
     */
    private ClientMainActivity openInbox() {
        ClientMainActivity main = start();
        JobSteps.tapTab(app, main, R.id.navigation_inbox);
        JobSteps.waitForText(app, "Lease signing");
        return main;
    }

    /**
     * Finds the inbox among the activity's current fragments and fails the test if its tab has not
     * been shown yet.
     */
    private static InBoxFragment inbox(ClientMainActivity main) {
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InBoxFragment) {
                return (InBoxFragment) fragment;
            }
        }
        throw new AssertionError("no inbox");
    }

    /**
     * Polls until the text is absent rather than checking once, because the list updates
     * asynchronously.
     */
    private void gone(String text) {
        app.waitUntil("no \"" + text + "\"", () -> !JobSteps.shows(app, text));
    }

    @Test
    public void readMyInbox() throws Exception {
        ClientMainActivity main = openInbox();
        // The badge counts what is unread: the order and the message.
        app.waitUntil("two unread", () -> JobSteps.badge(main, R.id.navigation_inbox) == 2);
        assertTrue(JobSteps.shows(app, "Your moving boxes"));
        assertTrue(JobSteps.shows(app, "Denver Movers"));

        JobSteps.tap(app, "Orders");
        gone("Lease signing");
        assertTrue(JobSteps.shows(app, "Your moving boxes"));
        JobSteps.tap(app, "All");
        JobSteps.waitForText(app, "Lease signing");

        // While a query is set, the inbox hides its filter tab bar; clearing the query brings back
        // the full list.
        androidx.appcompat.widget.SearchView search = inbox(main).getView().findViewById(R.id.searchView);
        search.setQuery("lease", false);
        gone("Your moving boxes");
        assertEquals(View.GONE, inbox(main).getView().findViewById(R.id.tabBar).getVisibility());
        search.setQuery("", false);
        JobSteps.waitForText(app, "Your moving boxes");

        // A new entry on the server shows once the list is pulled down.
        JSONObject seed = new JSONObject(AppHarness.server().document("work-orders/501/inbox-activity").toString());
        seed.getJSONArray("data").put(new JSONObject().put("id", 44).put("work_order_id", 501).put("type", "Message")
                .put("subject", "Welcome pack").put("message", "Your welcome pack is ready").put("created_at", "2026-03-03T08:00:00Z").put("updated_at", "2026-03-03T08:00:00Z")
                .put("icon", new JSONObject().put("color", "#1E88E5").put("icon", "gift")));
        // Rebuilds the whole seed from the file, swapping the fixed host and port for the running
        // server's port so the reloaded seed's URLs still reach it. Only the inbox document is
        // replaced before reloading.
        JSONObject all = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/test/resources/seeds/community.json")), "UTF-8").replace("localhost:8443", "localhost:" + AppHarness.server().getPort()));
        all.getJSONObject("documents").put("work-orders/501/inbox-activity", seed);
        app.loadSeed(all.toString());
        // A moment later (past the 500 ms in which the app answers the same GET from its cache),
        // the user pulls the list down.
        app.idle(600);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // directly runs what a pull-down gesture would trigger.
        SwipeRefreshLayout swipe = inbox(main).getView().findViewById(R.id.swipeToRefresh);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        JobSteps.waitForText(app, "Welcome pack");

        // An order: its details; the server notes it was read.
        JobSteps.tap(app, "Your moving boxes");
        InboxItemActivity item = app.waitFor(InboxItemActivity.class);
        JobSteps.waitForText(app, "BOX-4411");
        assertTrue(JobSteps.shows(app, "ORD-61"));
        // Entry 41's stored record gains read_at once the app reports the opened order as read, so
        // the test polls the server instead of the screen.
        app.waitUntil("read", () -> JobSteps.stored("work-orders/501/inbox-activity/41").optJSONObject("data").has("read_at"));
        JobSteps.back(app, main, item, false);

        // Delete: a long press offers it, at a user's pace (past the 500 ms cache of the list's reload on coming back).
        app.idle(600);
        app.longPress(JobSteps.find(app, "Lease signing"));
        JobSteps.tap(app, main.getString(R.string.button_delete));
        gone("Lease signing");

        // Opened again later, the badge counts what is left unread and not deleted: the welcome pack.
        main.finish();
        ClientMainActivity again = (ClientMainActivity) app.launchWithStoredAccount();
        app.waitUntil("one unread", () -> JobSteps.badge(again, R.id.navigation_inbox) == 1);

        // The deleted item is in the archive tab, where a long press restores it.
        JobSteps.tapTab(app, again, R.id.navigation_inbox);
        JobSteps.waitForText(app, "Welcome pack");
        JobSteps.tap(app, "Archived");
        JobSteps.waitForText(app, "Lease signing");
        assertFalse(JobSteps.shows(app, "Welcome pack"));
        // Waits past the list cache again so the restore works on a freshly loaded list.
        app.idle(600);
        app.longPress(JobSteps.find(app, "Lease signing"));
        JobSteps.tap(app, again.getString(R.string.button_restore));
        gone("Lease signing");
        JobSteps.tap(app, "All");
        JobSteps.waitForText(app, "Lease signing");
    }

    @Test
    public void ticketConversationAndNewTicket() throws Exception {
        ClientMainActivity main = openInbox();
        JobSteps.tap(app, "Denver Movers");
        InboxTicketActivity ticket = app.waitFor(InboxTicketActivity.class);
        JobSteps.waitForText(app, "Your crew arrives at 8am");
        assertTrue(JobSteps.shows(app, "Ticket ID: TCK-0900"));
        // Sending uses the keyboard's send action, the same path as pressing send on the soft
        // keyboard.
        EditText field = ticket.findViewById(R.id.messageText);
        field.setText("Can they come at 9 instead?");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        JobSteps.waitForText(app, "Can they come at 9 instead?");
        List<Message> messages = ConversationsService.getMessages("CHT900");
        // The last message in the shared conversation must come from user 101, which shows the
        // reply was sent as the signed-in user.
        assertEquals("101", messages.get(messages.size() - 1).getAuthor());

        // Closing the ticket: asked to confirm, the server records it, the screen closes.
        app.click(ticket.findViewById(R.id.menuButton));
        JobSteps.tap(app, ticket.getString(R.string.button_close_ticket));
        // Closing asks for confirmation. Clicking the newest dialog's positive button confirms it,
        // and only then does the server record the ticket as closed.
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        app.waitUntil("closed", ticket::isFinishing);
        assertEquals("closed", JobSteps.stored("tickets/900").getJSONObject("data").getString("status"));
        JobSteps.back(app, main, ticket, false);

        // A new ticket with the same provider, from the home page's support link.
        JobSteps.tapTab(app, main, R.id.navigation_home2);
        JobSteps.tap(app, "Moving support");
        InboxProviderActivity provider = app.waitFor(InboxProviderActivity.class);
        // The provider's list still shows the closed ticket 900, under the closed-tickets heading.
        JobSteps.waitForText(app, "Ticket ID: TCK-0900");
        assertTrue(JobSteps.shows(app, provider.getString(R.string.inbox_closed_tickets)));
        InboxTicketActivity newTicket = newTicket(provider, "Do you store pianos?");
        assertTrue(JobSteps.shows(app, newTicket.getString(R.string.inbox_ticket_new)));
        JobSteps.waitForText(app, "Do you store pianos?");
        // The stored list now holds two tickets, the seeded one and the new one at index 1. The
        // new one carries the sent text, the work order and the next reference number after
        // TCK-0900.
        JSONArray tickets = JobSteps.stored("tickets").getJSONArray("data");
        assertEquals(2, tickets.length());
        JSONObject created = tickets.getJSONObject(1);
        assertEquals("Do you store pianos?", created.getString("message"));
        assertEquals(5, created.getInt("service_provider_id"));
        assertEquals(501, created.getInt("work_order_id"));
        assertEquals("TCK-0901", created.getString("reference_number"));
        // The new ticket's conversation sid comes from its stored record. Its first message must
        // be authored by user 101.
        Message first = ConversationsService.getMessages(created.getJSONObject("conversation").getString("sid")).get(0);
        assertEquals("101", first.getAuthor());
    }

    /** Taps the provider list's new-ticket row and sends the first message. */
    private InboxTicketActivity newTicket(InboxProviderActivity provider, String message) {
        // getChildCount counts only rows currently laid out, so the new-ticket row must be on
        // screen. If none matches, nothing is clicked and waitFor below fails.
        RecyclerView list = provider.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof InboxProviderNewTicketViewHolder) {
                app.click(list.getChildAt(i));
            }
        }
        InboxTicketActivity ticket = app.waitFor(InboxTicketActivity.class);
        EditText first = ticket.findViewById(R.id.messageText);
        first.setText(message);
        first.onEditorAction(EditorInfo.IME_ACTION_SEND);
        return ticket;
    }

    /** The server refuses a new ticket: the app shows the error, and no ticket is made. */
    @Test
    public void newTicketRefused() throws Exception {
        start();
        // The hook throws only for a POST to "tickets" and returns null for every other request.
        AppHarness.server().setHook((method, path, body) -> {
            if (method.equals("POST") && path.equals("tickets")) {
                throw new IllegalStateException("Denver Movers takes no new tickets");
            }
            return null;
        });
        JobSteps.tap(app, "Moving support");
        InboxProviderActivity provider = app.waitFor(InboxProviderActivity.class);
        JobSteps.waitForText(app, "Ticket ID: TCK-0900");
        // Waits for the error text after sending, which shows the failed POST surfaced in the app.
        newTicket(provider, "Do you store pianos?");
        // A 4xx answer without an "errors" detail: NetworkError's own text, with Retry offered.
        JobSteps.waitForText(app, "Unable to connect: token authentication error");
        assertTrue(JobSteps.shows(app, "Retry"));
        // The stored list still holds only the seeded ticket, so the refused request created
        // nothing.
        assertEquals(1, JobSteps.stored("tickets").getJSONArray("data").length());
    }

    @Test
    public void providerSupportOnItsPage() {
        start();
        JobSteps.waitForText(app, "Denver Movers");
        JobSteps.tap(app, "Denver Movers");
        ServiceActivity service = app.waitFor(ServiceActivity.class);
        JobSteps.waitForText(app, "Full-service moves across Denver.");
        TabNavigationBar tabs = service.findViewById(R.id.serviceTabBar);
        // calculateRect is private to TabNavigationBar, so it is called by reflection. Index 1,
        // the second tab, is the support tab, and tapping its exact center selects it the way a
        // finger would.
        Rect support = ReflectionHelpers.callInstanceMethod(tabs, "calculateRect", ClassParameter.from(int.class, 1));
        app.tap(tabs, support.exactCenterX(), support.exactCenterY());
        JobSteps.waitForText(app, "Ticket ID: TCK-0900");
        assertTrue(JobSteps.shows(app, "Your crew arrives at 8am"));
        // The support tab replaces the description, so the description text must be gone.
        assertFalse(JobSteps.shows(app, "Full-service moves across Denver."));
        JobSteps.tap(app, "Ticket ID: TCK-0900");
        InboxTicketActivity ticket = app.waitFor(InboxTicketActivity.class);
        JobSteps.waitForText(app, "Your crew arrives at 8am");
        assertNotNull(ticket);
    }
}
