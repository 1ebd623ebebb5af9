/*
 * Finds and taps things on screen by the text they show, reading each visible view in pre-order
 * through textsOf, which knows the app's custom views. Taps on multi-slot bars land by touch
 * position; other taps climb to a clickable ancestor and click it through the harness. waitForText
 * and dialog poll with idling until a wall-clock timeout. seed must run before the app signs in so
 * the edited documents are the ones it sees, and stored reads back what the server then holds.
 */
package com.gartavex.gartavex.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.view.buttons.AbstractTextButton;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;
import com.gartavex.gartavex.view.navigation.TabNavigationBar;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.text.ResizableTextView;
import com.gartavex.gartavex.view.text.SelectableLabelView;
import com.gartavex.gartavex.view.widgets.HorizontalRingButtonPicker;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What AppHarness lacks for these screens: the app draws most of its text in its own views
 * (LabelView, SettingRowView, the text buttons), which are not TextViews; and a result of an
 * activity started for a result goes back to the one that asked, as the system does.
 */
class Screen {
    private final AppHarness app;

    Screen(AppHarness app) {
        this.app = app;
    }

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    static final String SEED = "src/test/resources/seeds/services.json";

    /** Loads the services seed after the change to its documents. */
    void seed(Consumer<JSONObject> change) {
        try {
            // The change gets the seed's documents object and edits it in place, so the text
            // loaded next already carries the edits.
            JSONObject seed = new JSONObject(com.gartavex.standin.StandInServer.readSeedFile(SEED));
            change.accept(seed.getJSONObject("documents"));
            app.loadSeed(seed.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored document at the path, as the stand-in server keeps it. */
    static JSONObject stored(String path) {
        Object doc = AppHarness.server().document(path); // the server's org.json, outside the sandbox
        try {
            // Null when the server holds nothing at the path; the cancel test relies on this.
            return doc == null ? null : new JSONObject(doc.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts the visible views of the current screen show, in order. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Walks only the visible tree of the current activity's window, in the same order
        // viewShowing uses.
        for (View v : views(app.currentActivity().getWindow().getDecorView(), new ArrayList<>())) {
            for (String text : textsOf(v)) {
                // Null and empty entries from textsOf are dropped, so an unset label never counts
                // as a text.
                if (text != null && !text.isEmpty()) {
                    texts.add(text);
                }
            }
        }
        return texts;
    }

    /** Taps the clickable view showing the text, or the nearest clickable one holding it. */
    void tap(String text) {
        // Waiting first means the view search below only runs once the text is on screen.
        waitForText(text);
        View target = viewShowing(text);
        // A tab bar draws its tabs itself, so the tap goes to the matching tab's slot by position,
        // not to the bar as a whole.
        if (target instanceof TabNavigationBar) {
            TabNavigationBar.TabItem[] tabs = ((TabNavigationBar) target).getLabels();
            for (int i = 0; i < tabs.length; i++) {
                if (text.equals(tabs[i].label)) {
                    touch(target, i, tabs.length);
                    return;
                }
            }
        }
        // For the time picker the slot is the text's position among the picker's labels. For
        // example, "6:00 PM" third of three lands in the last slot.
        if (target instanceof HorizontalRingButtonPicker) {
            List<String> labels = textsOf(target);
            touch(target, labels.indexOf(text), labels.size());
            return;
        }
        // Climbs from a non-clickable view, such as a label inside a row, to the nearest clickable
        // ancestor. It stops at the root if no ancestor is clickable.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        app.click(target);
    }

    /** Taps the item of the app's bottom navigation bar. */
    void tapNavigation(int itemID) {
        // The bar is found by class and its menu items are assumed to be spread evenly, so the
        // item's index picks its slot.
        BottomNavigationBar bar = AppHarness.findView(app.currentActivity(), BottomNavigationBar.class);
        for (int i = 0; i < bar.getMenu().size(); i++) {
            MenuItem item = bar.getMenu().getItem(i);
            if (item.getItemId() == itemID) {
                touch(bar, i, bar.getMenu().size());
                return;
            }
        }
        throw new AssertionError("no such item in the navigation bar");
    }

    /** A finger down and up in the middle of slot index of count equal slots across the view. */
    private void touch(View view, int index, int count) {
        // Centre of the slot: on a 300-pixel-wide view with 3 slots, index 1 gives x = 300 × 1.5 /
        // 3 = 150.
        float x = view.getWidth() * (index + 0.5f) / count;
        float y = view.getHeight() / 2f;
        // Down and up share one down time, with the up 50 ms later. The 100 ms idle lets the app
        // run the handlers the touch posts.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle(100);
    }

    /**
     * Returns the first view in pre-order whose texts include the text. The failure message names
     * the activity and lists what is shown.
     */
    View viewShowing(String text) {
        for (View v : views(app.currentActivity().getWindow().getDecorView(), new ArrayList<>())) {
            if (textsOf(v).contains(text)) {
                return v;
            }
        }
        throw new AssertionError("nothing shows \"" + text + "\" on "
                + app.currentActivity().getClass().getSimpleName() + " " + texts());
    }

    /** Runs the app until the screen shows the text. */
    void waitForText(String text) {
        // The deadline is wall-clock time while the app's clock advances through idle, so the
        // check runs about every 100 ms of app time until real time runs out.
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            if (texts().contains(text)) {
                return;
            }
            app.idle(100);
        }
        throw new AssertionError("no \"" + text + "\" on " + app.currentActivity().getClass().getSimpleName() + " " + texts());
    }

    /**
     * The alert dialog on screen with the title. (Not simply the latest: a background thread's
     * failure elsewhere can put the app's own warning dialog up at any time.)
     */
    AlertDialog dialog(String title) {
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // The title is converted with String.valueOf, so a dialog without a title compares as
            // "null".
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && title.contentEquals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    return (AlertDialog) d;
                }
            }
            app.idle(100);
        }
        throw new AssertionError("no dialog \"" + title + "\" on screen");
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps a button of the dialog with the title. */
    void tapDialog(String title, int which) {
        // which is one of the DialogInterface button constants, such as BUTTON_POSITIVE.
        app.click(dialog(title).getButton(which));
    }

    /**
     * The system's part when an activity started for a result finishes: its result goes back to
     * the activity that asked for it.
     */
    void returnResult(Activity finished, Activity caller) {
        // Hands over the finished activity's recorded result code and data, with its starting
        // intent, to the caller's result callback.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // Lets the caller process the result before the test continues.
        app.idle(200);
    }

    /** The WebView's part when its page navigates to the URL: asks the app's client; true if it took it. */
    boolean navigate(WebView webView, String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        // Builds a GET, main-frame, user-gesture request for the URL and asks the app's
        // WebViewClient. A true return means the app handled the URL and the page does not load
        // it.
        boolean took = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        });
        app.idle(200);
        return took;
    }

