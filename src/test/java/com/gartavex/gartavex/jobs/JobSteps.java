package com.gartavex.gartavex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps the jobs of issues 21 and 22 share beside AppHarness: the system's part the harness does not
 * play yet (network up, PATCH on this JVM), taps on the app's own drawn views (bottom bar, labels,
 * action sheets), and seeds with the server's real port.
 */
public class JobSteps {

    /**
     * Loads a seed from src/test/resources/seeds, its "localhost:8443" links naming the server's
     * port, less the documents at the paths given.
     */
    public static void seed(AppHarness app, String name, String... without) {
        try {
            String text = new String(Files.readAllBytes(Paths.get("src/test/resources/seeds/" + name)), StandardCharsets.UTF_8);
            JSONObject seed = new JSONObject(text.replace("localhost:8443", "localhost:" + AppHarness.server().getPort()));
            for (String path : without) {
                seed.getJSONObject("documents").remove(path);
            }
            app.loadSeed(seed.toString());
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "https://localhost:{port}" of the stand-in server. */
    public static String host() {
        return "https://localhost:" + AppHarness.server().getPort();
    }

    /** The stored document at the path, as this sandbox's JSONObject (or null). */
    public static JSONObject stored(String path) {
        Object doc = AppHarness.server().document(path);
        try {
            return doc == null ? null : new JSONObject(doc.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends a test as the user signing out does (LoginLogoutUtil.logoutTasks: chat, ticket and
     * community clients, stores), so the next test's app starts afresh in this sandbox; then the
     * Twilio stand-in forgets its conversations.
     */
    public static void signOut() {
        com.gartavex.gartavex.utils.LoginLogoutUtil.logoutTasks();
        AppHarness.server().setHook(null);
        com.twilio.conversations.ConversationsService.reset();
    }

    /** The device's network comes up (Robolectric's ConnectivityManager calls no callbacks). */
    public static void networkUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
    }

    /** Android's HttpURLConnection sends PATCH; the JVM's refuses it unless it is in its method list. */
    public static void allowPatch() {
        try {
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            String[] methods = (String[]) unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field));
            for (String method : methods) {
                if (method.equals("PATCH")) {
                    return;
                }
            }
            methods[methods.length - 1] = "PATCH"; // in place of TRACE
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps an item of the bottom bar where it is drawn. */
    public static void tapTab(AppHarness app, Activity activity, int itemId) {
        BottomNavigationBar bar = activity.findViewById(R.id.nav_view);
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT_MS;
        while (bar.getMenu().findItem(itemId) == null && System.currentTimeMillis() < end) {
            app.idle(100);
        }
        int count = bar.getMenu().size();
        int index = -1;
        for (int i = 0; i < count; i++) {
            if (bar.getMenu().getItem(i).getItemId() == itemId) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no such tab among " + count);
        }
        float x = bar.getWidth() * (index + 0.5f) / Math.min(count, 5);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle(300);
    }

    /** The roots on screen: the activity's window, then its dialogs and dialog fragments. */
    static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().isShowing()) {
                    roots.add(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
                }
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !roots.contains(dialog.getWindow().getDecorView())) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** What a view shows as text: TextViews and the app's drawn labels, buttons and rows. */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        for (String name : new String[] {"getText", "setText", "getLabelText", "getLabelValue"}) {
            try {
                Method method = view.getClass().getMethod(name);
                Object value = method.invoke(view);
                if (value instanceof CharSequence && ((CharSequence) value).length() > 0) {
                    sb.append(sb.length() > 0 ? " " : "").append(value);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return sb.toString();
    }

    /** Every text shown on the current screen and its dialogs. */
    public static List<String> texts(AppHarness app) {
        List<String> texts = new ArrayList<>();
        for (View view : views(app.currentActivity())) {
            String text = text(view);
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    static List<View> views(Activity activity) {
        List<View> all = new ArrayList<>();
        for (View root : roots(activity)) {
            collect(root, all);
        }
        return all;
    }

    /** True when some text on screen contains the part. */
    public static boolean shows(AppHarness app, String part) {
        for (String text : texts(app)) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Drives the app until some text on screen contains the part. */
    public static void waitForText(AppHarness app, String part) {
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            if (shows(app, part)) {
                return;
            }
            app.idle(100);
        }
        throw new AssertionError("no \"" + part + "\" on " + app.currentActivity() + " " + texts(app));
    }

    /** Taps the clickable view showing the text (or holding a view that shows it). */
    public static void tap(AppHarness app, String text) {
        app.click(find(app, text));
    }

    /**
     * Taps like tap() without running the app on, so an intent for another app (dialer, mail) is
     * still there to read with shadowOf(application).getNextStartedActivity().
     */
    public static void press(AppHarness app, String text) {
        View view = find(app, text);
        if (!view.performClick()) {
            shadowOf(view).checkedPerformClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static View find(AppHarness app, String text) {
        for (View view : views(app.currentActivity())) {
            if (text.equals(text(view))) {
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                return target;
            }
        }
        throw new AssertionError("nothing showing \"" + text + "\" on " + app.currentActivity() + " " + texts(app));
    }

    /**
     * What Android does when a screen started for a result finishes: hands its result to the
     * screen that started it (the oldest request of that screen not yet answered).
     */
    public static void returnResult(AppHarness app, Activity parent, Activity child) {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        if (request == null) {
            throw new AssertionError(parent + " started nothing for a result");
        }
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        app.idle(300);
    }

    /** Taps row {position} of the first RecyclerView with the id. */
    public static void tapRow(AppHarness app, int recyclerId, int position) {
        RecyclerView list = app.currentActivity().findViewById(recyclerId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no row " + position + " of " + list.getAdapter().getItemCount());
        }
        app.click(holder.itemView);
    }
}
