/*
 * Drives the layer and filter screens from the Explore map, checking both what the server stores
 * and what the map then shows. The layers screen hides an area and opens a commute filter whose
 * mode change is saved to layer L2. The data filter screen sets one value of each field type plus
 * a drawn polygon, all saved to layer L3 when the screen is left. pinAt reads the map's effect by
 * closing the cards, tapping a place and checking whether the details panel opened.
 */
package com.gartavex.gartavex.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ExploreLayersActivity;
import com.gartavex.gartavex.activity.FilterCommuteActivity;
import com.gartavex.gartavex.activity.FilterDataContentActivity;
import com.gartavex.gartavex.activity.ListActivity;
import com.gartavex.gartavex.activity.MapPolygonActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.testing.TestSupport;
import com.gartavex.gartavex.view.widgets.MultiSelectSegmentView;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Choosing the map's area layers, the commute filter and the data filter with every field type. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LayersAndFiltersTest {
    /**
     * BIKE_AREA falls inside the second commute area only. TAQUERIA is a restaurant that the data
     * filter below excludes.
     */
    static final double[] BIKE_AREA = {39.7290, -104.9660};
    static final double[] TAQUERIA = {39.7560, -104.9850};
    private final AppHarness app = new AppHarness();

    private static JSONObject stored(String path) throws Exception {
        // Callers wait until the document exists before reading it here.
        return new JSONObject(AppHarness.server().document(path).toString()).getJSONObject("data");
    }

    /** The switch of the row showing the label. */
    private Switch switchOf(String label) {
        return ((View) app.findView(label).getParent()).findViewById(R.id.button);
    }

    /** Whether a pin shows at the place: with the cards closed (a tap on the commute area), a tap there brings them up. */
    private boolean pinAt(ClientMainActivity main, double[] place) {
        // Tapping the commute area first closes any open cards, so a panel left from an earlier
        // tap cannot make this return true.
        Taps.place(app, main.findViewById(R.id.mapView), ExploreMapTest.COMMUTE_AREA[0], ExploreMapTest.COMMUTE_AREA[1]);
        // Waits for the panel to hide before the second tap.
        app.idle(500);
        Taps.place(app, main.findViewById(R.id.mapView), place[0], place[1]);
        return main.findViewById(R.id.details).getVisibility() == View.VISIBLE;
    }

    /** Taps a segment of the control. */
    private void segment(MultiSelectSegmentView view, int index) {
        // Taps the centre of one of several equal-width segments. With three items and index 2, x
        // is width × 2.5 / 3, five sixths of the way across.
        app.tap(view, view.getWidth() * (index + 0.5f) / view.getItems().length, view.getHeight() / 2f);
    }

    @Test
    public void layersScreenHidesAnAreaAndCommuteModeIsSaved() throws Exception {
        TestSupport.allowPatch();
        ClientMainActivity main = Taps.openExplore(app, Taps.seed());
        app.click(main.findViewById(R.id.layers));
        ExploreLayersActivity layers = app.waitFor(ExploreLayersActivity.class);
        ViewGroup rows = layers.findViewById(R.id.box1);
        assertEquals(2, rows.getChildCount()); // the two commute areas

        // the bike area's row (left half) hides it; the commute row's arrow (right half) opens its filter
        View bike = rows.getChildAt(1);
        app.tap(bike, bike.getWidth() / 4f, bike.getHeight() / 2f);
        View commute = rows.getChildAt(0);
        app.tap(commute, commute.getWidth() * 3 / 4f, commute.getHeight() / 2f);
        FilterCommuteActivity filter = app.waitFor(FilterCommuteActivity.class);
        MultiSelectSegmentView mode = filter.findViewById(R.id.commuteMode);
        assertTrue(mode.getSelect().contains(1)); // driving
        segment(mode, 2);
        // Choosing a segment saves at once, with no back press, so the test polls the L2 document
        // for walking.
        app.waitUntil("commute filter saved", () -> AppHarness.server().document("work-orders/501/map/layers/L2").toString().contains("walking"));
        JSONObject saved = stored("work-orders/501/map/layers/L2");
        assertEquals("walking", saved.getJSONObject("filters").getString("profile"));
        // The contour minutes stay at 15; only the profile changed.
        assertEquals(15, saved.getJSONObject("filters").getJSONArray("contours_minutes").getInt(0));

        Taps.pressBack(app, filter);
        // Both screens are closed so the map comes back with the bike area hidden.
        Taps.back(app, layers, main);
        // The toast record is cleared, so a null latest toast proves that the bike area tap showed
        // nothing.
        ShadowToast.reset();
        Taps.place(app, main.findViewById(R.id.mapView), BIKE_AREA[0], BIKE_AREA[1]);
        assertNull(ShadowToast.getTextOfLatestToast());
        Taps.place(app, main.findViewById(R.id.mapView), ExploreMapTest.COMMUTE_AREA[0], ExploreMapTest.COMMUTE_AREA[1]);
        // The commute area still shows its minutes, so only the bike area was hidden.
        assertEquals("15 " + main.getString(R.string.label_minutes), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataFilterSavesEveryFieldAndADrawnArea() throws Exception {
        ClientMainActivity main = Taps.openExplore(app, Taps.seed());
        // Both toolbar buttons must have an icon; the private drawable field is read by
        // reflection.
        assertNotNull(ReflectionHelpers.getField(main.findViewById(R.id.layers), "drawable"));
        assertNotNull(ReflectionHelpers.getField(main.findViewById(R.id.edit), "drawable"));
        app.click(main.findViewById(R.id.edit));
        FilterDataContentActivity filter = app.waitFor(FilterDataContentActivity.class);
        app.waitUntil("fields", () -> app.texts().contains("Find a restaurant"));
        // The dropdown and date range rows can be seen and tapped.
        List<View> rows = new ArrayList<>();
        AppHarness.collect(filter.getWindow().getDecorView(), rows);
        // Only SettingRowView rows remain: the dropdown and the date range.
        rows.removeIf(row -> !(row instanceof SettingRowView));
        assertEquals(2, rows.size());
        // A height above zero shows that each row was laid out, not just attached.
        rows.forEach(row -> assertTrue(row.getHeight() > 0));

        segment(AppHarness.findView(filter, MultiSelectSegmentView.class), 1); // $$
        app.click(AppHarness.findView(filter, SettingRowView.class)); // Cuisine
        ListActivity list = app.waitFor(ListActivity.class);
        // Choosing Thai stores the lowercase value thai, as checked below.
        app.click("Thai");
        Taps.back(app, list, filter);
        AppHarness.findView(filter, EditText.class).setText("Cafe");
        app.click(switchOf("Wi-Fi"));
        app.click(switchOf("Open now"));
        app.idle(200);
        // The idle lets the switch's listener run before its state is read.
        assertTrue(switchOf("Open now").isChecked());

        // the area: drawn on the map screen
        app.click(filter.findViewById(R.id.mapViewClicker));
        MapPolygonActivity area = app.waitFor(MapPolygonActivity.class);
        app.idle(300);
        app.click(area.findViewById(R.id.drawButtonContainer));
        View overlay = area.findViewById(R.id.mapDrawing);
        float w = overlay.getWidth(), h = overlay.getHeight();
        // Five points trace a square from 30% to 70% of the overlay and end just below the start,
        // closing the shape.
        Taps.draw(app, overlay, new float[][] {{w * 0.3f, h * 0.3f}, {w * 0.7f, h * 0.3f}, {w * 0.7f, h * 0.7f}, {w * 0.3f, h * 0.7f}, {w * 0.3f, h * 0.31f}});
        Taps.back(app, area, filter);

        // Leaving the filter is what saves L3.
        Taps.pressBack(app, filter);
        app.waitUntil("filter saved", () -> AppHarness.server().document("work-orders/501/map/layers/L3").toString().contains("Cafe"));
        JSONObject filters = stored("work-orders/501/map/layers/L3").getJSONObject("filters");
        JSONObject fields = filters.getJSONObject("fields");
        // Fields are keyed by field id as strings and every value is a string. Multiple choices
        // are comma-joined, like 2,4, and the date range puts start, end and its mode in one
        // string.
        assertEquals("2", fields.getString("17"));
        assertEquals("thai", fields.getString("18"));
        assertEquals("Cafe", fields.getString("19"));
        assertEquals("2,4", fields.getString("20"));
        assertEquals("wifi", fields.getString("21"));
        assertEquals("true", fields.getString("22"));
        assertEquals("2026-05-01,2026-05-31,past", fields.getString("23"));
        assertEquals("4+", fields.getString("24")); // a field type the screen cannot show keeps its value
        JSONObject geometry = filters.getJSONObject("geometry");
        assertEquals("Polygon", geometry.getString("type"));
        // A closed polygon ring needs at least four positions, so the drawn shape must yield that
        // many.
        assertFalse(geometry.getJSONArray("coordinates").getJSONArray(0).length() < 4);

        // On the map the restaurants that meet the filter show: the cafe, not the taqueria.
        app.settle();
        assertFalse(pinAt(main, TAQUERIA));
        assertTrue(pinAt(main, ExploreMapTest.CAFE));

        // Reset, the filter lets every restaurant show again.
        app.click(main.findViewById(R.id.edit));
        filter = app.waitFor(FilterDataContentActivity.class);
        app.waitUntil("fields", () -> app.texts().contains("Find a restaurant"));
        app.click(filter.findViewById(R.id.reset_button));
        // Reset asks for confirmation; the latest dialog's positive button confirms it.
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Taps.pressBack(app, filter);
        // Polls until the stored filter no longer holds Cafe, proving the reset was saved.
        app.waitUntil("filter reset", () -> !AppHarness.server().document("work-orders/501/map/layers/L3").toString().contains("Cafe"));
        app.settle();
        assertTrue(pinAt(main, TAQUERIA));
    }
}
