package com.gartavex.gartavex.jobs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BookingDatePickerActivity;
import com.gartavex.gartavex.activity.BookingServicePickerActivity;
import com.gartavex.gartavex.activity.BookingSuccessActivity;
import com.gartavex.gartavex.activity.ChatActivity;
import com.gartavex.gartavex.activity.ClientDetailActivity;
import com.gartavex.gartavex.activity.EditNumberActivity;
import com.gartavex.gartavex.activity.EditTimesheetActivity;
import com.gartavex.gartavex.activity.FormActivity;
import com.gartavex.gartavex.activity.FormListActivity;
import com.gartavex.gartavex.activity.HostBookingDayActivity;
import com.gartavex.gartavex.activity.HostClientMainActivity;
import com.gartavex.gartavex.activity.HostMainActivity;
import com.gartavex.gartavex.activity.HostProfileActivity;
import com.gartavex.gartavex.activity.NotesActivity;
import com.gartavex.gartavex.activity.SelectBookingActivity;
import com.gartavex.gartavex.activity.SelectClientActivity;
import com.gartavex.gartavex.activity.SettingsActivity;
import com.gartavex.gartavex.activity.VideoChatActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.activity.WelcomeActivity;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.service.MediaPlayerService;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.HourRulerView;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;
import com.google.android.material.tabs.TabLayout;
import com.twilio.conversations.ConversationsService;
import com.twilio.conversations.Message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The host's app, from a host's sign-in against the stand-in server. */
@RunWith(ProvidersTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostJobsTest {
    private final AppHarness app = new AppHarness().loadSeed(ProfileHostDriver.seed("src/test/resources/seeds/host.json"));
    private final ProfileHostDriver screen = new ProfileHostDriver(app);

    /** Closes the test's screens and signs out as the app does, so the next test starts afresh. */
    @After
    public void tearDown() {
        JobSteps.signOut(app);
    }

    private HostMainActivity signInHost() {
        app.launchWithStoredAccount();
        HostMainActivity home = app.waitFor(HostMainActivity.class);
        screen.settle();
        return home;
    }

    private void openTab(HostMainActivity home, int tab) {
        JobSteps.tapTab(app, home, tab);
        screen.settle();
    }

    private static JSONObject stored(String path) {
        return ProfileHostDriver.storedJSON(path);
    }

    /** A host signs in and lands on the host home with their name, today and the page cards. */
    @Test
    public void hostHome() {
        HostMainActivity home = signInHost();
        screen.waitForTexts("Welcome Jordan", "Timesheets due", "New clients");
        // A card linking to timesheets opens that tab.
        screen.tap("Timesheets due");
        screen.settle();
        BottomNavigationBar nav = home.findViewById(R.id.nav_view);
        assertEquals(R.id.navigation_timesheet_bookings, nav.getSelectedItemId());
    }

    /** The host's profile, phone number, settings (pages, test push, cache), avatar and sign-out. */
    @Test
    public void hostProfileAndSettings() throws Exception {
        signInHost();
        screen.tap(screen.view(R.id.profileButton));
        HostProfileActivity profile = app.waitFor(HostProfileActivity.class);
        screen.settle();
        screen.waitForTexts("Jordan Lee");

        // Phone number: the editor's number is saved to the host's first phone number.
        screen.tap(screen.view(R.id.mobileRow));
        EditNumberActivity edit = app.waitFor(EditNumberActivity.class);
        screen.type(edit.findViewById(R.id.phoneNumber), "17205550177");
        screen.tap(screen.view(R.id.save_button));
        screen.settle();
        JSONObject number = stored("users/102").getJSONObject("data").getJSONArray("phone_numbers").getJSONObject(0);
        assertEquals("+17205550177", number.getString("phone_number"));
        assertEquals(5, number.getInt("id"));

        // Settings: privacy page, test push answered by a push, cache cleared.
        screen.tap(screen.view(R.id.settingsRow));
        app.waitFor(SettingsActivity.class);
        screen.tap(screen.view(R.id.privacyPolicyRow));
        WebViewActivity web = app.waitFor(WebViewActivity.class);
        assertEquals("https://company.example/privacy", web.getIntent().getStringExtra("url"));
        screen.back();
        app.waitFor(SettingsActivity.class);
        screen.tap(screen.view(R.id.testNotificationRow));
        screen.settle();
        screen.receiveTestPush();
        assertEquals("Notifications Work", screen.alertTitle());
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        screen.tap(screen.view(R.id.clearCacheRow));
        assertEquals("Cache Cleared", screen.alertTitle());
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        screen.back();

        // Avatar: delete the photo from the avatar sheet; the default avatar left has nothing to delete.
        app.waitFor(HostProfileActivity.class);
        screen.tap(screen.view(R.id.avatarImageView));
        screen.tap("Delete Photo");
        screen.alertButton(AlertDialog.BUTTON_NEGATIVE);
        screen.settle();
        assertTrue(stored("users/102").getJSONObject("data").getString("avatar").endsWith("/files/avatars/default.png"));
        screen.tap(screen.view(R.id.avatarImageView));
        assertFalse(screen.allTexts().contains("Delete Photo"));

        // Sign out: confirmed, the account is gone and the welcome screen shows.
        screen.tap(screen.view(R.id.logoutRow));
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        app.waitFor(WelcomeActivity.class);
    }

    /** The host's client lists with search, then one client's detail: contacts, notes, forms. */
    @Test
    public void myClients() throws Exception {
        HostMainActivity home = signInHost();
        openTab(home, R.id.navigation_clients);
        // The current list holds the started work orders only; the tabs switch stage.
        screen.waitForTexts("Sam Rivera");
        screen.waitForGone("Priya Nair");
        screen.tap(screen.view(R.id.newTab));
        screen.settle();
        screen.waitForTexts("Priya Nair");
        screen.waitForGone("Sam Rivera");
        screen.tap(screen.view(R.id.pastTab));
        screen.settle();
        screen.waitForTexts("Leo Park");
        screen.waitForGone("Priya Nair");
        // A query searches all work orders and hides the stage tabs.
        ((SearchView) screen.view(R.id.search)).setQuery("Pri", false);
        screen.settle();
        screen.waitForTexts("Priya Nair");
        screen.waitForGone("Leo Park");
        assertEquals(View.GONE, screen.view(R.id.tabLayout).getVisibility());
        ((SearchView) screen.view(R.id.search)).setQuery("", false);
        screen.settle();
        app.waitUntil("the stage tabs back", () -> screen.view(R.id.tabLayout).getVisibility() == View.VISIBLE);
        screen.tap(screen.view(R.id.currentTab));
        screen.settle();

        screen.tap("Sam Rivera");
        ClientDetailActivity detail = app.waitFor(ClientDetailActivity.class);
        screen.settle();
        screen.waitForTexts("Hours used: 4.5 of 20.0");
        screen.waitForTexts("Airport pickup");
        assertNotNull(ReflectionHelpers.getField(screen.view(R.id.mailButton), "drawable"));

        // E-mail goes to a mail app, video to the video call, chat to the chat screen.
        Intent mail = screen.tapForIntent(screen.view(R.id.mailButton));
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent video = screen.tapForIntent(screen.view(R.id.videoButton));
        assertEquals(VideoChatActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("CH601", video.getStringExtra("channelID"));
        Intent chat = screen.tapForIntent(screen.view(R.id.chatButton));
        assertEquals(601, chat.getIntExtra("workOrderID", 0));

        // Call: the host's Gartavex number places the call once the phone permission is granted.
        screen.tap(screen.view(R.id.phoneButton));
        screen.answerPermission(detail, 1000, android.Manifest.permission.CALL_PHONE, true);
        assertEquals("Call Sam?", screen.alertTitle());
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        app.waitUntil("pending call", () -> AppHarness.server().document("rpn/create-pending-call/601") != null);
        screen.settle();

        // Notes: the edited note is saved on back and shown on the detail.
        screen.tap(screen.view(R.id.notesRow));
        NotesActivity notes = app.waitFor(NotesActivity.class);
        ((EditText) notes.findViewById(R.id.editText)).setText("Prefers afternoons.");
        screen.back();
        app.waitFor(ClientDetailActivity.class);
        screen.settle();
        assertEquals("Prefers afternoons.", stored("work-orders/601").getJSONObject("data").getString("note"));
        screen.waitForTexts("Notes: Prefers afternoons.");

        // Forms: the form's fields, its earlier answers sent back, a new answer posted.
        screen.tap(screen.view(R.id.formsRow));
        app.waitFor(FormListActivity.class);
        screen.settle();
        int subscriptions = liveSubscriptions();
        screen.tap("Arrival checklist");
        FormActivity form = app.waitFor(FormActivity.class);
        screen.settle();
        screen.waitForTexts("Travel", "Flight number", "Bags", "2");
        EditText flight = null;
        android.view.ViewGroup box = form.findViewById(R.id.box);
        for (int i = 0; i < box.getChildCount(); i++) {
            if (ProfileHostDriver.texts(box.getChildAt(i)).contains("Flight number")) {
                flight = box.getChildAt(i).findViewById(R.id.textField);
            }
        }
        flight.setText("UA 123");
        // The field sends its answer a moment after the typing stops.
        app.waitUntil("answer sent", () -> stored("work-orders/601/forms/3/fields/31/answer") != null);
        assertEquals("UA 123", stored("work-orders/601/forms/3/fields/31/answer").getJSONArray("data").getJSONObject(0).getString("value"));
        assertEquals(2, stored("work-orders/601/forms/3").getJSONObject("data").getJSONArray("answers").getJSONObject(0).getInt("value"));
        // Turned, then closed, the form holds none of the push subscriptions it opened.
        app.recreate(form);
        screen.settle();
        app.waitFor(FormActivity.class).finish();
        app.waitFor(FormListActivity.class);
        screen.settle();
        assertEquals(subscriptions, liveSubscriptions());
    }

    /** How many push subscriptions the app holds, over all channels. */
    private static int liveSubscriptions() {
        java.util.Map<String, Object> sets = ReflectionHelpers.getField(com.gartavex.gartavex.utils.PusherCore.shared, "subscriptions");
        int live = 0;
        for (Object set : sets.values()) {
            live += ((List<?>) ReflectionHelpers.getField(set, "subscriptionList")).size();
        }
        return live;
    }

    /** From a client's detail the host opens the client's own app, then switches back. */
    @Test
    public void viewAsClient() throws Exception {
        HostMainActivity home = signInHost();
        openTab(home, R.id.navigation_clients);
        screen.tap("Sam Rivera");
        app.waitFor(ClientDetailActivity.class);
        screen.settle();
        screen.tap(screen.view(R.id.clientViewRow));
        HostClientMainActivity client = app.waitFor(HostClientMainActivity.class);
        screen.settle();
        assertEquals(View.VISIBLE, client.findViewById(R.id.switchBar).getVisibility());
        screen.waitForTexts("Sam Rivera", "Boston to Denver");
        assertTrue(ProfileStore.shared.inClientHostedMode());
        // The switch-back button leaves the client's app and its hosted state.
        screen.tap(screen.view(R.id.workOrderSwitcher));
        app.waitFor(ClientDetailActivity.class);
        assertTrue(!ProfileStore.shared.inClientHostedMode());
    }

    /** The host's chat list, then one client's chat: the client's message shows, the reply is sent. */
    @Test
    public void hostChats() throws Exception {
        ConversationsService.reset();
        String conversation = ConversationsService.createConversation("chat", "CH601", "Sam Rivera");
        ConversationsService.addParticipant(conversation, "102");
        ConversationsService.addParticipant(conversation, "201");
        ConversationsService.sendMessage(conversation, "201", "Hi Jordan, when is the pickup?");

        HostMainActivity home = signInHost();
        openTab(home, R.id.navigation_chat);
        screen.settle();
        screen.waitForTexts("Sam Rivera");
        screen.tap("Sam Rivera");
        ChatActivity chat = app.waitFor(ChatActivity.class);
        screen.settle();
        screen.waitForTexts("Hi Jordan, when is the pickup?");
        EditText message = chat.findViewById(R.id.messageText);
        message.setText("Tomorrow at 3pm.");
        message.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        app.waitUntil("reply sent", () -> ConversationsService.getMessages(conversation).size() == 2);
        List<Message> messages = ConversationsService.getMessages(conversation);
        assertEquals("Tomorrow at 3pm.", messages.get(messages.size() - 1).getBody());
        assertEquals("102", messages.get(messages.size() - 1).getAuthor());
        screen.waitForTexts("Tomorrow at 3pm.");
    }

    private void openSubtab(HostMainActivity home, int index) {
        openTab(home, R.id.navigation_timesheet_bookings);
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        screen.tap(tabs.getTabAt(index).view);
        screen.settle();
    }

    /** The open timesheet is clocked out; a stale or note-less one goes to the editor, which wants a note. */
    @Test
    public void clockOutTimesheet() throws Exception {
        HostMainActivity home = signInHost();
        openSubtab(home, 0);
        screen.waitForTexts("Admin", "Paperwork");
        assertEquals(View.VISIBLE, screen.view(R.id.checkOutButton).getVisibility());
        assertEquals(View.GONE, screen.view(R.id.addButton).getVisibility());
        screen.tap(screen.view(R.id.checkOutButton));
        app.waitUntil("clocked out", () -> stored("users/102/timesheets/2").optJSONObject("data").has("end_date"));
        assertEquals("41", stored("users/102/timesheets/2").getJSONObject("data").getString("booking_id"));

    }

    /** An open timesheet without a note is clocked out through the editor, which wants a note. */
    @Test
    public void clockOutNeedsNote() throws Exception {
        JSONObject seed = new JSONObject(ProfileHostDriver.seed("src/test/resources/seeds/host.json"));
        seed.getJSONObject("documents").getJSONObject("users/102/timesheets").getJSONArray("data").getJSONObject(1).remove("note");
        app.loadSeed(seed.toString());
        HostMainActivity home = signInHost();
        openSubtab(home, 0);
        screen.tap(screen.view(R.id.checkOutButton));
        EditTimesheetActivity editor = app.waitFor(EditTimesheetActivity.class);
        assertTrue(editor.getIntent().getBooleanExtra("isEnding", false));
        // Saving without a note is refused: the screen stays and nothing is sent.
        screen.tap(screen.view(R.id.save_button));
        assertTrue(app.currentActivity() == editor && !editor.isFinishing());
        assertTrue(!stored("users/102/timesheets/2").getJSONObject("data").has("end_date"));
        ((EditText) editor.findViewById(R.id.editText)).setText("Pickup done");
        screen.tap(screen.view(R.id.save_button));
        app.waitFor(HostMainActivity.class);
        assertEquals("Pickup done", stored("users/102/timesheets/2").getJSONObject("data").getString("note"));
        assertTrue(stored("users/102/timesheets/2").getJSONObject("data").has("end_date"));
    }

    /** With no open timesheet one is added; a listed one is edited, then deleted. */
    @Test
    public void addEditDeleteTimesheets() throws Exception {
        JSONObject seed = new JSONObject(ProfileHostDriver.seed("src/test/resources/seeds/host.json"));
        seed.getJSONObject("documents").getJSONObject("users/102/timesheets").getJSONArray("data").getJSONObject(1)
                .put("end_date", java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
        app.loadSeed(seed.toString());
        HostMainActivity home = signInHost();
        openSubtab(home, 0);
        screen.tap(screen.view(R.id.addButton));
        EditTimesheetActivity add = app.waitFor(EditTimesheetActivity.class);
        ((EditText) add.findViewById(R.id.typeField)).setText("Travel");
        ((EditText) add.findViewById(R.id.editText)).setText("Drive to airport");
        screen.userPace();
        screen.tap(screen.view(R.id.save_button));
        app.waitFor(HostMainActivity.class);
        screen.settle();
        JSONArray sheets = stored("users/102/timesheets").getJSONArray("data");
        assertEquals("Travel", sheets.getJSONObject(2).getString("type"));
        screen.waitForTexts("Drive to airport");

        screen.tap("Paperwork");
        screen.tap("Edit Timesheet");
        EditTimesheetActivity edit = app.waitFor(EditTimesheetActivity.class);
        assertEquals("Paperwork", ((EditText) edit.findViewById(R.id.editText)).getText().toString());
        ((EditText) edit.findViewById(R.id.editText)).setText("Lease paperwork");
        screen.userPace();
        screen.tap(screen.view(R.id.save_button));
        app.waitFor(HostMainActivity.class);
        screen.settle();
        assertEquals("Lease paperwork", stored("users/102/timesheets/1").getJSONObject("data").getString("note"));
        screen.waitForTexts("Lease paperwork");

        screen.tap("Lease paperwork");
        screen.tap("Delete Timesheet");
        screen.userPace();
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        screen.settle();
        assertNull(stored("users/102/timesheets/1"));
        screen.waitForGone("Lease paperwork");
    }

    /** The week's bookings, a day's bookings against the hour ruler, and clocking time for one. */
    @Test
    public void hostBookings() throws Exception {
        HostMainActivity home = signInHost();
        openSubtab(home, 1);
        screen.waitForTexts("Welcome walk", "Sam Rivera / Denver / Examplecorp");
        // A tap on the ruler's first day with bookings (today's) opens that day.
        View ruler = screen.view(R.id.dateRulerView);
        float density = ruler.getResources().getDisplayMetrics().density;
        app.tap(ruler, 20 * density, 15 * density);
        HostBookingDayActivity day = app.waitFor(HostBookingDayActivity.class);
        screen.settle();
        assertEquals(new GregorianDate().count, day.getIntent().getIntExtra("date", 0));
        // Drawn, the ruler's hour labels fit its label column: "11:00 AM" whole, not "1:00 AM".
        app.screenshot("host-booking-day");
        Paint labels = ReflectionHelpers.getField(day.findViewById(R.id.hourRulerView), "paint");
        int column = ReflectionHelpers.getStaticField(HourRulerView.class, "LABELWIDTH");
        assertTrue(labels.measureText("11:00 AM") <= (column - 8) * density);
        screen.waitForTexts("Welcome walk");
        screen.tap("Welcome walk");
        screen.tap("Clock In");
        EditTimesheetActivity clock = app.waitFor(EditTimesheetActivity.class);
        screen.waitForTexts("Sam Rivera", "Welcome walk");
        ((EditText) clock.findViewById(R.id.editText)).setText("Walked the neighbourhood");
        screen.tap(screen.view(R.id.save_button));
        app.waitFor(HostBookingDayActivity.class);
        JSONArray sheets = stored("users/102/timesheets").getJSONArray("data");
        JSONObject added = sheets.getJSONObject(sheets.length() - 1);
        assertEquals("42", added.getString("booking_id"));
        assertEquals("Booking", added.getString("type"));
    }

    /** A booking whose work order has no client: as on the day's screen, it has no client to view and no timesheet to open. */
    @Test
    public void bookingWithoutClient() throws Exception {
        JSONObject seed = new JSONObject(ProfileHostDriver.seed("src/test/resources/seeds/host.json"));
        seed.getJSONObject("documents").getJSONObject("work-orders/601/bookings").getJSONArray("data")
                .getJSONObject(1).getJSONObject("work_order").remove("client");
        app.loadSeed(seed.toString());
        HostMainActivity home = signInHost();
        openSubtab(home, 1);
        screen.waitForTexts("Welcome walk");
        screen.tap("Welcome walk");
        screen.tap("View Client");
        screen.settle();
        assertTrue(app.currentActivity() instanceof HostMainActivity);
        screen.tap("Welcome walk");
        screen.tap("Clock In");
        screen.settle();
        assertTrue(app.currentActivity() instanceof HostMainActivity);
    }

    /** A new booking for a client: client, service (by category), day and time, notify, success. */
    @Test
    public void bookForClient() throws Exception {
        HostMainActivity home = signInHost();
        openSubtab(home, 1);
        screen.tap(screen.view(R.id.addButton));
        app.waitFor(SelectClientActivity.class);
        screen.settle();
        screen.tap("Sam Rivera");
        app.waitFor(BookingServicePickerActivity.class);
        screen.settle();
        screen.waitForTexts("Arrival", "Housing", "Airport pickup: Book Now", "City tour: Book Now");
        screen.tap("Housing");
        screen.waitForTexts("Apartment viewing: Book Now");
        screen.waitForGone("City tour: Book Now");
        screen.tap("Apartment viewing");
        BookingDatePickerActivity picker = app.waitFor(BookingDatePickerActivity.class);
        screen.settle();
        // No time picked yet: the book button stays off.
        assertTrue(!screen.view(R.id.book_button).isEnabled());
        screen.tap("2:00 PM");
        assertTrue(screen.view(R.id.book_button).isEnabled());
        screen.tap(screen.view(R.id.book_button));
        screen.tap("Notify");
        BookingSuccessActivity success = app.waitFor(BookingSuccessActivity.class);
        screen.settle();
        screen.waitForTexts("Sam Rivera / Denver");
        JSONArray bookings = stored("work-orders/601/bookings").getJSONArray("data");
        JSONObject added = bookings.getJSONObject(bookings.length() - 1);
        assertEquals("Apartment viewing", added.getString("title"));
        assertEquals("21", added.getString("service_id"));
        assertEquals("1", added.getString("notify_attendees"));
        screen.tap(screen.view(R.id.done));
        assertTrue(app.waitFor(HostMainActivity.class) == home);

        // The client's bookings list the new one, as the server holds it.
        openTab(home, R.id.navigation_clients);
        screen.tap("Sam Rivera");
        app.waitFor(ClientDetailActivity.class);
        screen.settle();
        screen.tap(screen.view(R.id.seeAll));
        app.waitFor(SelectBookingActivity.class);
        screen.waitForTexts("Apartment viewing", "Welcome walk");
    }

    /** The client's latest booking gets another service; from all bookings one is cancelled. */
    @Test
    public void editAndCancelBooking() throws Exception {
        HostMainActivity home = signInHost();
        openTab(home, R.id.navigation_clients);
        screen.tap("Sam Rivera");
        app.waitFor(ClientDetailActivity.class);
        screen.settle();
        screen.tap("Airport pickup");
        app.waitFor(BookingDatePickerActivity.class);
        screen.settle();
        screen.tap(screen.view(R.id.serviceRow));
        app.waitFor(BookingServicePickerActivity.class);
        screen.settle();
        screen.tap("City tour");
        app.waitFor(BookingDatePickerActivity.class);
        screen.waitForTexts("Service: City tour");
        screen.tap(screen.view(R.id.book_button));
        screen.tap("Don't Notify");
        app.waitFor(BookingSuccessActivity.class);
        JSONObject booking = stored("work-orders/601/bookings/41").getJSONObject("data");
        assertEquals("12", booking.getString("service_id"));
        assertEquals("City tour", booking.getJSONObject("service").getString("name"));
        assertEquals("0", booking.getString("notify_attendees"));
        screen.tap(screen.view(R.id.done));
        app.waitFor(ClientDetailActivity.class);

        screen.tap(screen.view(R.id.seeAll));
        app.waitFor(SelectBookingActivity.class);
        screen.settle();
        screen.tap("Welcome walk");
        // A booking that has begun can no longer be cancelled.
        assertTrue(!screen.allTexts().contains("Cancel Booking"));
        screen.tap("Cancel");
        // The edited booking now carries the new service's title.
        screen.tap("City tour");
        screen.tap("Cancel Booking");
        screen.userPace();
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        screen.settle();
        assertNull(stored("work-orders/601/bookings/41"));
        screen.waitForGone("City tour");
    }

    /** Dial pad call, recent calls (missed and all) with call back, voicemail played through MediaPlayerService. */
    @Test
    public void phone() throws Exception {
        HostMainActivity home = signInHost();
        openTab(home, R.id.navigation_phone);
        screen.settle();
        // Recent calls open on "Missed": the unanswered call only; "All" adds the answered one.
        screen.waitForTexts("+1 (312) 555-0111");
        screen.waitForGone("+1 (617) 555-0199");
        View segments = screen.view(R.id.fieldSegment);
        app.tap(segments, segments.getWidth() * 3 / 4f, segments.getHeight() / 2f);
        screen.settle();
        screen.waitForTexts("+1 (312) 555-0111", "+1 (617) 555-0199");
        // Calling back goes through the host's Gartavex number once the phone permission is granted.
        screen.tap("+1 (617) 555-0199");
        screen.tap("Call Number");
        screen.answerPermission(home, 1000, android.Manifest.permission.CALL_PHONE, true);
        app.waitUntil("pending call", () -> AppHarness.server().document("rpn/create-pending-call") != null);
        assertEquals("+16175550199", stored("rpn/create-pending-call").getJSONArray("data").getJSONObject(0).getString("recipient"));

        // Dial pad (it starts with the country code): the typed number is called the same way.
        screen.tap(screen.view(R.id.phoneTab));
        screen.settle();
        for (int id : new int[] {R.id.button3, R.id.button0, R.id.button3, R.id.button5, R.id.button5, R.id.button5,
                R.id.button0, R.id.button1, R.id.button2, R.id.button3}) {
            screen.tap(screen.view(id));
        }
        screen.tap(screen.view(R.id.buttonCall));
        app.waitUntil("second pending call", () -> stored("rpn/create-pending-call").optJSONArray("data").length() == 2);
        assertEquals("+13035550123", stored("rpn/create-pending-call").getJSONArray("data").getJSONObject(1).getString("recipient"));

        // Voicemail: play starts and binds MediaPlayerService, which plays the recording; the transcription shows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JobSteps.host() + "/files/vm1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 100));
        // As on Android, unbinding (when the screen closes) does not call onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        ServiceController<MediaPlayerService> player = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(home, MediaPlayerService.class), player.get().onBind(null));
        screen.tap(screen.view(R.id.voicemailTab));
        screen.settle();
        screen.tap(screen.view(R.id.play_button));
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (start != null && !MediaPlayerService.class.getName().equals(start.getComponent().getClassName()));
        assertEquals(JobSteps.host() + "/files/vm1.mp3", start.getStringExtra("media"));
        player.withIntent(start).startCommand(0, 1);
        // The service shows PLAYING at once; the recording plays once the player is prepared.
        app.waitUntil("playing", () -> ((android.media.MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(player.get(), "mediaPlayer")).isPlaying());
        screen.waitForTexts("Hi Jordan, call me back about the lease.");
        // Play again pauses.
        screen.tap(screen.view(R.id.play_button));
        assertEquals(MediaPlayerService.State.PAUSED, player.get().getStateLiveData().getValue());
    }
}
