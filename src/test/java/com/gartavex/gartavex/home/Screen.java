package com.gartavex.gartavex.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.view.buttons.AbstractTextButton;
import com.gartavex.gartavex.view.text.LabelView;

import com.gartavex.standin.StandInServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the harness lacks for these screens: the app draws most of its text itself (LabelView,
 * text buttons), shows action sheets in dialogs, and its tab bars hit-test their own slots.
 */
public final class Screen {
    private Screen() {
    }

    /** The seed file as JSON, to change for a test. */
    public static JSONObject seedFile(String path) {
        try {
            return new JSONObject(StandInServer.readSeedFile(path));
        } catch (Exception e) {
            // Any read or parse failure becomes unchecked, with the path as the message, so a test
            // with a bad seed path fails at once.
            throw new IllegalStateException(path, e);
        }
    }

    /** Loads the default seed with the documents, files and public paths of the seed file laid over it. */
    public static void loadSeed(AppHarness app, String path) {
        loadSeed(app, seedFile(path));
    }

    /** Loads the default seed with the documents, files and public paths of the seed laid over it. */
    public static void loadSeed(AppHarness app, JSONObject over) {
        try {
            JSONObject seed = AppHarness.defaultSeed();
            for (String key : new String[] {"documents", "files"}) {
                // The default seed may lack the key, so a fresh object is made and stored by the
                // put below. An overlay entry with the same name replaces the default entry whole;
                // the two are not merged.
                JSONObject into = seed.optJSONObject(key) == null ? new JSONObject() : seed.getJSONObject(key);
                JSONObject from = over.optJSONObject(key);
                // An overlay without the key adds nothing; a null iterator ends the loop before it
                // starts.
                for (Iterator<String> it = from == null ? null : from.keys(); it != null && it.hasNext(); ) {
                    String name = it.next();
                    into.put(name, from.get(name));
                }
                seed.put(key, into);
            }
            JSONArray open = over.optJSONArray("public");
            for (int i = 0; open != null && i < open.length(); i++) {
                // Public paths are appended, never deduplicated. The default seed must already
                // hold a "public" array, or getJSONArray throws and the load fails with
                // IllegalStateException.
                seed.getJSONArray("public").put(open.get(i));
            }
            // Links in the seeds name port 8443; the server may have had to take another one.
            app.loadSeed(seed.toString().replace("localhost:" + StandInServer.DEFAULT_PORT,
                    "localhost:" + AppHarness.server().getPort()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible views of the activity and of its showing dialogs (action sheets). */
    public static List<View> views(Activity activity) {
        List<View> all = new ArrayList<>();
        AppHarness.collect(activity.getWindow().getDecorView(), all);
        if (activity instanceof FragmentActivity) {
            for (Dialog dialog : dialogs(((FragmentActivity) activity).getSupportFragmentManager())) {
                AppHarness.collect(dialog.getWindow().getDecorView(), all);
            }
        }
        // A showing dialog is taken unless it belongs to another activity; one with no owner
        // counts as this activity's.
        Dialog alert = ShadowDialog.getLatestDialog();
        if (alert != null && alert.isShowing() && !(alert.getOwnerActivity() != null && alert.getOwnerActivity() != activity)) {
            AppHarness.collect(alert.getWindow().getDecorView(), all);
        }
        return all;
    }

    private static List<Dialog> dialogs(FragmentManager manager) {
        List<Dialog> dialogs = new ArrayList<>();
        for (Fragment f : manager.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                dialogs.add(((DialogFragment) f).getDialog());
            }
            // Only added fragments are searched for nested dialogs, since getChildFragmentManager
            // throws on a fragment that is not attached.
            if (f.isAdded()) {
                dialogs.addAll(dialogs(f.getChildFragmentManager()));
            }
        }
        return dialogs;
    }

    /** The text a view shows, for TextView, LabelView and the text buttons; else null. */
    public static String text(View v) {
        CharSequence text = null;
        if (v instanceof TextView) {
            text = ((TextView) v).getText();
        } else if (v instanceof LabelView) {
            text = ((LabelView) v).getText();
        } else if (v instanceof AbstractTextButton) {
            // Read by reflection, so renaming the button's "text" field breaks this only at run
            // time.
            text = ReflectionHelpers.getField(v, "text");
        }
        // Empty text counts as no text, so find and texts never match or list an empty string.
        return text == null || text.length() == 0 ? null : text.toString();
    }

    /** Every text shown, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View v : views(activity)) {
            String text = text(v);
            if (text != null) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** The visible view showing the text, or null. */
    public static View find(Activity activity, String text) {
        for (View v : views(activity)) {
            // Exact match, and the first view in view order wins. A null text throws here.
            if (text.equals(text(v))) {
                return v;
            }
        }
        return null;
    }

    /** The first visible view with the id (views of hidden tabs are left out), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T byId(Activity activity, int id) {
        for (View v : views(activity)) {
            if (v.getId() == id) {
                return (T) v;
            }
        }
        return null;
    }

    /** Taps the view showing the text (or its nearest clickable parent), as a finger would. */
    public static void tap(AppHarness app, String text) {
        tap(app, clickable(app.currentActivity(), text));
    }

    /** Clicks what shows the text and leaves the app unrun: what it starts stays to be looked at. */
    public static void press(Activity activity, String text) {
        AppHarness.press(clickable(activity, text));
    }

    private static View clickable(Activity activity, String text) {
        View target = find(activity, text);
        if (target == null) {
            throw new AssertionError("nothing showing \"" + text + "\" on " + activity.getClass().getSimpleName()
                    + " " + texts(activity));
        }
        // Climbs to the nearest clickable ancestor. If none is clickable, the topmost view reached
        // is pressed anyway.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        return target;
    }

    /** Taps the view; an activity it starts with CLEAR_TOP reaches the running one, as on a device. */
    public static void tap(AppHarness app, View view) {
        AppHarness.press(view);
        deliverToRunning(app);
        app.idle(50);
    }

    /**
     * The system's part that the harness leaves out: an intent with FLAG_ACTIVITY_CLEAR_TOP for an
     * activity already running finishes the ones above it and goes to its onNewIntent.
     */
    @SuppressWarnings("unchecked")
    private static void deliverToRunning(AppHarness app) {
        ShadowApplication system = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent = system.peekNextStartedActivity();
        // Only a CLEAR_TOP start with an explicit component is handled; any other intent stays
        // queued for the test to inspect.
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 || intent.getComponent() == null) {
            return;
        }
        // Controllers are walked as oldest first, so the loops below treat a higher index as a
        // screen further on top.
        List<ActivityController<? extends Activity>> controllers = ReflectionHelpers.getField(app, "controllers");
        // From the top down, so the most recent live instance of the class receives the intent.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (!activity.isFinishing() && activity.getClass().getName().equals(intent.getComponent().getClassName())) {
                // Consumed here so the start is not also seen later as a new activity.
                system.getNextStartedActivity();
                // Every live screen above the target is finished before it gets onNewIntent, as
                // CLEAR_TOP would do.
                for (int j = controllers.size() - 1; j > i; j--) {
                    if (!controllers.get(j).get().isFinishing()) {
                        controllers.get(j).get().finish();
                    }
                }
                controllers.get(i).newIntent(intent);
                return;
            }
        }
    }

