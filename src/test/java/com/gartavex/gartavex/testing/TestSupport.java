/*
 * Extends AppHarness for the goals and onboarding tests with static helpers. overlay builds a seed
 * from the harness's default seed plus a file; allowPatch changes the JVM-wide list of HTTP
 * methods, so it must run before the app sends a PATCH. The view helpers all go through views,
 * which gathers the current activity's window via AppHarness.collect and reads each view's text
 * through text. This is a narrower text reader than Screen's, covering TextViews, LabelView and
 * the text buttons only.
 */
package com.gartavex.gartavex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.gartavex.gartavex.view.buttons.AbstractTextButton;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.time.CalendarView;
import com.gartavex.standin.StandInServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the goals and onboarding tests need beyond AppHarness: seeds laid over the
 * default seed, PATCH on the JVM's HttpURLConnection (Android's has it), results of activities
 * started for a result, and the texts of the app's drawn buttons.
 */
public final class TestSupport {
    /**
     * Only static helpers; never instantiated.
     */
    private TestSupport() {
    }

    /** The default seed with the seed file laid over it: objects merge, other values replace. */
    public static String overlay(String seedPath) {
        try {
            JSONObject base = AppHarness.defaultSeed();
            merge(base, new JSONObject(StandInServer.readSeedFile(seedPath)));
            return base.toString();
        } catch (Exception e) {
            throw new IllegalStateException("seed " + seedPath, e);
        }
    }

    /**
     * Recursive merge into base, which is changed in place. With base {"a":{"x":1,"y":2}} and over
     * {"a":{"y":3}}, base becomes {"a":{"x":1,"y":3}}. Arrays are not merged: an array in over
     * replaces the whole value.
     */
    private static void merge(JSONObject base, JSONObject over) throws Exception {
        for (Iterator<String> it = over.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = over.get(key);
            Object old = base.opt(key);
            if (value instanceof JSONObject && old instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) value);
            } else {
                base.put(key, value);
            }
        }
    }

    /**
     * Android's HttpURLConnection (OkHttp) sends PATCH; the JVM's refuses any method outside its
     * fixed list. Adds PATCH to that list, as the host's part.
     */
    @SuppressWarnings("deprecation")
    public static void allowPatch() {
        try {
            // The field is static final, so it is read and written through Unsafe's static field
            // base and offset rather than Field.set.
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            Object base = unsafe.staticFieldBase(methods);
            long offset = unsafe.staticFieldOffset(methods);
            String[] old = (String[]) unsafe.getObject(base, offset);
            // Only appends when PATCH is absent, so repeated calls leave a single entry. The array
            // is replaced by a one-longer copy, not grown in place.
            if (!Arrays.asList(old).contains("PATCH")) {
                String[] now = Arrays.copyOf(old, old.length + 1);
                now[old.length] = "PATCH";
                unsafe.putObject(base, offset, now);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the finished child's result to the activity that started it for a result, as Android does. */
    public static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        // Unlike Screen.returnResult, no idling follows, so the caller must run the app before it
        // checks the effect.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * The texts on the current screen in view order: TextViews and the app's own drawn views
     * (LabelView, the text buttons), visible ones only.
     */
    public static List<String> texts(AppHarness app) {
        List<String> texts = new ArrayList<>();
        for (View v : views(app)) {
            CharSequence text = text(v);
            // Views without text or with empty text are skipped.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        return texts;
    }

    /** Taps the view showing the text (or the clickable view holding it). */
    public static void tap(AppHarness app, String text) {
        // Only the first matching view is used. Its nearest clickable ancestor is clicked, or the
        // root if none is clickable.
        for (View v : viewsShowing(app, text)) {
            View target = v;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            app.click(target);
            return;
        }
        throw new AssertionError("nothing to tap showing \"" + text + "\" on " + texts(app));
    }

    /** Taps tomorrow's cell in a month calendar, paging on to the next month first when it starts tomorrow. */
    public static void tapTomorrow(AppHarness app, CalendarView calendar) {
        // Tomorrow is built from today's count plus one. calcDayRect returns null when that day is
        // not in the month on display, and then the next-month control, found through the private
        // getNextRect, is tapped first.
        GregorianDate tomorrow = new GregorianDate(new GregorianDate().count + 1);
        if (calendar.calcDayRect(tomorrow) == null) {
            Rect next = ReflectionHelpers.callInstanceMethod(calendar, "getNextRect");
            app.tap(calendar, next.exactCenterX(), next.exactCenterY());
        }
        Rect cell = calendar.calcDayRect(tomorrow);
        app.tap(calendar, cell.exactCenterX(), cell.exactCenterY());
    }

    /** The visible views showing the text. */
    public static List<View> viewsShowing(AppHarness app, String text) {
        List<View> found = new ArrayList<>();
        for (View v : views(app)) {
            // Matches only a view whose whole text equals the string, unlike Screen, which matches
            // one text among several.
            if (text.equals(String.valueOf(text(v)))) {
                found.add(v);
            }
        }
        return found;
    }

    /** The first visible view of the type on the current screen. */
    public static View viewOfClass(AppHarness app, Class<? extends View> type) {
        for (View v : views(app)) {
            if (type.isInstance(v)) {
                return v;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + texts(app));
    }

    private static CharSequence text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText();
        }
        if (v instanceof LabelView) {
            return ((LabelView) v).getText();
        }
        if (v instanceof AbstractTextButton) {
            return ((AbstractTextButton) v).getText();
        }
        return null;
    }

    /**
     * Gives an empty list when the harness has no current activity, so the lookups then fail with
     * their own messages.
     */
    private static List<View> views(AppHarness app) {
        List<View> all = new ArrayList<>();
        Activity activity = app.currentActivity();
        if (activity != null) {
            AppHarness.collect(activity.getWindow().getDecorView(), all);
        }
        return all;
    }

    /** Runs the app until the current screen shows every text. */
    public static void untilShown(AppHarness app, String... texts) {
        // The array's text names the wait if it times out.
        app.waitUntil(Arrays.toString(texts), () -> texts(app).containsAll(Arrays.asList(texts)));
    }

    /** The view with the id on the current screen. */
    public static <T extends View> T view(AppHarness app, int id) {
        // findViewById is generic here, so the caller's expected type is inferred with no cast.
        T view = app.currentActivity().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " on " + app.describe());
        }
        return view;
    }

    /** The data object of a stored document (read through its text: the server is outside the sandbox). */
    public static JSONObject data(String path) throws Exception {
        Object doc = AppHarness.server().document(path);
        if (doc == null) {
            throw new AssertionError("nothing stored at " + path);
        }
        JSONObject json = new JSONObject(doc.toString());
        // Returns the data member when there is one, otherwise the whole document. A missing
        // document throws rather than returning null.
        JSONObject data = json.optJSONObject("data");
        return data != null ? data : json;
    }
}
