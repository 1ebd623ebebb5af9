/*
 * Helpers for the job tests that build on AppHarness and Robolectric. They seed the server and
 * open PATCH on this JVM, find and tap views by the text they show across the screen and every
 * open dialog, and drive activity lifecycle steps the harness does not run itself. Text lookups
 * all go through views, which flattens the view trees depth-first, and text, which reads a label
 * off any view; shows, showing, find, tap and press are built on that pair. seed must run before
 * the app launches. signOut resets static state (the Twilio service, the server hook, the video
 * request time), so a test that calls it in its @After leaves none behind for the next.
 */
package com.gartavex.gartavex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.utils.LoginLogoutUtil;
import com.gartavex.gartavex.utils.VideoNetworkUtil;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;
import com.gartavex.gartavex.view.navigation.NavigationMenuItem;
import com.twilio.conversations.ConversationsService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps the jobs of issues 21 and 22 share beside AppHarness: seeds with the server's real port,
 * the stored documents, PATCH on this JVM, bottom-bar tabs by id, texts and taps in every dialog
 * and on the app's drawn buttons and rows, taps that leave another app's intent to be read, and
 * results handed back to the screen that asked for them.
 */
public class JobSteps {

    /**
     * Loads a seed from src/test/resources/seeds, its "localhost:8443" links naming the server's
     * port, less the documents at the paths given.
     */
    public static void seed(AppHarness app, String name, String... without) {
        try {
            // A missing seed file throws IOException, which is rethrown unchecked below.
            String text = new String(Files.readAllBytes(Paths.get("src/test/resources/seeds/" + name)), StandardCharsets.UTF_8);
            JSONObject seed = new JSONObject(text.replace("localhost:8443", "localhost:" + AppHarness.server().getPort()));
            for (String path : without) {
                // A path absent from "documents" is simply not removed, so a wrong path is not
                // reported. A seed without "documents" throws JSONException.
                seed.getJSONObject("documents").remove(path);
            }
            app.loadSeed(seed.toString());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        // Runs after every seed; the PATCH check inside makes repeat calls change nothing.
        allowPatch();
    }

    /** "https://localhost:{port}" of the stand-in server. */
    public static String host() {
        return "https://localhost:" + AppHarness.server().getPort();
    }

    /** The stored document at the path, as this sandbox's JSONObject (or null). */
    public static JSONObject stored(String path) {
        // The document is rebuilt from its text, so callers always get an org.json object of the
        // test's own classes, whatever type the server holds.
        Object doc = AppHarness.server().document(path);
        try {
            return doc == null ? null : new JSONObject(doc.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends a test: the screens it opened close, the user signs out as the app does
     * (LoginLogoutUtil.logoutTasks: chat, ticket and community clients, stores), a hook the
     * test set on the server ends and the Twilio service forgets all.
     */
    public static void signOut(AppHarness app) {
        // The harness keeps its ActivityControllers in a private field read by reflection.
        // Activities already finishing are left alone, so none is finished twice.
        for (ActivityController<?> c : ReflectionHelpers.<List<ActivityController<?>>>getField(app, "controllers")) {
            if (!c.get().isFinishing()) {
                c.get().finish();
            }
        }
        // Lets the finish calls run before the logout tasks clear the app's clients and stores.
        app.idle(100);
        LoginLogoutUtil.logoutTasks();
        // A null hook clears any hook a test installed, so the next test's server answers without
        // it.
        AppHarness.server().setHook(null);
        ConversationsService.reset();
        // A new app process has made no video-call request yet.
        ReflectionHelpers.setField(VideoNetworkUtil.shared, "requestTime", 0L);
    }

    /** Android's HttpURLConnection sends PATCH; the JVM's refuses a method not in its list. */
    static void allowPatch() {
        try {
            // HttpURLConnection's private static "methods" array is read through Unsafe's static
            // field base and offset instead of Field.get. Because the array object itself is
            // changed, every later setRequestMethod in this JVM sees the edit.
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            String[] methods = (String[]) unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field));
            // Only one entry is overwritten, and only while PATCH is missing, so the array keeps
            // its length and later calls are no-ops.
            if (!java.util.Arrays.asList(methods).contains("PATCH")) {
                methods[methods.length - 1] = "PATCH"; // in place of TRACE
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps an item of the bottom bar where it is drawn, once the item is there. */
    public static void tapTab(AppHarness app, Activity activity, int itemId) {
        BottomNavigationBar bar = activity.findViewById(R.id.nav_view);
        // The menu may be filled after the activity appears, so the tap waits for the item. Once
        // it is present, the loop below always stops on a valid index.
        app.waitUntil("tab", () -> bar.getMenu().findItem(itemId) != null);
        int count = bar.getMenu().size();
        int index = 0;
        while (bar.getMenu().getItem(index).getItemId() != itemId) {
            index++;
        }
        // Items are assumed to share the bar's width equally, with at most five across. For
        // example, a 1000 px bar with four items and the item at index 2 gives x = 1000 × 2.5 / 4
        // = 625.
        app.tap(bar, bar.getWidth() * (index + 0.5f) / Math.min(count, 5), bar.getHeight() / 2f);
        // Gives the tab switch 300 ms to run before the caller looks at the new tab.
        app.idle(300);
    }

    /** The count the bottom bar shows on an item. */
    public static int badge(Activity activity, int itemId) {
        BottomNavigationBar bar = activity.findViewById(R.id.nav_view);
        // The item must be in the menu; the result is cast to the app's NavigationMenuItem to read
        // its badge.
        return ((NavigationMenuItem) bar.getMenu().findItem(itemId)).getBadgeCount();
    }

    /**
     * The visible views of the current screen and of every dialog shown over it (AppHarness sees
     * the latest dialog only).
     */
    static List<View> views(AppHarness app) {
        // The roots are the activity's decor view, then the decor view of each dialog still
        // showing, in the order ShadowDialog lists them.
        List<View> roots = new ArrayList<>();
        roots.add(app.currentActivity().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        List<View> all = new ArrayList<>();
        // roots works as a stack: a view's children are inserted at the front in their own order.
        // The result is therefore depth-first pre-order, with the screen before the dialogs.
        while (!roots.isEmpty()) {
            View view = roots.remove(0);
            // Only a view's own visibility flag is checked, but a non-visible view is never
            // expanded, so its whole subtree is left out.
            if (view.getVisibility() == View.VISIBLE) {
                all.add(view);
                for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                    roots.add(i, ((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return all;
    }

    /** What a view shows: TextView's text, or the app's drawn labels, buttons and rows. */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        // Each named no-arg public method is tried by reflection; a view lacking one throws
        // NoSuchMethodException, which is ignored. Non-empty results are joined by single spaces,
        // so a label "Hours used" and a value "20.0" give "Hours used 20.0".
        for (String name : new String[] {"getText", "getLabelText", "getLabelValue"}) {
            try {
                Object value = view.getClass().getMethod(name).invoke(view);
                if (value instanceof CharSequence && ((CharSequence) value).length() > 0) {
                    sb.append(sb.length() > 0 ? " " : "").append(value);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // An empty string when no method gives any text.
        return sb.toString();
    }

    /** True when some view on screen or in its dialogs shows text containing the part. */
    public static boolean shows(AppHarness app, String part) {
        for (View view : views(app)) {
            // Matches a substring, while showing and tap need the whole text to be equal.
            if (text(view).contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the (clickable parent of the) view showing the text, in a dialog as well, once it shows. */
    public static void tap(AppHarness app, String text) {
        // The view is looked up again after the wait, because the lambda's match is not kept. find
        // fails with the harness's description if the tree changed in between.
        app.waitUntil("\"" + text + "\" to tap", () -> showing(app, text) != null);
        app.click(find(app, text));
    }

    /**
     * Returns the first view whose whole text equals the given text, climbed to a clickable
     * ancestor, or throws AssertionError naming the current screen.
     */
    static View find(AppHarness app, String text) {
        View view = showing(app, text);
        if (view == null) {
            throw new AssertionError("nothing showing \"" + text + "\" on " + app.describe());
        }
        return view;
    }

    private static View showing(AppHarness app, String text) {
        for (View view : views(app)) {
            if (text.equals(text(view))) {
                // Climbs to the nearest clickable ancestor. If there is none, it stops at the
                // root, whose parent is not a View, and returns that root.
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                return view;
            }
        }
        return null;
    }

    /** Runs the app until some text on screen contains the part. */
    public static void waitForText(AppHarness app, String part) {
        app.waitUntil("\"" + part + "\"", () -> shows(app, part));
    }

    /**
     * Taps what shows the text without running the app on, so an intent for another app (dialer,
     * mail) is still there for shadowOf(application).getNextStartedActivity().
     */
    public static void press(AppHarness app, String text) {
        app.waitUntil("\"" + text + "\" to press", () -> showing(app, text) != null);
        // Only the main looper's pending tasks run, not the harness's longer waits. The intent the
        // tap starts therefore stays queued on the application shadow.
        AppHarness.press(find(app, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What Android does when the top screen closes: the screen below comes back (restarted and
     * resumed); AppHarness leaves it stopped. With a result, that screen gets it first (for its
     * oldest request not yet answered).
     */
    public static void back(AppHarness app, Activity parent, Activity child, boolean withResult) {
        if (!child.isFinishing()) {
            child.finish();
        }
        // The parent must not be restarted until the child is destroyed, as on a device.
        app.waitUntil("the screen to close", child::isDestroyed);
        ActivityController<?> controller = null;
        // The parent must be an activity the harness started. Otherwise no controller matches, it
        // stays null and the restart below throws NullPointerException.
        for (ActivityController<?> c : ReflectionHelpers.<List<ActivityController<?>>>getField(app, "controllers")) {
            if (c.get() == parent) {
                controller = c;
            }
        }
        // onRestart and onStart run here, and the result is delivered between start and resume,
        // the order Android uses.
        controller.restart().start();
        if (withResult) {
            // Takes the parent's oldest pending request for a result off its queue; the parent
            // must have one. The child's result code and data are whatever it set before
            // finishing.
            ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
            shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        controller.resume();
        app.settle();
    }

    /** The screen started for a result has finished: back to its caller with the result. */
    public static void returnResult(AppHarness app, Activity parent, Activity child) {
        // Always delivers the child's result; use back with false when nothing is returned.
        back(app, parent, child, true);
    }
}
