/*
 * Drives the app through work-order selection on seeded server data and checks which screen opens
 * and which work order ID ends up in ProfileStore and WorkOrderIDStore. Each test loads a seed
 * through AppHarness, launches with a stored account and taps through the picker, the home
 * switcher, the profile and past destinations. pastWithMap builds a seed in which work order 503
 * carries a map from the explore seed, so the past-destination screen has a map and layers to
 * show. The last test swaps the seed during the run so that a new relocation appears on the
 * server.
 */
package com.gartavex.gartavex;

import static com.gartavex.gartavex.RoutingSteps.back;
import static com.gartavex.gartavex.RoutingSteps.seed;
import static com.gartavex.gartavex.RoutingSteps.tap;
import static com.gartavex.gartavex.RoutingSteps.tapRow;
import static com.gartavex.gartavex.RoutingSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.activity.ExploreActivity;
import com.gartavex.gartavex.activity.NewWorkOrderActivity;
import com.gartavex.gartavex.activity.PreviousDestinationActivity;
import com.gartavex.gartavex.activity.RatingsActivity;
import com.gartavex.gartavex.activity.WorkOrderPickerActivity;
import com.gartavex.gartavex.network.WorkOrderIDStore;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;
import com.gartavex.standin.StandInServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Choosing the destination, a past destination, the new relocation announcement. */
@RunWith(ProvidersTestRunner.class)
public class DestinationTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() {
        RoutingSteps.freshComposeDispatcher();
    }

    @Test
    public void choiceAtStartIsSavedAndOpensNextTime() {
        app.loadSeed(seed(101, 501, 502));
        // With two work orders in the seed, the launch stops at the picker rather than going home.
        assertTrue(app.launchWithStoredAccount() instanceof WorkOrderPickerActivity);
        tapRow(app, "Denver to Lisbon");
        app.click(app.currentActivity().getString(R.string.button_continue));
        app.waitFor(ClientMainActivity.class);
        // The row picked by its title must be 502, and the choice must be stored both in the
        // profile and as the saved work-order ID.
        assertEquals(502, ProfileStore.shared.getClientWorkOrderID());
        assertEquals(502, WorkOrderIDStore.shared.getSavedWorkOrderID());

        // Next launch: several active work orders, the saved one opens straight away.
        assertTrue(app.launch() instanceof ClientMainActivity);
        assertEquals(502, ProfileStore.shared.getClientWorkOrderID());
    }

    @Test
    public void switchFromHomeAndProfile() {
        app.loadSeed(seed(101, 501, 502, 503));
        app.launchWithStoredAccount();
        // Continue with nothing chosen does nothing.
        app.click(app.currentActivity().getString(R.string.button_continue));
        // idle waits briefly and returns the current activity, so this checks that the picker is
        // still the one showing.
        assertTrue(app.idle(300) instanceof WorkOrderPickerActivity);
        tapRow(app, "Boston to Denver");
        app.click(app.currentActivity().getString(R.string.button_continue));
        app.waitFor(ClientMainActivity.class);
        app.idle(500);

        // The home swapper opens the picker on the current destination; continuing with it just closes.
        tap(app, R.id.workOrderSwitcher);
        app.waitFor(WorkOrderPickerActivity.class);
        waitForText(app, "Boston to Denver");
        app.click(app.currentActivity().getString(R.string.button_continue));
        assertTrue(app.idle(300) instanceof ClientMainActivity);
        // The current destination is 501, and continuing on it keeps that ID unchanged.
        assertEquals(501, ProfileStore.shared.getClientWorkOrderID());

        // From the profile: a past destination opens read-only, an active one opens as home.
        tap(app, R.id.profileButton);
        app.waitFor(ClientProfileActivity.class);
        app.idle(500);
        tap(app, R.id.selectDestinationRow);
        app.waitFor(WorkOrderPickerActivity.class);
        tapRow(app, "Chicago to Austin");
        app.click(app.currentActivity().getString(R.string.button_continue));
        // A past work order opens PreviousDestinationActivity, and reached from the profile its
        // profile button is hidden, unlike the launch test below.
        PreviousDestinationActivity past = app.waitFor(PreviousDestinationActivity.class);
        assertEquals(View.GONE, past.findViewById(R.id.profileButton).getVisibility());
        // Back returns to the picker, which is still open, so a second choice can be made from it.
        back(app);
        tapRow(app, "Denver to Lisbon");
        app.click(app.currentActivity().getString(R.string.button_continue));
        app.waitFor(ClientMainActivity.class);
        assertEquals(502, ProfileStore.shared.getClientWorkOrderID());
        assertEquals(502, WorkOrderIDStore.shared.getSavedWorkOrderID());
    }

    /** seed(101, 503) with the explore seed's map M1 as the past work order 503's map. */
    private static String pastWithMap() throws Exception {
        JSONObject seed = new JSONObject(seed(101, 503));
        JSONObject documents = seed.getJSONObject("documents");
        JSONObject explore = new JSONObject(StandInServer.readSeedFile("src/test/resources/seeds/explore.json"))
                .getJSONObject("documents");
        for (Iterator<String> it = explore.keys(); it.hasNext(); ) {
            String path = it.next();
            // Only documents under maps/ are copied, so the explore seed's other documents never
            // replace the base seed's.
            if (path.startsWith("maps/")) {
                documents.put(path, explore.get(path));
            }
        }
        // The map reference is taken from the explore seed's work order 501 and set on 503, which
        // links 503 to the copied maps.
        documents.getJSONObject("work-orders/503").getJSONObject("data")
                .put("map", explore.getJSONObject("work-orders/501").getJSONObject("data").get("map"));
        return seed.toString();
    }

    @Test
    public void pastDestinationIsReadOnlyWithItsLinks() throws Exception {
        app.loadSeed(pastWithMap());
        // With 503 as the seed's work order, the launch opens straight into
        // PreviousDestinationActivity.
        PreviousDestinationActivity past = (PreviousDestinationActivity) app.launchWithStoredAccount();
        app.idle(1000);
        assertEquals("Austin", ((LabelView) past.findViewById(R.id.destinationLabel)).getText().toString());
        assertEquals("Jordan Lee", ((SettingRowView) past.findViewById(R.id.hostRow)).getLabelValue());
        // googleMap is a private field, so it is read by reflection; the camera target is compared
        // to within 1e-6 degrees.
        GoogleMap map = ReflectionHelpers.getField(past, "googleMap");
        LatLng target = map.getCameraPosition().target;
        assertEquals(30.2672, target.latitude, 1e-6);
        assertEquals(-97.7431, target.longitude, 1e-6);
        assertEquals(View.VISIBLE, past.findViewById(R.id.profileButton).getVisibility());

        tap(app, R.id.ratingsRow);
        // The ratings screen receives the work order ID as a string extra, while the explore
        // screen below gets it as the int mapIdent.
        assertEquals("503", app.waitFor(RatingsActivity.class).getIntent().getStringExtra("work_order_id"));
        back(app);
        tap(app, R.id.exploreRow);
        ExploreActivity explore = app.waitFor(ExploreActivity.class);
        assertEquals(503, explore.getIntent().getIntExtra("mapIdent", 0));
        // The previousDestination flag reaches ExploreFragment because ExploreActivity passes its
        // extras to the fragment as arguments.
        assertTrue(explore.getIntent().getBooleanExtra("previousDestination", false));
        // The past work order's map shows its layers (Parks, Restaurants), with no error.
        ViewGroup picker = explore.findViewById(R.id.pickerViewContents);
        // waitUntil polls until the picker holds both layers, which requires the map's data to
        // have loaded.
        app.waitUntil("the layers", () -> picker.getChildCount() == 2);
        app.idle(500);
        // Any dialog still showing with the no-network title fails the test; dialogs that were
        // shown earlier and then closed are allowed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("no error", dialog.isShowing() && explore.getString(R.string.error_title_no_network)
                    .contentEquals(shadowOf((AlertDialog) dialog).getTitle()));
        }
        back(app);
        tap(app, R.id.profileButton);
        app.waitFor(ClientProfileActivity.class);
    }

    @Test
    public void newRelocationIsAnnouncedAndOpens() {
        app.loadSeed(seed(101, 501));
        assertTrue(app.launchWithStoredAccount() instanceof ClientMainActivity);
        app.idle(1000);

        // A second relocation starts on the server; the home page shows it when it comes back.
        app.loadSeed(seed(101, 501, 502));
        // Visiting the profile and going back returns to home, which is the point where the new
        // work order is noticed and NewWorkOrderActivity opens.
        tap(app, R.id.profileButton);
        app.waitFor(ClientProfileActivity.class);
        back(app);
        app.waitFor(NewWorkOrderActivity.class);
        waitForText(app, "Denver to Lisbon");
        // The view-relocation button switches home to the new work order and stores it as the
        // saved choice.
        app.click(app.currentActivity().getString(R.string.button_view_relocation));
        app.waitFor(ClientMainActivity.class);
        assertEquals(502, ProfileStore.shared.getClientWorkOrderID());
        assertEquals(502, WorkOrderIDStore.shared.getSavedWorkOrderID());
    }
}
