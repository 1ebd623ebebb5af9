/*
 * Drives the signed-in client app through its support tab and the home page's help links, and
 * checks each tap by reading the Intercom client's list of presented pages. The test seeds the
 * chat data and waits for the home page. It then waits for the Intercom user and attributes to
 * arrive. Each tap must add exactly one entry to the presented list, so every check reads the
 * index just past the previous one, counted from a size taken before the first tap. tearDown signs
 * out after every test.
 */
package com.gartavex.gartavex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;
import com.twilio.conversations.ConversationsService;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.IntercomContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

/** The support tab and the home page's intercom-* links reach Intercom. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SupportJobTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        JobSteps.signOut(app);
    }

    /** The page Intercom shows n-th, once it shows it. */
    private Object shown(int n) {
        // The same live list is polled. Waiting until its size exceeds n guarantees that index n
        // exists, so get cannot throw.
        List<Object> presented = Intercom.client().getPresented();
        app.waitUntil("Intercom's page " + n, () -> presented.size() > n);
        return presented.get(n);
    }

    @Test
    public void supportTabAndIntercomLinks() {
        JobSteps.seed(app, "chat.json");
        app.launchWithStoredAccount();
        ClientMainActivity main = app.waitFor(ClientMainActivity.class);
        JobSteps.waitForText(app, "Moving checklist");
        // IntercomState signs the user in and sends the work order's attributes once they load.
        app.waitUntil("Intercom user", () -> Intercom.client().getUser() != null && Intercom.client().getAttributes() != null);
        // Pages presented during launch are counted here so that the indices below are relative to
        // them. For example, if two pages were already shown, the support tab's page is read at
        // index 2.
        int before = Intercom.client().getPresented().size();
        assertEquals("101", Intercom.client().getUser().getUserId());
        assertEquals("Denver", Intercom.client().getAttributes().getCustomAttributes().get("destination"));

        JobSteps.tapTab(app, main, R.id.navigation_support);
        // The messenger shows up in the list as the plain string "messenger", not as a typed
        // content object.
        assertEquals("messenger", shown(before));

        JobSteps.tap(app, "Moving checklist");
        // The cast checks the kind of content as well as its id. If the tap opened another kind,
        // the test fails with a ClassCastException.
        assertEquals("4242", ((IntercomContent.Article) shown(before + 1)).id);
        JobSteps.tap(app, "Housing guides");
        assertEquals("77", ((IntercomContent.HelpCenterCollections) shown(before + 2)).ids.get(0));
        JobSteps.tap(app, "How are we doing?");
        assertEquals("9", ((IntercomContent.Survey) shown(before + 3)).id);
        JobSteps.tap(app, "Take the tour");
        assertEquals("31", ((IntercomContent.Carousel) shown(before + 4)).id);
        JobSteps.tap(app, "Help center");
        // The help center link opens the messenger again, the same as the support tab.
        assertEquals("messenger", shown(before + 5));
        assertTrue(main.findViewById(R.id.nav_view) != null);
    }
}
