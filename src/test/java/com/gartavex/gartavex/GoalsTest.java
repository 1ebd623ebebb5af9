/*
 * Drives the goals screens end to end through AppHarness. setUp loads the goals seed, launches
 * with a stored account and waits for the home page's goals component, so every test starts on the
 * client home screen with data loaded. openGoals moves from there to the list. The tests then
 * check the order of goals, task changes that round-trip to the server documents read back with
 * data, and the goal deep link routed through GartavexUriActivity. The waiting helpers poll for
 * on-screen text, so assertions run only after the screens have drawn.
 */
package com.gartavex.gartavex;

import static com.gartavex.gartavex.testing.TestSupport.data;
import static com.gartavex.gartavex.testing.TestSupport.tap;
import static com.gartavex.gartavex.testing.TestSupport.texts;
import static com.gartavex.gartavex.testing.TestSupport.untilShown;
import static com.gartavex.gartavex.testing.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.GartavexUriActivity;
import com.gartavex.gartavex.activity.GoalDetailActivity;
import com.gartavex.gartavex.activity.GoalsActivity;
import com.gartavex.gartavex.activity.TimelineProfileActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.TestSupport;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Goals: the goals list from the home page, a goal's tasks, deep link gartavex://goal. */
@RunWith(ProvidersTestRunner.class)
public class GoalsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own harness and its
     * own activities.
     */
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() {
        // Called before the seed is loaded and the app launched, so it is in effect for every
        // request the tests make, including the task changes in workAGoal.
        TestSupport.allowPatch();
        // The documents that data later reads back start from this overlaid seed.
        app.loadSeed(TestSupport.overlay("src/test/resources/seeds/goals.json"));
        app.launchWithStoredAccount();
        app.waitFor(ClientMainActivity.class);
        // Waiting for both texts proves the goals component has loaded its data, not merely that
        // the activity exists; openGoals taps a button on this screen.
        untilShown(app, "Your goals", "Settle in Denver");
    }

    private void openGoals() {
        app.click(view(app, R.id.goalsButton));
        app.waitFor(GoalsActivity.class);
        // Both the open goal and the done goal must be drawn before returning, because seeGoals
        // compares their positions.
        untilShown(app, "Settle in Denver", "Paperwork");
    }

    /** The home page's goals component opens the list; the open goal comes before the done one. */
    @Test
    public void seeGoals() {
        openGoals();
        List<String> texts = texts(app);
        // indexOf gives -1 for a missing text, and the message prints the whole list so a failure
        // shows the actual order; openGoals has already made sure both texts are present.
        assertTrue(texts.toString(), texts.indexOf("Settle in Denver") < texts.indexOf("Paperwork"));
        assertTrue(texts.contains("Your first week"));
    }

    /** A goal's sections and items; marking a task complete and back reaches the server; the date task opens the timeline. */
    @Test
    public void workAGoal() throws Exception {
        openGoals();
        tap(app, "Settle in Denver");
        app.waitFor(GoalDetailActivity.class);
        untilShown(app, "Arrival", "Welcome to Denver!", "Open a bank account", "Mark Complete", "Set your arrival date");

        // At a user's pace: the goal read again after each change is past the app's 500 ms cache of the last read.
        app.idle(600);
        tap(app, "Mark Complete");
        untilShown(app, "Mark Incomplete");
        // The done task's button text is not drawn in the button's own fill colour.
        View incomplete = TestSupport.viewsShowing(app, "Mark Incomplete").get(0);
        // The two colours are read by reflection from the button; if they were equal, the label
        // would vanish against its fill.
        assertNotEquals((int) ReflectionHelpers.callInstanceMethod(incomplete, "drawColor"), (int) ReflectionHelpers.callInstanceMethod(incomplete, "onColor"));
        // Task 31's server document must reflect the tap, proving the change left the app rather
        // than only redrawing the button.
        assertTrue(data("work-orders/501/work-order-tasks/31").getBoolean("is_complete"));

        // The toggle back also waits past the cache window, so the next read sees the completed
        // state rather than the earlier cached read.
        app.idle(600);
        tap(app, "Mark Incomplete");
        untilShown(app, "Mark Complete");
        assertFalse(data("work-orders/501/work-order-tasks/31").getBoolean("is_complete"));

        // Update Field belongs to the date task and opens the timeline profile screen.
        tap(app, "Update Field");
        TimelineProfileActivity timeline = app.waitFor(TimelineProfileActivity.class);
        SettingRowView row = timeline.findViewById(R.id.destinationDateRow);
        // showSelectionRing on the destination date row shows that the timeline opened pointing at
        // the field the task asks for.
        assertTrue(ReflectionHelpers.<Boolean>getField(row, "showSelectionRing"));
    }

    /** Deep link gartavex://goal: a goal of the work order opens at its task; another id opens nothing. */
    @Test
    public void goalLink() {
        // Id 99 is not a goal of the seeded work order, so this link must open nothing.
        openLink("gartavex://goal?id=99");
        // A fixed wait rather than waitFor, because the point is that no screen appears; 1500 ms
        // gives a wrongly started screen time to show up.
        app.idle(1500);
        assertFalse(app.currentActivity() instanceof GoalDetailActivity);

        openLink("gartavex://goal?id=7&task=32");
        GoalDetailActivity detail = app.waitFor(GoalDetailActivity.class);
        untilShown(app, "Settle in Denver", "Set your arrival date");
        // The task parameter arrives as the taskID extra; 0 is the default when it is missing, so
        // 32 proves it was passed on.
        assertEquals(32, detail.getIntent().getIntExtra("taskID", 0));
    }

    /** What the system does for a VIEW of a gartavex: link: the intent filter picks GartavexUriActivity. */
    private void openLink(String link) {
        // setClass names the activity the intent filter would pick, so the intent reaches it
        // directly from the current screen.
        Activity current = app.currentActivity();
        current.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(current, GartavexUriActivity.class));
        // The short idle lets the started activity come up before the caller checks the screen.
        app.idle(100);
    }
}
