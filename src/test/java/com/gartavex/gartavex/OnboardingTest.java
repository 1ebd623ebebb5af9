/*
 * Drives the scripted onboarding from start to finish under Robolectric. Most tests load a JSON
 * seed into the AppHarness server, sign in with the stored account and move through the pages by
 * their visible text. They then read back the documents the app wrote to the server. Pickers open
 * from the onboarding screen, are driven inside their own activity, and hand their result back
 * through pick. A test may install a server hook that throws or counts requests, and that hook is
 * cleared after every test. The last test checks the script's rules directly on OnboardingEngine,
 * with no screen at all.
 */
package com.gartavex.gartavex;

import static com.gartavex.gartavex.testing.TestSupport.data;
import static com.gartavex.gartavex.testing.TestSupport.returnResult;
import static com.gartavex.gartavex.testing.TestSupport.tap;
import static com.gartavex.gartavex.testing.TestSupport.texts;
import static com.gartavex.gartavex.testing.TestSupport.untilShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.ViewModels.OnboardingViewModel;
import com.gartavex.gartavex.activity.CitizenshipActivity;
import com.gartavex.gartavex.activity.CitySearchActivity;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.DependentsActivity;
import com.gartavex.gartavex.activity.FormSelectorActivity;
import com.gartavex.gartavex.activity.OnboardingActivity;
import com.gartavex.gartavex.activity.OnboardingModalActivity;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.onboarding.Onboarding;
import com.gartavex.gartavex.data.onboarding.OnboardingPage;
import com.gartavex.gartavex.data.onboarding.OnboardingResponse;
import com.gartavex.gartavex.data.onboarding.components.OnboardingTextComponent;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.models.onboarding.OnboardingEngine;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.TestSupport;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.time.DayPickerView;
import com.gartavex.gartavex.view.onboarding.WordCloudView;
import com.gartavex.gartavex.view.widgets.CounterButton;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Onboarding: the scripted onboarding to the main screen, booking the host inside it. */
@RunWith(ProvidersTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingTest {
    /**
     * The base seed always goes through TestSupport.overlay first. Some tests then edit the
     * resulting JSON before loading it, for example by reordering or replacing pages or adding
     * free times.
     */
    private static final String SEED = "src/test/resources/seeds/onboarding.json";
    /**
     * JUnit builds a new instance for each test, so this field is fresh every time. The server
     * reached through AppHarness.server() is static, however, and is shared across tests.
     */
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() {
        TestSupport.allowPatch();
    }

    @After
    public void noHook() {
        // The server is static, so without this a hook that throws for the answers path, or one
        // that counts completions, would keep acting in the tests that follow.
        AppHarness.server().setHook(null);
    }

    /**
     * Every screen test here goes through this helper. It returns only once the onboarding
     * activity is current, so the caller can look up its view model or views straight away.
     */
    private OnboardingActivity start(String seed) {
        app.loadSeed(seed);
        app.launchWithStoredAccount();
        return app.waitFor(OnboardingActivity.class);
    }

    /** Opens a picker from the onboarding screen, lets it act, and hands its result back. */
    private <T extends Activity> void pick(Activity from, String field, Class<T> picker, Consumer<T> act) {
        // The field is tapped by its visible label, and that tap must open the given picker class.
        // waitFor returns the new picker activity, which is the one act receives.
        tap(app, field);
        T child = app.waitFor(picker);
        act.accept(child);
        // Lets work that act posted run before the picker's result is taken.
        app.idle(100);
        // The result goes back to the onboarding screen explicitly. The test then waits until that
        // screen is current again, so later taps and lookups hit its views and not the picker's.
        returnResult(child, from);
        app.waitFor(from.getClass());
    }

    /** Every kind of page and picker, the modal page chosen by a condition, answers saved, then the main screen. */
    @Test
    public void completeOnboarding() throws Exception {
        OnboardingActivity onboarding = start(TestSupport.overlay(SEED));
        // The welcome text is already filled in from the profile and the work order.
        // conditionsAndSteps checks the same placeholder replacement through evaluateAndReplace.
        untilShown(app, "Welcome Alex", "Denver", "Hi Alex, welcome to Denver!", "Let's start");

        tap(app, "Let's start");
        untilShown(app, "Citizenship", "United States", "Moving from", "Boston");
        // The search narrows the list so that the Canada row is on screen to tap. The user
        // document must later hold its code, CA.
        pick(onboarding, "Citizenship", CitizenshipActivity.class, c -> {
            ((SearchView) c.findViewById(R.id.search)).setQuery("Canada", false);
            app.idle(100);
            tap(app, "Canada");
        });
        pick(onboarding, "Moving from", CitySearchActivity.class, c -> {
            ((SearchView) c.findViewById(R.id.search)).setQuery("chi", false);
            // Waits until the matching city row appears before tapping its full label. That label
            // is the value later saved as client_from_location.
            untilShown(app, "Chicago, IL, USA");
            tap(app, "Chicago, IL, USA");
        });
        untilShown(app, "Canada", "Chicago, IL, USA");

        tap(app, "That's me");
        untilShown(app, "Who is moving with you?", "Adults", "Dependents", "Marital status", "Pet", "Meet my host", "Continue");
        // Continue starts disabled while required fields are empty. Tapping it must leave the same
        // page in place.
        assertFalse("Continue waits for the required fields", buttonEnabled("Continue"));
        tap(app, "Continue");
        assertTrue("a disabled Continue does nothing", texts(app).contains("Who is moving with you?"));

        CounterButton adults = (CounterButton) viewWithClass(CounterButton.class);
        // The tap lands half the view's height in from its right edge, the counter's increment
        // end. Afterwards the count must read 2, and the journey's total_adults must match.
        app.tap(adults, adults.getWidth() - adults.getHeight() / 2f, adults.getHeight() / 2f);
        assertEquals(2, adults.getValue());
        pick(onboarding, "Dependents", DependentsActivity.class, d -> {
            untilShown(app, "Sam Morgan");
            // The dependents screen is only checked for the seeded dependent and then finished
            // without a choice. pick still hands its result back.
            d.finish();
        });
        pick(onboarding, "Marital status", FormSelectorActivity.class, f ->
                app.click(((ViewGroup) f.findViewById(R.id.box)).getChildAt(1)));
        EditText pet = (EditText) viewWithClass(EditText.class);
        // The pet field arrives prefilled from the seed. It is changed so that the answers
        // document must hold the new value, not the seeded one.
        assertEquals("Rex", pet.getText().toString());
        pet.setText("Milo");
        DayPickerView day = (DayPickerView) viewWithClass(DayPickerView.class);
        GregorianDate today = new GregorianDate();
        // calcDayRect gives today's cell in the view's coordinates, so tapping its centre picks
        // today. The journey's destination_date must then equal today's ISO date.
        Rect cell = day.calcDayRect(today);
        app.tap(day, cell.exactCenterX(), cell.exactCenterY());
        // With the adults, dependents, status, pet and day all set, Continue must now be enabled.
        assertTrue(buttonEnabled("Continue"));

        tap(app, "Continue");
        // Citizenship is now CA, so the family page's destination evaluates to residency. That
        // page opens as a separate modal activity rather than in place.
        OnboardingModalActivity modal = app.waitFor(OnboardingModalActivity.class);
        untilShown(app, "Residency", "I am a permanent US resident", "Done");
        // On the modal, R.id.button is the residency switch. Checking it is what later sets
        // us_permanent_resident to true on the user.
        Switch resident = modal.findViewById(R.id.button);
        app.click(resident);
        assertTrue(resident.isChecked());
        tap(app, "Done");
        app.waitFor(OnboardingActivity.class);
        // The modal's result is handed back by hand, after the onboarding screen is current again,
        // before the flow moves on to the word cloud.
        returnResult(modal, onboarding);

        untilShown(app, "Pick what matters to you", "Next");
        WordCloudView cloud = onboarding.findViewById(R.id.wordCloud);
        // The theme words load after the page is shown. The test waits for a known word before
        // tapping, because tapping an empty cloud would select nothing.
        app.waitUntil("themes", () -> cloud.getWords().contains("good_schools"));
        app.tap(cloud, cloud.getWidth() / 2f, cloud.getHeight() / 2f); // the middle word: nightlife
        tap(app, "Next");
        // wants_meeting was never set, so the themes page's destination goes straight to the done
        // page and skips meet.
        untilShown(app, "You're all set, Alex.", "Finish");
        JSONArray themes = data("work-orders/501/profile").getJSONArray("selected_themes");
        // The saved list must hold outdoors first and the tapped word second. It is read before
        // Finish is tapped.
        assertEquals("[\"outdoors\",\"nightlife\"]", themes.toString());

        tap(app, "Finish");
        app.waitFor(ClientMainActivity.class);
        // After the main screen appears, each value chosen on the pages is checked against the
        // documents the server received.
        JSONObject user = data("users/101");
        assertEquals("CA", user.getString("citizenship"));
        assertTrue(user.getBoolean("us_permanent_resident"));
        assertEquals("married", user.getString("marital_status"));
        JSONObject journey = data("work-orders/501/client-journey");
        assertEquals("Chicago, IL, USA", journey.getString("client_from_location"));
        assertEquals(2, journey.getInt("total_adults"));
        assertEquals(DateTimeUtils.formatISODate(today), journey.getString("destination_date"));
        // The notes keep the seed's existing text at the start and gain a line for wants_meeting,
        // reading false because the variable stayed unset.
        assertTrue(journey.getString("notes"), journey.getString("notes").startsWith("Seen at intake.")
                && journey.getString("notes").contains("Wants a meeting: false"));
        assertEquals("Milo", data("work-orders/501/onboarding-answers").getJSONArray("data")
                .getJSONObject(0).getJSONObject("data").getString("pet_name"));
        // The complete document exists only if the app posted the end of the sequence.
        assertTrue(AppHarness.server().document("work-orders/501/onboard-sequence/complete") != null);
    }

    /** The server refuses the answers: the onboarding still ends on the main screen, the answer goes into the journey notes. */
    @Test
    public void refusedAnswersGoIntoTheJourneyNotes() throws Exception {
        JSONObject seed = new JSONObject(TestSupport.overlay(SEED));
        // The first page is replaced by a single text-field page. Its only response leads straight
        // to done after a delay of 0.1, so the answers request follows at once.
        seed.getJSONObject("documents").getJSONObject("work-orders/501/onboard-sequence").getJSONObject("data")
                .getJSONArray("pages").put(0, new JSONObject("{\"id\": \"pet\", \"components\": [{\"type\": \"textfield\","
                        + " \"variable\": \"pet_name\", \"label\": \"Pet\"}], \"response\": [{\"prompt\": \"Next\", \"delay\": 0.1, \"destination\": \"done\"}]}"));
        // The hook throws only for the answers path, so that request fails. For every other path
        // it returns null.
        AppHarness.server().setHook((method, path, body) -> {
            if (path.equals("work-orders/501/onboarding-answers")) {
                throw new IllegalStateException("The answers service is down");
            }
            return null;
        });
        start(seed.toString());
        untilShown(app, "Pet", "Next");
        ((EditText) viewWithClass(EditText.class)).setText("Milo");
        tap(app, "Next");
        untilShown(app, "Finish");
        tap(app, "Finish");
        app.waitFor(ClientMainActivity.class);
        String notes = data("work-orders/501/client-journey").getString("notes");
        // The refused answer must still reach the server, written into the client-journey notes.
        assertTrue(notes, notes.contains("Pet name: Milo"));
    }

    /** Recreated while its view model holds a modal page and the end of the onboarding, the screen presents and ends once each. */
    @Test
    public void recreatedScreenActsOnce() throws Exception {
        OnboardingActivity onboarding = start(TestSupport.overlay(SEED));
        untilShown(app, "Let's start");
        // A one-element array, so that the lambda can change the count; a lambda can capture only
        // effectively final locals.
        int[] completions = new int[1];
        AppHarness.server().setHook((method, path, body) -> {
            if (path.equals("work-orders/501/onboard-sequence/complete")) {
                completions[0]++;
            }
            return null;
        });
        // The ViewModelProvider returns the activity's own view model. Setting its LiveData here
        // drives the live screen directly.
        OnboardingViewModel model = new ViewModelProvider(onboarding).get(OnboardingViewModel.class);
        // Sets both the modal page and the end flag at once. A recreated screen then finds both
        // already set in the surviving view model.
        model.getFrontModalPage().setValue(model.getPages().getValue().get(0));
        model.getEndOnboarding().setValue(true);
        // getNextStartedActivity removes each start it returns, so looping until it gives null
        // empties the queue of starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the live screen's modal page, already counted as its first
        }
        // The view model survives recreation with both values still set. A screen that acted on
        // them again would start a second modal and send a second completion.
        app.recreate(onboarding);
        int modals = 0;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Only starts of the modal activity are counted. Other starts, such as the main
            // screen, are skipped.
            modals += OnboardingModalActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, modals);
        app.waitFor(ClientMainActivity.class);
        // Lets pending requests reach the server before the completions are counted.
        app.settle();
        assertEquals("once live, once recreated", 2, completions[0]);
    }

    /** The booking page asks the host's calendar for free times of the picked day and books one. */
    @Test
    public void bookTheHost() throws Exception {
        JSONObject seed = new JSONObject(TestSupport.overlay(SEED));
        JSONArray pages = seed.getJSONObject("documents").getJSONObject("work-orders/501/onboard-sequence")
                .getJSONObject("data").getJSONArray("pages");
        JSONObject meet = pages.getJSONObject(5);
        pages.put(5, pages.getJSONObject(0));
        // Swaps the pages at indexes 0 and 5.
        pages.put(0, meet); // the script opens on the booking page
        String day = java.time.LocalDate.now().plusDays(1).toString(); // the host is free tomorrow
        // Adds two free slots, at 15:00 and 16:00 UTC on that day, to the host's calendar
        // document.
        seed.getJSONObject("documents").getJSONObject("users/102/calendar/free-times").getJSONArray("data")
                .put(day + "T15:00:00Z").put(day + "T16:00:00Z");
        OnboardingActivity onboarding = start(seed.toString());

        untilShown(app, "Book Service");
        // Book Service stays disabled until a day and a time are both picked.
        assertFalse(buttonEnabled("Book Service"));
        app.settle(); // the page is ready for a day to be picked once the features have come
        TestSupport.tapTomorrow(app, onboarding.findViewById(R.id.calendar));
        // Free times for the tapped day arrive later, so the test waits until a whole-hour label
        // is shown.
        app.waitUntil("free times", () -> findTime() != null);
        // A time button shows its whole time, AM/PM included.
        View time = TestSupport.viewsShowing(app, findTime()).get(0);
        TextPaint paint = ReflectionHelpers.getField(time, "paint");
        // The label's measured width must fit inside the button minus 16 dp. The 16 dp is
        // converted to pixels with the display density.
        assertTrue(paint.measureText(findTime()) <= time.getWidth() - 16 * time.getResources().getDisplayMetrics().density);
        tap(app, findTime());
        assertTrue(buttonEnabled("Book Service"));

        tap(app, "Book Service");
        untilShown(app, "You're all set, Alex.", "Finish");
        // The first booking carries the page's title and service id, and starts at the earlier
        // slot. The host's email address is the second attendee.
        JSONObject booking = data("work-orders/501/bookings").getJSONArray("data").getJSONObject(0);
        assertEquals("Meet your host", booking.getString("title"));
        assertEquals("11", booking.getString("service_id"));
        assertTrue(booking.getString("start_date"), booking.getString("start_date").startsWith(day + "T15:00:00"));
        assertEquals("jordan.lee@example.com", booking.getJSONArray("attendees").getJSONObject(1).getString("email"));

        tap(app, "Finish");
        app.waitFor(ClientMainActivity.class);
    }

    /** The rules the pages rest on: conditions on variables pick the next page; steps come from completed_step. */
    @Test
    public void conditionsAndSteps() throws Exception {
        JSONObject docs = new JSONObject(TestSupport.overlay(SEED)).getJSONObject("documents");
        // The engine is built from the same seed documents, with no activity involved: the script,
        // the user profile and the work order.
        Onboarding script = new Onboarding(docs.getJSONObject("work-orders/501/onboard-sequence"));
        OnboardingEngine engine = new OnboardingEngine(script, new UserProfile(docs.getJSONObject("users/101")),
                new WorkOrderDetail(docs.getJSONObject("work-orders/501")));

        OnboardingPage family = page(script, "family");
        OnboardingResponse go = family.getResponse().get(0);
        assertEquals("themes", engine.evaluateString(go.getDestination())); // profile citizenship US
        engine.setVariable("user.citizenship", "CA");
        assertEquals("residency", engine.evaluateString(go.getDestination()));

        OnboardingPage themes = page(script, "themes");
        assertEquals("done", engine.evaluateString(themes.getCannedType().getDestination())); // unset
        engine.setVariable("wants_meeting", "yes"); // not a boolean: rejected, still unset
        assertEquals("done", engine.evaluateString(themes.getCannedType().getDestination()));
        engine.setVariable("wants_meeting", true);
        assertEquals("meet", engine.evaluateString(themes.getCannedType().getDestination()));

        OnboardingTextComponent hello = (OnboardingTextComponent) page(script, "welcome").getComponents().get(0);
        assertEquals("Hi Alex, welcome to Denver!", engine.evaluateAndReplace(hello.getContents()).toString());
        // Index and step differ. The about page sits at index 1 but has step 0, while meet and
        // done follow as steps 1 and 2.
        assertEquals(0, page(script, "about").getStep());
        assertEquals(1, page(script, "about").getIndex());
        assertEquals(1, page(script, "meet").getStep());
        assertEquals(2, page(script, "done").getStep());
    }

    /**
     * Looks a page up by id, in script order. A missing id fails the test at once instead of
     * returning null.
     */
    private static OnboardingPage page(Onboarding script, String id) {
        for (OnboardingPage p : script.getPages()) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        throw new AssertionError("no page " + id);
    }

    /**
     * Returns the first shown text that starts with one or two digits and ":00", or null while no
     * slot is shown.
     */
    private String findTime() {
        for (String t : texts(app)) {
            if (t.matches("\\d{1,2}:00.*")) {
                return t;
            }
        }
        return null;
    }

    /**
     * Among the views showing this text, only a SubmitButton decides the answer, so a plain label
     * with the same text is passed over. Finding no button fails the test.
     */
    private boolean buttonEnabled(String text) {
        for (View v : TestSupport.viewsShowing(app, text)) {
            if (v instanceof SubmitButton) {
                return v.isEnabled();
            }
        }
        throw new AssertionError("no button " + text);
    }

    private View viewWithClass(Class<? extends View> type) {
        return TestSupport.viewOfClass(app, type);
    }
}
