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

/** Issue 21, C5: the support tab and the home page's intercom-* links reach Intercom. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SupportJobTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        JobSteps.signOut();
    }

    @Test
    public void supportTabAndIntercomLinks() {
        JobSteps.seed(app, "chat.json");
        JobSteps.networkUp();
        JobSteps.allowPatch();
        app.launchWithStoredAccount();
        ClientMainActivity main = app.waitFor(ClientMainActivity.class);
        JobSteps.waitForText(app, "Moving checklist");
        List<Object> presented = Intercom.client().getPresented();
        int before = presented.size();
        assertEquals("101", Intercom.client().getUser().getUserId());
        assertEquals("Denver", Intercom.client().getAttributes().getCustomAttributes().get("destination"));

        JobSteps.tapTab(app, main, R.id.navigation_support);
        assertEquals("messenger", presented.get(before));

        JobSteps.tap(app, "Moving checklist");
        assertEquals("4242", ((IntercomContent.Article) presented.get(before + 1)).id);
        JobSteps.tap(app, "Housing guides");
        assertEquals("77", ((IntercomContent.HelpCenterCollections) presented.get(before + 2)).ids.get(0));
        JobSteps.tap(app, "How are we doing?");
        assertEquals("9", ((IntercomContent.Survey) presented.get(before + 3)).id);
        JobSteps.tap(app, "Take the tour");
        assertEquals("31", ((IntercomContent.Carousel) presented.get(before + 4)).id);
        JobSteps.tap(app, "Help center");
        assertEquals("messenger", presented.get(before + 5));
        assertTrue(main.findViewById(R.id.nav_view) != null);
    }
}
