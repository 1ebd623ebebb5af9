/*
 * Robolectric tests of the client's profile area, driven through ProfileHostDriver on top of
 * AppHarness. Each test signs in, opens the profile from the home screen and walks one screen. It
 * checks what is shown, and also the documents the server stored, read through storedJSON or
 * user() after a wait, because saves arrive later than the taps. screen.userPace is called before
 * steps that follow a recent load, so they fall outside the app's 500 ms profile cache. tearDown
 * signs out after each test.
 */
package com.gartavex.gartavex.jobs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.widget.SearchView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.AddressSearchActivity;
import com.gartavex.gartavex.activity.AvatarEditActivity;
import com.gartavex.gartavex.activity.BookingsActivity;
import com.gartavex.gartavex.activity.CitizenshipActivity;
import com.gartavex.gartavex.activity.CitySearchActivity;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.activity.DateUnknownPickerActivity;
import com.gartavex.gartavex.activity.DelegatesActivity;
import com.gartavex.gartavex.activity.DelegatesEditorActivity;
import com.gartavex.gartavex.activity.DependentEditorActivity;
import com.gartavex.gartavex.activity.DependentsActivity;
import com.gartavex.gartavex.activity.EditNumberActivity;
import com.gartavex.gartavex.activity.LegalActivity;
import com.gartavex.gartavex.activity.SupportActivity;
import com.gartavex.gartavex.activity.TimelineProfileActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.activity.WelcomeActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.time.CalendarView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The client's profile, avatar, timeline, dependents, delegates and utilities. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from this seed merged over
     * the defaults, unless it loads another before opening the profile.
     */
    private final AppHarness app = new AppHarness().loadSeed(ProfileHostDriver.seedOverDefault("src/test/resources/seeds/profile.json"));
    private final ProfileHostDriver screen = new ProfileHostDriver(app);

    /** Closes the test's screens and signs out as the app does, so the next test starts afresh. */
    @After
    public void tearDown() {
        JobSteps.signOut(app);
    }

    /** Signs the seeded client in and opens their profile from the home screen. */
    private ClientProfileActivity openProfile() {
        // The seeded client's stored account signs in without a login screen.
        app.launchWithStoredAccount();
        app.waitFor(ClientMainActivity.class);
        screen.settle();
        screen.tap(screen.view(R.id.profileButton));
        ClientProfileActivity profile = app.waitFor(ClientProfileActivity.class);
        screen.settle();
        return profile;
    }

    /** Signs the client in and opens the timeline profile from their profile. */
    private TimelineProfileActivity openTimeline() {
        // The timeline is reached only through the profile's clientProfileRow.
        openProfile();
        screen.tap(screen.view(R.id.clientProfileRow));
        TimelineProfileActivity timeline = app.waitFor(TimelineProfileActivity.class);
        screen.settle();
        return timeline;
    }

    /**
     * Opens a row, waits for the expected screen, goes back and waits for the profile again. The
     * opened activity is returned, so a caller can still read its intent after it has closed.
     */
    private <T extends Activity> T openRow(int row, Class<T> screenClass) {
        screen.tap(screen.view(row));
        T opened = app.waitFor(screenClass);
        screen.settle();
        screen.back();
        app.waitFor(ClientProfileActivity.class);
        return opened;
    }

    /** The profile hub shows the client and each row opens its screen. */
    @Test
    public void profileHub() throws Exception {
        ClientProfileActivity profile = openProfile();
        screen.waitForTexts("Alex Morgan", "Hours used: 20.0");
        // The work order opened at the start is the one the server keeps as selected.
        assertEquals(501, user().optInt("selected_work_order_id"));
        // The default seed's policy includes the delegates feature; compare
        // delegatesRowFollowsPolicy.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.delegatesRow).getVisibility());
        // A single work order: no destination switch.
        assertEquals(View.GONE, profile.findViewById(R.id.selectDestinationRow).getVisibility());

        // The default of 0 would fail the check, so the timeline must be given the work order id.
        assertEquals(501, openRow(R.id.clientProfileRow, TimelineProfileActivity.class).getIntent().getIntExtra("workOrderID", 0));
        openRow(R.id.delegatesRow, DelegatesActivity.class);
        openRow(R.id.bookingsRow, BookingsActivity.class);
        openRow(R.id.supportRow, SupportActivity.class);
        openRow(R.id.legalRow, LegalActivity.class);
        assertEquals("https://gartavex.com/contact-us", openRow(R.id.contactUsRow, WebViewActivity.class).getIntent().getStringExtra("url"));
        // tapForIntent returns the intent meant for another app instead of letting it open.
        Intent review = screen.tapForIntent(screen.view(R.id.reviewRow));
        assertEquals("market://details?id=com.gartavex.gartavex", review.getDataString());
        // The version copies to the clipboard.
        screen.tap(screen.view(R.id.version));
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("v3.10.4 (258)", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        screen.tap(screen.view(R.id.logoutRow));
        // Logging out needs the dialog's positive button before the welcome screen appears.
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        app.waitFor(WelcomeActivity.class);
    }

    /** Without the delegates feature (R024) in the policy the delegates row stays hidden. */
    @Test
    public void delegatesRowFollowsPolicy() throws Exception {
        // The seed is edited before loading, and it replaces the one the field loaded because
        // openProfile has not run yet.
        JSONObject seed = new JSONObject(ProfileHostDriver.seedOverDefault("src/test/resources/seeds/profile.json"));
        // Removes the third entry of the work order's policy features, so the test depends on the
        // entries' order in the seed.
        seed.getJSONObject("documents").getJSONObject("work-orders/501").getJSONObject("data").getJSONObject("policy")
                .getJSONArray("features").remove(2);
        app.loadSeed(seed.toString());
        ClientProfileActivity profile = openProfile();
        assertEquals(View.GONE, profile.findViewById(R.id.delegatesRow).getVisibility());
    }

    /** A photo picked in the gallery is cropped and uploaded as the avatar; then the photo is removed. */
    @Test
    public void changeAvatar() throws Exception {
        ClientProfileActivity profile = openProfile();
        // The device: photos may be read and a gallery app answers "get content".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        Intent choose = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // Registering a resolver for exactly this intent makes package manager queries for it
        // return the gallery.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(profile.getPackageManager()).addResolveInfoForIntent(choose, gallery);

        screen.tap(screen.view(R.id.avatarImageView));
        // The avatar tap opens a sheet listing all three options while a custom photo may exist.
        assertTrue(screen.allTexts().containsAll(asList("Update Photo", "Choose Photo", "Delete Photo")));
        Intent picking = screen.tapForIntent(screen.viewShowing(screen.roots(profile).get(0), "Choose Photo"));
        assertEquals(Intent.ACTION_GET_CONTENT, picking.getAction());
        // The gallery answers with a photo.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // A solid 800×600 image is encoded as PNG, so the content resolver serves real image bytes
        // for the cropper.
        photo.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://com.example.gallery/photos/1");
        // The gallery's URI is given a stream, so opening it in the app reads the PNG.
        shadowOf(profile.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the gallery's answer straight to the profile, as Android would after the pick.
        shadowOf(profile).receiveResult(picking, Activity.RESULT_OK, new Intent().setData(uri));
        AvatarEditActivity editor = app.waitFor(AvatarEditActivity.class);
        screen.settle();
        screen.tap(screen.view(R.id.upload_avatar));
        app.waitFor(ClientProfileActivity.class);
        // The server's avatar URL changes once the upload lands; until then the wait keeps the app
        // running.
        app.waitUntil("avatar uploaded", () -> user().optString("avatar").endsWith(".jpg"));
        // The URL names this server's port, a "files" path and a hex-and-dash name ending in
        // ".jpg".
        assertTrue(user().getString("avatar"), user().getString("avatar").matches("https://localhost:\\d+/files/[0-9a-f-]+\\.jpg"));

        // Removing (at a user's pace, past the app's 500 ms cache of the profile read after the upload):
        // confirmed in the alert, the avatar is deleted at the server.
        screen.userPace();
        screen.tap(screen.view(R.id.avatarImageView));
        screen.tap("Delete Photo");
        assertEquals("Are you sure you want to delete your photo?", screen.alertMessage());
        // Deletion is confirmed with the dialog's negative button.
        screen.alertButton(AlertDialog.BUTTON_NEGATIVE);
        screen.settle();
        // After deletion the server holds the default avatar path.
        assertTrue(user().getString("avatar").endsWith("/files/avatars/default.png"));
        // The default avatar left has nothing to delete.
        screen.tap(screen.view(R.id.avatarImageView));
        assertTrue(screen.allTexts().contains("Choose Photo"));
        assertFalse(screen.allTexts().contains("Delete Photo"));
    }

    /** The client as the server holds it. */
    private static JSONObject user() {
        // Returns null when the stored user has no "data" object.
        return ProfileHostDriver.storedJSON("users/101").optJSONObject("data");
    }

    /** Taps a day of a calendar view in the month it shows. */
    private void tapDay(CalendarView calendar, GregorianDate day) {
        // The rectangle is in the calendar view's own coordinates, so tapping its centre hits the
        // day. The day must be in the month on screen.
        Rect r = calendar.calcDayRect(day);
        app.tap(calendar, r.exactCenterX(), r.exactCenterY());
        screen.settle();
    }

    /**
     * The timeline and relocation profile: origin city and home address found by place search
     * on the data host, move dates picked or made unknown, phone number; all saved on leaving.
     */
    @Test
    public void timelineProfile() throws Exception {
        TimelineProfileActivity timeline = openTimeline();
        screen.waitForTexts("Denver", "Moving from: Boston", "Move type: Domestic");

        // Origin city: the search opens on the current city; another is typed and picked.
        screen.tap(screen.view(R.id.originCityRow));
        app.waitFor(CitySearchActivity.class);
        screen.settle();
        // The search opens with the current origin city's suggestion before any query.
        screen.waitForTexts("Boston, MA, USA");
        ((SearchView) screen.view(R.id.search)).setQuery("Port", false);
        screen.settle();
        // tap needs the whole text to be equal, so the full city string is given.
        screen.tap("Portland, OR, USA");
        app.waitFor(TimelineProfileActivity.class);
        screen.settle();
        screen.waitForTexts("Moving from: Portland, OR, USA");

        // Home address: none yet, so the address search opens; the picked place is located and sent.
        screen.tap(screen.view(R.id.permHousingAddressRow));
        app.waitFor(AddressSearchActivity.class);
        ((SearchView) screen.view(R.id.search)).setQuery("12 Elm", false);
        screen.settle();
        // At a user's pace: the timeline's reload after the pick is past the app's 500 ms cache of its first load.
        screen.userPace();
        screen.tap("12 Elm St, Denver, CO, USA");
        app.waitFor(TimelineProfileActivity.class);
        // The seeded work order has one address, so a length of 2 means the new one was saved; it
        // sits at index 1 below.
        app.waitUntil("address kept", () -> ProfileHostDriver.storedJSON("work-orders/501").optJSONObject("data").optJSONArray("addresses").length() == 2);
        screen.settle();
        screen.waitForTexts("Permanent address: 12 Elm St, Denver, CO, USA");
        JSONObject house = ProfileHostDriver.storedJSON("work-orders/501").getJSONObject("data").getJSONArray("addresses").getJSONObject(1);
        assertEquals("permanent-house", house.getString("type"));
        assertEquals("12 Elm St, Denver, CO, USA", house.getString("full_address"));
        // The second coordinate is compared within 1e-6.
        assertEquals(39.72, house.getJSONObject("location").getJSONArray("coordinates").getDouble(1), 1e-6);

        // Move dates: permanent housing picked on the calendar; the destination date made unknown.
        screen.tap(screen.view(R.id.permHousingDateRow));
        DateUnknownPickerActivity picker = app.waitFor(DateUnknownPickerActivity.class);
        // The last day of the current month, so it lies in the month the calendar shows. For
        // example, in a 30-day month it is day 30.
        LocalDate last = LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth());
        GregorianDate housingDay = new GregorianDate(last.getYear(), last.getMonthValue(), last.getDayOfMonth());
        tapDay(picker.findViewById(R.id.calendar), housingDay);
        screen.tap(screen.view(R.id.save_time));
        app.waitFor(TimelineProfileActivity.class);
        screen.tap(screen.view(R.id.destinationDateRow));
        app.waitFor(DateUnknownPickerActivity.class);
        screen.tap(screen.view(R.id.unknown_time));
        app.waitFor(TimelineProfileActivity.class);
        screen.settle();
        // An unknown date is shown with the app's own label string.
        screen.waitForTexts("Arrival date: " + timeline.getString(R.string.label_unknown_date));

        // Phone: the client has none, so the number is added.
        screen.tap(screen.view(R.id.phoneNumberRow));
        EditNumberActivity number = app.waitFor(EditNumberActivity.class);
        // Eleven digits typed without a plus are stored as "+16175550123".
        screen.type(number.findViewById(R.id.phoneNumber), "16175550123");
        screen.tap(screen.view(R.id.save_button));
        app.waitFor(TimelineProfileActivity.class);
        app.waitUntil("number added", () -> user().optJSONArray("phone_numbers").length() == 1);
        JSONObject phone = user().getJSONArray("phone_numbers").getJSONObject(0);
        assertEquals("+16175550123", phone.getString("phone_number"));
        assertEquals("Mobile", phone.getString("type"));

        // Leaving saves the preferred name to the client, then the journey.
        ((EditText) timeline.findViewById(R.id.preferredNameField)).setText("Lex");
        // Leaving the timeline is what sends the preferred name and the journey to the server.
        screen.back();
        app.waitFor(ClientProfileActivity.class);
        JSONObject journey = ProfileHostDriver.storedJSON("work-orders/501/client-journey");
        assertEquals("Lex", user().getString("preferred_name"));
        assertEquals("Lex", journey.getJSONObject("client").getString("preferred_name"));
        assertEquals("Portland, OR, USA", journey.getString("client_from_location"));
        // LocalDate.toString gives the ISO yyyy-MM-dd form the journey stores.
        assertEquals(last.toString(), journey.getString("permanent_housing_date"));
        // A date made unknown is stored as JSON null.
        assertTrue(journey.isNull("destination_date"));
        // The test never edits the start date or the adult count, so these checks show that
        // leaving sends back unchanged fields as they were.
        assertEquals(LocalDate.now().plusDays(30).toString(), journey.getString("start_date"));
        assertEquals(2, journey.getInt("total_adults"));
    }

    /** A number begun with a leading zero is shown as typed, and once retyped with its country code it is saved. */
    @Test
    public void phoneNumberBegunWithALeadingZeroCanBeRetyped() throws Exception {
        openTimeline();
        screen.tap(screen.view(R.id.phoneNumberRow));
        EditNumberActivity number = app.waitFor(EditNumberActivity.class);
        // The first entry begins with 0; the second replaces it in the same field.
        screen.type(number.findViewById(R.id.phoneNumber), "06175550123");
        screen.type(number.findViewById(R.id.phoneNumber), "16175550123");
        screen.tap(screen.view(R.id.save_button));
        app.waitFor(TimelineProfileActivity.class);
        app.waitUntil("number added", () -> user().optJSONArray("phone_numbers").length() == 1);
        // Only the retyped number is stored, with its plus and country code.
        assertEquals("+16175550123", user().getJSONArray("phone_numbers").getJSONObject(0).getString("phone_number"));
    }

    /** Answers the latest yes/no question of the dependent editor. */
    private void answerYesNo(boolean yes) {
        // The alert's list has yes at row 0 and no at row 1; the positive button confirms the
        // choice.
        app.click(screen.alert().getListView().getChildAt(yes ? 0 : 1));
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** The dependents list; one added (citizenship picked in CitizenshipActivity), reopened and edited, then deleted. */
    @Test
    public void dependents() throws Exception {
        openTimeline();
        screen.tap(screen.view(R.id.dependentsRow));
        app.waitFor(DependentsActivity.class);
        screen.settle();
        screen.waitForTexts("Dependents", "Riley Morgan", "Child");

        // Add: every field but the optional dual citizenship is needed before Save is enabled.
        screen.tap(screen.view(R.id.add_button));
        app.waitFor(DependentEditorActivity.class);
        screen.settle();
        // Compose fields are addressed by index: 0 is the first name, 1 the last name.
        screen.composeType(0, "Jamie");
        screen.composeType(1, "Morgan");
        screen.composeTap("Relationship");
        ((NumberPicker) screen.alert().findViewById(R.id.list)).setValue(1);
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        screen.composeTap("Date of Birth");
        // The date of birth is accepted as the picker opens; the stored dob below shows that
        // default.
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        screen.composeTap("Will Accompany");
        answerYesNo(true);
        screen.composeTap("Permanent US Resident");
        answerYesNo(false);
        // With citizenship still unset, Save stays disabled.
        assertTrue(!saveEnabled());
        screen.composeTap("Citizenship");
        app.waitFor(CitizenshipActivity.class);
        ((SearchView) screen.view(R.id.search)).setQuery("Canad", false);
        screen.settle();
        screen.tap("Canada");
        app.waitFor(DependentEditorActivity.class);
        screen.settle();
        app.waitUntil("Save enabled", this::saveEnabled);
        // userPace keeps the save outside the app's 500 ms cache window.
        screen.userPace();
        screen.composeTap("Save");
        app.waitFor(DependentsActivity.class);
        screen.settle();
        // The seed holds one dependent, so the new one is at index 1.
        JSONObject added = ProfileHostDriver.storedJSON("work-orders/501/dependents").getJSONArray("data").getJSONObject(1);
        assertEquals("Jamie", added.getString("first_name"));
        assertEquals("Spouse", added.getString("relationship"));
        assertEquals("CA", added.getString("citizenship"));
        // The default is 365 × 12 + 3 = 4383 days before today.
        assertEquals(LocalDate.now().minusDays(365 * 12 + 3).toString(), added.getString("dob"));
        assertTrue(added.getBoolean("will_accompany") && !added.getBoolean("permanent_usresident"));
        // Dual citizenship was never set, so it is stored as JSON null.
        assertTrue(added.isNull("dual_citizenship"));
        screen.waitForTexts("Jamie Morgan", "Spouse");

        // Edit: Jamie, reopened with the citizenship saved, gets another name and can be saved.
        screen.tap("Jamie Morgan");
        app.waitFor(DependentEditorActivity.class);
        screen.settle();
        // The editor reloads the saved citizenship before the name is changed.
        app.waitUntil("Canada", () -> app.texts().contains("Canada"));
        screen.composeType(0, "Rylan");
        app.waitUntil("Save enabled", this::saveEnabled);
        screen.userPace();
        screen.composeTap("Save");
        app.waitFor(DependentsActivity.class);
        screen.settle();
        // The document path uses the id the server gave the new dependent.
        String jamie = "work-orders/501/dependents/" + added.getInt("id");
        assertEquals("Rylan", ProfileHostDriver.storedJSON(jamie).getJSONObject("data").getString("first_name"));
        screen.waitForTexts("Rylan Morgan");

        // Delete, confirmed.
        screen.tap("Rylan Morgan");
        app.waitFor(DependentEditorActivity.class);
        screen.settle();
        screen.composeTap("Delete");
        assertEquals("Delete Dependent", screen.alertTitle());
        screen.userPace();
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);
        app.waitFor(DependentsActivity.class);
        screen.settle();
        // After the confirmed delete, the server no longer holds the dependent's document.
        assertNull(AppHarness.server().document(jamie));
        screen.waitForGone("Rylan Morgan");
    }

    private boolean saveEnabled() {
        // Reads the first semantics node whose texts contain "Save". It is enabled unless it
        // carries the Disabled property, and the method throws when no Save node exists.
        for (androidx.compose.ui.semantics.SemanticsNode node : screen.composeNodes(true)) {
            if (ProfileHostDriver.composeTexts(node).contains("Save")) {
                return !node.getConfig().contains(androidx.compose.ui.semantics.SemanticsProperties.INSTANCE.getDisabled());
            }
        }
        throw new AssertionError("no Save");
    }

    /**
     * The delegates list by status; one edited, one invited again, one deleted, one added (with a
     * mistyped e-mail that keeps Save off until mended).
     */
    @Test
    public void delegates() throws Exception {
        openProfile();
        screen.tap(screen.view(R.id.delegatesRow));
        DelegatesActivity list = app.waitFor(DelegatesActivity.class);
        screen.settle();
        // Delegates are grouped under status headings, with the time of each one's last activity.
        screen.waitForTexts("Active", "Pat Quinn", "Last logged in earlier today",
                "Invited", "Casey Morgan", "Invited yesterday");

        // Edit: the editor opens on the delegate; an edit swaps Resend for Save.
        screen.tap("Pat Quinn");
        DelegatesEditorActivity editor = app.waitFor(DelegatesEditorActivity.class);
        // An untouched existing delegate offers Resend and hides Save.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.reinvite_button).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.save_button).getVisibility());
        ((EditText) editor.findViewById(R.id.lastNameField)).setText("Quinn-Lee");
        // Any edit makes Save visible.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.save_button).getVisibility());
        screen.userPace();
        screen.tap(screen.view(R.id.save_button));
        app.waitFor(DelegatesActivity.class);
        screen.settle();
        // The edited delegate is stored as work-orders/501/delegates/2.
        assertEquals("Quinn-Lee", ProfileHostDriver.storedJSON("work-orders/501/delegates/2").getJSONObject("data").getString("last_name"));
        screen.waitForTexts("Pat Quinn-Lee");

        // Invite again from the long-press menu (offered while the invitation is pending).
        app.longPress(screen.viewShowing(list.getWindow().getDecorView(), "Casey Morgan"));
        screen.settle();
        screen.userPace();
        screen.tap("Resend Invitation");
        screen.settle();
        // The toast confirms the resend, and the row's time then shows today.
        assertEquals("Invitation sent again", ShadowToast.getTextOfLatestToast());
        screen.waitForTexts("Invited earlier today");

        // Delete from the editor.
        screen.tap("Casey Morgan");
        app.waitFor(DelegatesEditorActivity.class);
        screen.userPace();
        screen.tap(screen.view(R.id.delete_button));
        app.waitFor(DelegatesActivity.class);
        screen.settle();
        // The deleted delegate's document is gone from the server.
        assertNull(AppHarness.server().document("work-orders/501/delegates/1"));
        screen.waitForGone("Casey Morgan");

        // Add: a mistyped e-mail keeps Save off; mended, the delegate is sent.
        screen.tap(screen.view(R.id.add_button));
        DelegatesEditorActivity add = app.waitFor(DelegatesEditorActivity.class);
        ((EditText) add.findViewById(R.id.firstNameField)).setText("Morgan");
        ((EditText) add.findViewById(R.id.lastNameField)).setText("Diaz");
        ((EditText) add.findViewById(R.id.emailField)).setText("morgan.diaz@example");
        // An address without a top-level domain leaves Save disabled and shows the e-mail hint.
        assertTrue(!add.findViewById(R.id.save_button).isEnabled());
        assertEquals(View.VISIBLE, add.findViewById(R.id.emailSpot).getVisibility());
        ((EditText) add.findViewById(R.id.emailField)).setText("morgan.diaz@example.com");
        // Save is enabled once the address is complete.
        assertTrue(add.findViewById(R.id.save_button).isEnabled());
        screen.userPace();
        screen.tap(screen.view(R.id.save_button));
        app.waitFor(DelegatesActivity.class);
        screen.settle();
        // One seeded delegate is left after the delete, so the new one is at index 1.
        JSONObject added = ProfileHostDriver.storedJSON("work-orders/501/delegates").getJSONArray("data").getJSONObject(1);
        assertEquals("morgan.diaz@example.com", added.getString("email"));
        // Fields the form never asks for are absent from the stored delegate.
        assertTrue(!added.has("expires_at") && !added.has("phone_number"));
        assertEquals("invite_sent", added.getString("status"));
        screen.waitForTexts("Morgan Diaz", "Invited earlier today");
    }

    /** Utilities: a test push is sent and answered by the push as it arrives; cached files are cleared. */
    @Test
    public void utilities() throws Exception {
        openProfile();
        screen.tap(screen.view(R.id.supportRow));
        SupportActivity support = app.waitFor(SupportActivity.class);
        screen.tap(screen.view(R.id.testNotificationRow));
        // The push is simulated only after the server holds the request document.
        app.waitUntil("test push asked", () -> AppHarness.server().document("users/101/notifications/test") != null);
        screen.settle();
        screen.receiveTestPush();
        assertEquals("Notifications Work", screen.alertTitle());
        // The arrival time is shown in seconds with two decimals, for example "0.35".
        assertTrue(screen.alertMessage().matches("The test notification arrived in \\d+\\.\\d\\d seconds\\."));
        screen.alertButton(AlertDialog.BUTTON_POSITIVE);

        // Only the files directly in the cache directory go; its folders stay.
        File cached = new File(support.getCacheDir(), "thumb-1.jpg");
        // A file directly inside the cache directory, written so there is something to clear.
        java.nio.file.Files.write(cached.toPath(), new byte[] {1, 2, 3});
        File folder = new File(support.getCacheDir(), "media");
        // A folder in the cache directory, which clearing must leave in place.
        folder.mkdirs();
        screen.tap(screen.view(R.id.clearCacheRow));
        assertEquals("Cache Cleared", screen.alertTitle());
        assertTrue(!cached.exists() && folder.exists());
    }

    /** A test push that does not arrive within ten seconds is reported as not received. */
    @Test
    public void testPushNotReceived() throws Exception {
        openProfile();
        screen.tap(screen.view(R.id.supportRow));
        app.waitFor(SupportActivity.class);
        screen.tap(screen.view(R.id.testNotificationRow));
        // No push is simulated here. alertTitle throws AssertionError while no alert shows, which
        // counts as not yet, so the wait ends only when the failure alert appears.
        app.waitUntil("failure reported", () -> {
            try {
                return "Notification Not Received".equals(screen.alertTitle());
            } catch (AssertionError none) {
                return false;
            }
        });
    }
}
