/*
 * Helpers that drive the explore screens of a signed-in app from Robolectric tests, on top of
 * AppHarness. openExplore loads a seed, signs in and waits until the Explore tab has built its
 * layer picker. place and openPlace turn a latitude and longitude into a screen point through the
 * map's projection, tap there, then click the card the details pager is on. The seed helpers move
 * the seed's links onto the port the harness server got and can point VIDEO_URL at a cached copy
 * of the splash clip. clickOutward, followLink, pressBack and back do by hand what the system does
 * for outside intents, link activities and results, which AppHarness leaves out.
 */
package com.gartavex.gartavex.explore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.GartavexUriActivity;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.TestSupport;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps of the explore tests that AppHarness has no helper for: places on a map, pager cards, outside apps. */
final class Taps {
    private Taps() {
    }

    /** Signs in and opens the Explore tab; returns once its layer buttons are there. */
    static ClientMainActivity openExplore(AppHarness app, String seed) {
        // What signing out does: the map models of an earlier session go.
        ExploreMapModelFactory.shared.flushExploreMapModels();
        // The flush comes before the seed loads and before sign-in, so the tab this sign-in builds
        // starts without map models left by an earlier test.
        app.loadSeed(seed);
        return openExplore(app, app.signIn());
    }

    /** Opens the Explore tab of the app just signed in; returns once its layer buttons are there. */
    static ClientMainActivity openExplore(AppHarness app, ClientMainActivity main) {
        app.settle(); // the home tab is up before the user picks another
        app.click(main.getString(R.string.tab_explore));
        // Both checks are needed: the picker container must exist and must hold at least one
        // child, since an empty container means the layers are not added yet.
        app.waitUntil("layers", () -> main.findViewById(R.id.pickerViewContents) != null
                && ((ViewGroup) main.findViewById(R.id.pickerViewContents)).getChildCount() > 0);
        // A further second of idle time lets work queued after the layers appear run before the
        // caller taps anything.
        app.idle(1000);
        return main;
    }

    /** The map the view hands out (the stand-in answers on the main looper). */
    static GoogleMap map(AppHarness app, MapView view) {
        // getMapAsync hands the map to a callback, so an AtomicReference carries it out of the
        // lambda and waitUntil polls until the callback has run; reading it straight after the
        // call could give null.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        view.getMapAsync(map::set);
        app.waitUntil("map", () -> map.get() != null);
        return map.get();
    }

    /** Taps the map where the place is drawn. */
    static void place(AppHarness app, MapView view, double latitude, double longitude) {
        // The projection gives the point in the map view's own pixels, and it is tapped on that
        // same view.
        Point p = map(app, view).getProjection().toScreenLocation(new LatLng(latitude, longitude));
        app.tap(view, p.x, p.y);
        // The half second of idle lets the tap's selection reach the details pager before a caller
        // reads its current item.
        app.idle(500);
    }

