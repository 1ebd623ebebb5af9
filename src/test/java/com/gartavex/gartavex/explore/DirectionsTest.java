package com.gartavex.gartavex.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** gartavex://directions links hand an address or coordinates to a maps app. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DirectionsTest {
    /**
     * A fresh harness for each test, which loads the seed before signing in.
     */
    private final AppHarness app = new AppHarness();

    @Test
    public void homeLinkAsksAMapsAppForDirectionsToTheAddress() {
        app.loadSeed(Taps.seed());
        ClientMainActivity main = app.signIn();
        app.waitUntil("home links", () -> app.texts().contains("Directions to the office"));
        Intent maps = Taps.clickOutward(Taps.showing(app, "Directions to the office"));
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The address arrives in the maps URL with its spaces turned into plus signs and its comma
        // kept.
        assertEquals("http://maps.google.com/maps?api=1&daddr=1600+Pennsylvania+Ave,+Denver", maps.getDataString());
    }

    @Test
    public void linkWithCoordinatesOpensMapsAndOneWithoutNumbersIsDropped() {
        app.loadSeed(Taps.seed());
        app.signIn();
        Intent maps = Taps.followLink("gartavex://directions?lat=39.7392&lon=-104.9903");
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?api=1&daddr=39.7392,-104.9903", maps.getDataString());

        // A lat that is not a number yields no intent, so followLink returns null instead of
        // opening maps with a bad destination.
        assertNull(Taps.followLink("gartavex://directions?lat=north&lon=-104.9903"));
    }
}