    private static List<View> views(View view, List<View> out) {
        // A view that is not VISIBLE cuts off its whole subtree, so children of a hidden group
        // never appear even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * One entry for each text the view draws, possibly null. A setting row gives two, its label
     * and its value, and the tab bar and time picker give one per slot in slot order.
     */
    private static List<String> textsOf(View v) {
        List<String> texts = new ArrayList<>();
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof LabelView) {
            CharSequence text = ((LabelView) v).getText();
            texts.add(text == null ? null : text.toString());
        } else if (v instanceof SettingRowView) {
            texts.add(((SettingRowView) v).getLabelText());
            texts.add(((SettingRowView) v).getLabelValue());
        } else if (v instanceof AbstractTextButton) {
            // These buttons' text is read from their private field by reflection.
            texts.add(ReflectionHelpers.getField(v, "text"));
        } else if (v instanceof TabNavigationBar) {
            for (TabNavigationBar.TabItem tab : ((TabNavigationBar) v).getLabels()) {
                texts.add(tab.label);
            }
        } else if (v instanceof HorizontalRingButtonPicker) {
            com.gartavex.gartavex.data.RequestTimes times = ((HorizontalRingButtonPicker) v).getRequestTimes();
            // A picker with no times loaded yet gives no entries.
            for (int i = 0; times != null && i < times.getRequest().size(); i++) {
                texts.add(times.getRequest().get(i).getLabel());
            }
        } else if (v instanceof SelectableLabelView) {
            texts.add(ReflectionHelpers.getField(v, "text"));
        } else if (v instanceof ResizableTextView) {
            texts.add(((ResizableTextView) v).getLabel());
        }
        return texts;
    }
}