    /**
     * Closes every activity the test opened: the sandbox keeps the app's singletons, and a screen
     * left open would still get the app's notifications in the next test.
     */
    public static void closeAll(AppHarness app) {
        List<ActivityController<? extends Activity>> controllers = ReflectionHelpers.getField(app, "controllers");
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isFinishing()) {
                c.get().finish();
            }
        }
        app.idle(100);
    }

    /**
     * A finger on the view through its window: the activity sees the touch first, then the view
     * (a disabled view takes no click). The app is left unrun.
     */
    public static void touch(AppHarness app, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates. For example, a view at (100, 200) that is 80 by
        // 40 gives (140, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        Activity activity = app.currentActivity();
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Same spot, 50 ms after the down, so it reads as a short tap and not a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs the app until it starts an activity that matches (one this process has no class
     * for, such as a viewer or a chooser, which the harness drops); returns its intent.
     */
    public static Intent awaitStarted(AppHarness app, java.util.function.Predicate<Intent> match) {
        ShadowApplication system = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            Intent intent = system.peekNextStartedActivity();
            if (intent != null && match.test(intent)) {
                return system.getNextStartedActivity();
            }
            // A queued intent that does not match is left in place and only the app is run; peek
            // keeps returning it.
            if (intent != null) {
                app.idle(1);
            } else {
                // Nothing started yet: advance the main looper by 50 ms of fake time, then sleep
                // for real.
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                try {
                    Thread.sleep(10); // the app's network threads answer in real time
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        throw new AssertionError("no matching activity started; on " + app.describe());
    }

    /** The text of the app's last toast (its own toast layout, or a plain one). */
    public static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // The message is looked up by R.id.message in a custom toast view. A toast without that
        // view falls back to the shadow's plain text.
        View message = toast.getView() == null ? null : toast.getView().findViewById(com.gartavex.gartavex.R.id.message);
        return message != null ? text(message) : ShadowToast.getTextOfLatestToast();
    }

    /** Scrolls the scroll view so the view's top is at its top, as a finger would. */
    public static void scrollTo(View scrollView, View view) {
        int[] at = new int[2];
        int[] top = new int[2];
        view.getLocationInWindow(at);
        scrollView.getLocationInWindow(top);
        // Scrolls by the gap between the two tops. For example, a view top at 900 under a scroll
        // top at 100 scrolls by 800.
        scrollView.scrollBy(0, at[1] - top[1]);
    }

    /**
     * Taps a tab bar that hit-tests its own slots (BottomNavigationBar, TabNavigationBar) at the
     * slot whose item has the id: a press and a release there.
     */
    public static void tapSlot(AppHarness app, View bar, String finder, int id) {
        // Probes every 4 px from x = 1, so a slot narrower than 4 px can be missed. The finder is
        // called by name with the x and must return the item there, or null.
        for (int x = 1; x < bar.getWidth(); x += 4) {
            Object item = ReflectionHelpers.callInstanceMethod(bar, finder,
                    ReflectionHelpers.ClassParameter.from(int.class, x));
            if (item != null && id == idOf(item)) {
                long now = SystemClock.uptimeMillis();
                // Dispatched on the bar itself, so x and y are in the bar's own coordinates: the
                // probed x at half the height.
                bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
                bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
                app.idle(300);
                return;
            }
        }
        throw new AssertionError("no slot for id " + id + " on " + bar.getClass().getSimpleName());
    }

    /** Taps the bottom bar's "More" slot, then the item with the id in the menu it pops up. */
    public static void tapMore(AppHarness app, View bar, int id) {
        tapSlot(app, bar, "findMenuAtXPos", -2); // BottomNavigationBar's More item
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly rather than through a touch. An id missing from
        // the menu passes null to it.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        popup.dismiss();
        app.idle(300);
    }

    /** The fragment shown in the container: added, not hidden, with its view on screen. */
    public static Fragment shownFragment(FragmentActivity activity, int containerId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A fragment's id is its container's id when it was added to one. isVisible also
            // requires it to be added, not hidden, with its view attached.
            if (f.getId() == containerId && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    private static int idOf(Object item) {
        if (item instanceof android.view.MenuItem) {
            return ((android.view.MenuItem) item).getItemId();
        }
        // Any item that is not a MenuItem must carry an int field named "id".
        return ReflectionHelpers.getField(item, "id");
    }

    /** Waits (driving the app) until the screen shows the text; fails with what it shows. */
    public static void waitForText(AppHarness app, String text) {
        waitForText(app, text, false);
    }

    /** As waitForText, for a text shown as part of a longer one. */
    public static void waitForPart(AppHarness app, String text) {
        waitForText(app, text, true);
    }

    private static void waitForText(AppHarness app, String text, boolean part) {
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (String shown : texts(app.currentActivity())) {
                if (part ? shown.contains(text) : shown.equals(text)) {
                    return;
                }
            }
            // Checks every 100 ms of app time, until AppHarness.TIMEOUT_MS of wall-clock time has
            // passed.
            app.idle(100);
        }
        Activity activity = app.currentActivity();
        throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName() + " " + texts(activity));
    }
}
