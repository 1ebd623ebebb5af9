package com.gartavex.gartavex.explore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.gartavex.gartavex.activity.GartavexUriActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;
import com.gartavex.gartavex.view.text.LabelView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What AppHarness has no helper for: tabs of the bottom bar, places on a map, pager cards, LabelViews. */
final class Taps {
    private Taps() {
    }

    /** Runs the app until the condition holds. */
    static void until(AppHarness app, String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " on " + app.describe());
            }
            app.idle(100);
        }
    }

    /** Presses and releases a finger at (x, y) in the view's own coordinates. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Taps the bar's item with the id, at the middle of its slot. */
    static void tab(AppHarness app, Activity activity, int itemID) {
        BottomNavigationBar bar = AppHarness.findView(activity, BottomNavigationBar.class);
        int count = bar.getMenu().size();
        for (int i = 0; i < count; i++) {
            if (bar.getMenu().getItem(i).getItemId() == itemID) {
                touch(bar, (i + 0.5f) * bar.getWidth() / count, bar.getHeight() / 2f);
                app.idle(200);
                return;
            }
        }
        throw new AssertionError("no tab " + itemID);
    }

    /** The map the view hands out (the stand-in answers on the main looper). */
    static GoogleMap map(AppHarness app, MapView view) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        view.getMapAsync(map::set);
        until(app, "map", () -> map.get() != null);
        return map.get();
    }

    /** Taps the map where the place is drawn. */
    static void place(AppHarness app, MapView view, double latitude, double longitude) {
        Point p = map(app, view).getProjection().toScreenLocation(new LatLng(latitude, longitude));
        touch(view, p.x, p.y);
        app.idle(500);
    }

    /** The view of the pager's card at the position. */
    static View card(ViewPager2 pager, int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no card " + position);
        }
        return holder.itemView;
    }

    /** Clicks the view and returns the intent it started for an app outside this one (AppHarness drops those). */
    static Intent clickOutward(View view) {
        view.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() != null) {
            throw new AssertionError("nothing started outside the app: " + intent);
        }
        return intent;
    }

    /** The texts of the shown LabelViews under the view (AppHarness.texts reads TextViews only). */
    static List<String> labels(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof LabelView && ((LabelView) view).getText() != null) {
            out.add(((LabelView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(labels(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static List<String> labels(Activity activity) {
        return labels(activity.getWindow().getDecorView());
    }

    /** The first shown view of the type under the root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view to tap for the LabelView showing the text: its nearest clickable ancestor. */
    static View labelled(Activity activity, String text) {
        View label = labelView(activity.getWindow().getDecorView(), text);
        if (label == null) {
            throw new AssertionError("no label \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        View target = label;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        return target;
    }

    private static View labelView(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof LabelView && text.contentEquals(String.valueOf(((LabelView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What the system does with a gartavex:// link opened in another app: starts the activity that
     * filters such links. Runs it on its own (AppHarness would take what it starts) until it starts
     * something or closes; returns the intent it started, or null.
     */
    static Intent followLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), GartavexUriActivity.class);
        Activity activity = Robolectric.buildActivity(GartavexUriActivity.class, view).setup().get();
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            if (activity.isFinishing()) {
                return null;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("the link was neither opened nor dropped: " + link);
    }
}
