package com.gartavex.gartavex.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.actionsheet.ExploreSheetFragment;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ExploreDetailActivity;
import com.gartavex.gartavex.activity.ExploreWebViewActivity;
import com.gartavex.gartavex.activity.GartavexUriActivity;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.GartavexMapView;
import com.gartavex.gartavex.view.buttons.RoundSVGImageView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** E1: the explore map of the client's work order, from the Explore tab. */
@RunWith(ProvidersTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class ExploreMapTest {
    static final String SEED = "src/test/resources/seeds/explore.json";
    // places of the seed
    static final double[] PARK = {39.7440, -104.9800};
    static final double[] CAFE = {39.7330, -104.9840};
    static final double[] COMMUTE_AREA = {39.7310, -105.0000};
    static final double[] COFFEE = {39.7400, -104.9780};

    private final AppHarness app = new AppHarness();
    private ClientMainActivity main;
    private GartavexMapView mapView;

    @Before
    public void setUp() {
        // What signing out does: the map models of the last session go.
        ExploreMapModelFactory.shared.flushExploreMapModels();
    }

    /** Signs in and opens the Explore tab; waits for the layer buttons. */
    private void openExplore(String seed) {
        app.loadSeed(seed);
        main = app.signIn();
        Taps.tab(app, main, R.id.navigation_explore);
        mapView = main.findViewById(R.id.mapView);
        ViewGroup picker = main.findViewById(R.id.pickerViewContents);
        Taps.until(app, "layers", () -> picker.getChildCount() > 0);
        app.idle(1000);
    }

    private View details() {
        return main.findViewById(R.id.details);
    }

    private ViewPager2 pager() {
        return main.findViewById(R.id.detailsPager);
    }

    @Test
    public void mapShowsLayersPlacesAndSharesItsLink() {
        openExplore(SEED);
        assertTrue(Taps.labels(main).contains("Denver"));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.pickerViewContents)).getChildCount()); // Parks, Restaurants

        // a park's pin: the cards of the places in view, a park's card opens its detail
        Taps.place(app, mapView, PARK[0], PARK[1]);
        assertEquals(View.VISIBLE, details().getVisibility());
        assertEquals(3, pager().getAdapter().getItemCount());
        app.click(Taps.card(pager(), pager().getCurrentItem()));
        ExploreDetailActivity detail = app.waitFor(ExploreDetailActivity.class);
        assertTrue(Taps.labels(detail).contains("Civic Center Park"));
        detail.finish();
        app.waitFor(ClientMainActivity.class);

        // the commute area: its minutes, and the cards close
        Taps.place(app, mapView, COMMUTE_AREA[0], COMMUTE_AREA[1]);
        assertEquals("15 " + main.getString(R.string.label_minutes), ShadowToast.getTextOfLatestToast());
        app.idle(500);
        assertEquals(View.GONE, details().getVisibility());

        // the map's public link goes to a chooser
        Intent chooser = Taps.clickOutward(main.findViewById(R.id.shareButton));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://localhost:8443/l/explore?map=M1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerCategoryShowsItsPlacesInsteadOfTheLayers() {
        openExplore(SEED);
        View drawerButton = main.findViewById(R.id.drawerButton);
        assertEquals(View.VISIBLE, drawerButton.getVisibility());
        app.click(drawerButton);

        ExploreSheetFragment sheet = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExploreSheetFragment) {
                sheet = (ExploreSheetFragment) f;
            }
        }
        assertNotNull(sheet);
        assertTrue(Taps.labels(sheet.getDialog().getWindow().getDecorView()).contains("Coffee"));
        Taps.find(sheet.getDialog().getWindow().getDecorView(), RoundSVGImageView.class).performClick();
        app.idle(1500);

        // the parks are off; the category's place opens its page
        Taps.place(app, mapView, PARK[0], PARK[1]);
        assertEquals(View.GONE, details().getVisibility());
        Taps.place(app, mapView, COFFEE[0], COFFEE[1]);
        assertEquals(View.VISIBLE, details().getVisibility());
        app.click(Taps.card(pager(), pager().getCurrentItem()).findViewById(R.id.markdownOverlay));
        ExploreWebViewActivity page = app.waitFor(ExploreWebViewActivity.class);
        assertEquals("https://localhost:8443/files/coffee.html", page.getIntent().getStringExtra("url"));
        page.finish();
        app.waitFor(ClientMainActivity.class);

        // closing the drawer's category brings the layers back
        app.click(drawerButton);
        app.idle(1000);
        Taps.place(app, mapView, PARK[0], PARK[1]);
        assertEquals(View.VISIBLE, details().getVisibility());
    }

    @Test
    public void exploreLinkSelectsALayerByName() {
        openExplore(SEED);

        // an unknown layer leaves every layer on
        follow("gartavex://explore?layer_name=Museums");
        Taps.place(app, mapView, PARK[0], PARK[1]);
        assertEquals(View.VISIBLE, details().getVisibility());

        // the restaurants only: no park pin, the cafe's card alone
        follow("gartavex://explore?layer_name=restaurants");
        ViewGroup picker = main.findViewById(R.id.pickerViewContents);
        assertFalse(picker.getChildAt(0).isSelected());
        assertTrue(picker.getChildAt(1).isSelected());
        Taps.place(app, mapView, PARK[0], PARK[1]);
        assertEquals(View.GONE, details().getVisibility());
        Taps.place(app, mapView, CAFE[0], CAFE[1]);
        assertEquals(View.VISIBLE, details().getVisibility());
        assertEquals(1, pager().getAdapter().getItemCount());
    }

    /** The system hands the link to the activity that filters gartavex:// links; the app brings up its main screen. */
    private void follow(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(main, GartavexUriActivity.class);
        main.startActivity(view);
        app.idle(300);
        main = app.waitFor(ClientMainActivity.class);
        app.idle(1500);
        mapView = main.findViewById(R.id.mapView);
    }

    @Test
    public void workOrderWithoutAMapSaysSo() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED))));
        seed.getJSONObject("documents").getJSONObject("work-orders/501").getJSONObject("data").remove("map");
        app.loadSeed(seed.toString());
        main = app.signIn();
        Taps.tab(app, main, R.id.navigation_explore);
        String message = main.getString(R.string.error_fatal_map_init_error);
        Taps.until(app, "alert", () -> shownAlert(message) != null);
        assertTrue(shownAlert(message).isShowing());
    }

    private static AlertDialog shownAlert(String message) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
