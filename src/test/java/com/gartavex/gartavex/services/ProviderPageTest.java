/*
 * Signs in with the services seed, opens one provider's page and exercises it by its shown texts.
 * The favourite button is toggled on and then off, and the stored favorites document is checked to
 * be an empty list. The test then moves between the Support and Overview tabs and opens the
 * new-booking date screen.
 */
package com.gartavex.gartavex.services;

import android.view.View;
import android.widget.ImageButton;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.NewBookingDateActivity;
import com.gartavex.gartavex.activity.ServiceActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(ProvidersTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProviderPageTest {
    private final AppHarness app = new AppHarness();
    private final Screen screen = new Screen(app);

    @Test
    public void explore() {
        // Loaded straight from the file path, with no change to its documents.
        app.loadSeed("src/test/resources/seeds/services.json");
        app.signIn();
        screen.waitForText("Mile High Movers");
        screen.tap("Mile High Movers");
        ServiceActivity page = app.waitFor(ServiceActivity.class);
        screen.waitForText("Packing");
        System.out.println("SERVICE " + screen.texts());
        ImageButton fav = page.findViewById(R.id.favoriteButton);
        System.out.println("FAV vis=" + fav.getVisibility() + " sel=" + fav.isSelected());
        // The first click favourites the provider; each click is followed by a second of idling so
        // the server round trip completes.
        app.click(fav);
        app.idle(1000);
        System.out.println("FAV vis=" + fav.getVisibility() + " sel=" + fav.isSelected() + " doc=" + AppHarness.server().document("users/101/favorites"));
        // Unfavourited: that favorite goes, the list stays.
        app.click(fav);
        app.idle(1000);
        // The document is compared as text: an object whose data member is an empty array.
        org.junit.Assert.assertEquals("{\"data\":[]}", String.valueOf(AppHarness.server().document("users/101/favorites")));
        screen.tap("Support");
        app.idle(3000);
        System.out.println("SUPPORT " + screen.texts() + " container=" + page.findViewById(R.id.fragment_container).getVisibility());
        screen.tap("Overview");
        app.idle(500);
        // Tapping the booking button opens the date screen, which the next line waits for.
        screen.tap("Book a move");
        app.waitFor(NewBookingDateActivity.class);
        app.idle(2000);
        System.out.println("DATE " + screen.texts());
        app.screenshot("s1-date");
    }
}