    /** The pager's card at the position, once it is laid out. */
    static View card(AppHarness app, ViewPager2 pager, int position) {
        // ViewPager2 keeps its pages in a RecyclerView that is its first child; the cast relies on
        // that.
        RecyclerView cards = (RecyclerView) pager.getChildAt(0);
        // A holder exists only once the card is bound after layout, so the wait polls for it and
        // the lookup runs again afterwards to return the view bound now.
        app.waitUntil("card " + position, () -> cards.findViewHolderForAdapterPosition(position) != null);
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the place's pin on the explore map, then its card. */
    static void openPlace(AppHarness app, ClientMainActivity main, double latitude, double longitude) {
        place(app, main.findViewById(R.id.mapView), latitude, longitude);
        ViewPager2 pager = main.findViewById(R.id.detailsPager);
        // The card clicked is the pager's current item, which the map tap is expected to have
        // moved to the tapped place.
        app.click(card(app, pager, pager.getCurrentItem()));
    }

    /** The clickable view that shows the text (or holds what shows it). */
    static View showing(AppHarness app, String text) {
        View view = app.findView(text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" on " + app.describe());
        }
        // Climbs from the view with the text to the first clickable ancestor; if none is clickable
        // the climb stops at the root view, which is returned anyway.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Clicks the view and returns the intent it started for an app outside this one (AppHarness drops those). */
    static Intent clickOutward(View view) {
        AppHarness.press(view);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent with an explicit component targets an activity of this app, so only one with
        // no component, such as a plain ACTION_VIEW of a web link, counts as outward; null means
        // nothing was started.
        if (intent == null || intent.getComponent() != null) {
            throw new AssertionError("nothing started outside the app: " + intent);
        }
        return intent;
    }

    /**
     * What the system does with a gartavex:// link opened in another app: starts the activity that
     * filters such links. Runs it on its own (AppHarness would take what it starts) until it starts
     * something or closes; returns the intent it started, or null.
     */
    static Intent followLink(String link) {
        // setClass makes the intent explicit for GartavexUriActivity, the activity the system
        // would pick through its link filter.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), GartavexUriActivity.class);
        Activity activity = Robolectric.buildActivity(GartavexUriActivity.class, view).setup().get();
        // The loop is bounded by AppHarness.TIMEOUT_MS of real time; each pass advances the main
        // looper by 50 ms and then sleeps 10 ms so background threads can post their answers.
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A started intent is checked before finishing, so an activity that starts something
            // and finishes in the same pass returns the intent, not null.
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

    /**
     * A path relative to the test run's working directory, read through TestSupport.overlay.
     */
    static final String SEED = "src/test/resources/seeds/explore.json";

    /** The stand-in server's address, as the seed's links name it once loaded by seed(). */
    static String host() {
        return "https://localhost:" + AppHarness.server().getPort();
    }

    /** The explore seed over the default one, its links on the port the stand-in server got (8443 may be another run's). */
    static String seed() {
        // Only the literal localhost:8443 is rewritten; a link with any other host or port stays
        // as the seed has it.
        return TestSupport.overlay(SEED).replace("localhost:8443", "localhost:" + AppHarness.server().getPort());
    }

    /** The seed with VIDEO_URL pointing at a local copy of the app's splash clip. */
    static String seedWithVideo() throws Exception {
        // The copy goes to clip.mp4 in the cache directory, the same file videoURL names;
        // REPLACE_EXISTING lets each call overwrite a copy left by an earlier test.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.splash)) {
            Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Every VIDEO_URL in the seed, after the port rewrite, becomes the file URI of that copy.
        return seed().replace("VIDEO_URL", videoURL());
    }

    static String videoURL() {
        // Built from the path alone, so it does not depend on the file existing; tests compare it
        // with the player's media item.
        return Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4")).toString();
    }

    /**
     * Back on an activity above another: its own onBackPressed, then finish(), which Android's
     * Activity.onBackPressed ends in (Robolectric's marks the activity finished without calling it).
     */
    static void pressBack(AppHarness app, Activity activity) {
        // Both calls run so the activity always ends finished, whichever onBackPressed runs; the
        // idle lets the activity below resume.
        activity.onBackPressed();
        activity.finish();
        app.idle(300);
    }

    /**
     * Back on an activity started for a result: the one that started it gets the result, as on
     * Android (AppHarness brings up started activities but hands back no results).
     */
    static void back(AppHarness app, Activity child, Activity parent) {
        pressBack(app, child);
        // The child's result code and data go to the parent through its shadow, paired with the
        // intent the child was started with.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        app.idle(300);
    }

    /** A finger drawn through the points (the view's own coordinates). */
    static void draw(AppHarness app, View view, float[][] points) {
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // Every event shares one down time and each point is stamped 20 ms after the one
            // before, so three points give DOWN at 0, MOVE at 20 and UP at 40 ms; a single point
            // is sent only as DOWN, with no UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now + 20 * i, action, points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            // The event goes back to the pool once dispatched and is not touched again.
            event.recycle();
        }
        app.idle(300);
    }
}
