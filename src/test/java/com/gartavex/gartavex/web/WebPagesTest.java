package com.gartavex.gartavex.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.activity.LegalActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.fragment.DocumentWebFragment;
import com.gartavex.gartavex.fragment.ExpenseWebFragment;
import com.gartavex.gartavex.home.Screen;
import com.gartavex.gartavex.network.OAuthTokenStore;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** In-app web pages, the documents and expenses tabs, legal pages. */
@RunWith(ProvidersTestRunner.class)
public class WebPagesTest {
    private final AppHarness app = new AppHarness();
    private ClientMainActivity main;
    private String host;

    @Before
    public void signIn() {
        Screen.loadSeed(app, "src/test/resources/seeds/web.json");
        main = app.signIn();
        Screen.waitForText(app, "Your move");
        host = "https://localhost:" + AppHarness.server().getPort();
    }

    @After
    public void closeScreens() {
        Screen.closeAll(app);
    }

    private WebView loaded(Activity activity, String url) {
        WebView web = AppHarness.findView(activity, WebView.class);
        app.waitUntil(url, () -> url.equals(shadowOf(web).getLastLoadedUrl()));
        return web;
    }

    private static String token() {
        return "localStorage.setItem('gartavex_access_token','" + OAuthTokenStore.shared.getAuthToken() + "');";
    }

    /** A page of the app's own host: the token only for its own resources; back, forward, reload, share. */
    @Test
    public void inAppPageWithTheTokenAndItsControls() {
        Screen.tap(app, "Moving guide");
        WebViewActivity page = app.waitFor(WebViewActivity.class);
        String first = host + "/guides/moving";
        WebView web = loaded(page, first);
        ShadowHistory.push(web, first);
        assertEquals(View.GONE, page.findViewById(R.id.favorite).getVisibility());
        assertNotNull(ReflectionHelpers.getField(page.findViewById(R.id.refresh), "drawable"));
        assertNotNull(ReflectionHelpers.getField(page.findViewById(R.id.share), "drawable"));

        // What the WebView does as the page loads its resources and the user follows a link in it.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onLoadResource(web, "https://cdn.example.org/lib.js");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        client.onLoadResource(web, host + "/guides/app.js");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(token()));
        String second = host + "/guides/packing";
        assertFalse(client.shouldOverrideUrlLoading(web, second));
        web.loadUrl(second);
        ShadowHistory.push(web, second);

        Screen.touch(app, page.findViewById(R.id.back));
        app.idle(50);
        assertEquals(first, web.getUrl());
        Screen.touch(app, page.findViewById(R.id.next));
        app.idle(50);
        assertEquals(second, web.getUrl());
        Screen.touch(app, page.findViewById(R.id.refresh));
        app.idle(50);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        Screen.touch(app, page.findViewById(R.id.share));
        Intent chooser = Screen.awaitStarted(app, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(first, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A PDF link goes to an outside viewer, not to the in-app page. */
    @Test
    public void pdfGoesToAnOutsideViewer() {
        Screen.press(main, "Lease");
        Intent viewer = Screen.awaitStarted(app, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/pdf", viewer.getType());
        assertEquals(host + "/files/lease.pdf", viewer.getDataString());
        assertTrue(app.idle(200) instanceof ClientMainActivity);
    }

    /** The documents and expenses tabs load their portals for the work order's company, with the token. */
    @Test
    public void documentsAndExpensesTabsLoadTheirPortals() {
        app.click("Documents");
        app.waitUntil("documents", () -> Screen.shownFragment(main, R.id.fragment_container) instanceof DocumentWebFragment);
        String documents = Secrets.shared().getEndpointDocument().replace("$(company_id)", "9");
        WebView web = loaded(main, documents);
        shadowOf(web).getWebViewClient().onLoadResource(web, documents);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(token()));
        // The portal has the app's bridge; a link to another site takes it away before that site loads.
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://outside.example.org/"));
        assertNull(shadowOf(web).getJavascriptInterface("Android"));

        app.click("Expenses");
        app.waitUntil("expenses", () -> Screen.shownFragment(main, R.id.fragment_container) instanceof ExpenseWebFragment);
        loaded(main, Secrets.shared().getEndpointExpense().replace("$(company_id)", "9"));
    }

    /** The expense page's file input opens a chooser; the file picked there goes back to the page, not to the hidden documents page. */
    @Test
    public void expensePageFileChooser() {
        app.click("Documents");
        app.waitUntil("documents", () -> Screen.shownFragment(main, R.id.fragment_container) instanceof DocumentWebFragment);
        app.click("Expenses");
        app.waitUntil("expenses", () -> Screen.shownFragment(main, R.id.fragment_container) instanceof ExpenseWebFragment);
        String expenses = Secrets.shared().getEndpointExpense().replace("$(company_id)", "9");
        WebView web = loaded(main, expenses);
        Uri[][] picked = new Uri[1][];
        // The page's file input is tapped: the WebView asks the app's chrome client.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null);
        Intent chooser = Screen.awaitStarted(app, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());

        Uri receipt = Uri.parse("content://media/external/images/12");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(receipt));
        app.idle(50);
        assertArrayEquals(new Uri[] {receipt}, picked[0]);
    }

    /** From the profile's legal row: privacy, terms and licences open in the in-app page. */
    @Test
    public void legalPagesOpenInTheWebPage() {
        Screen.tap(app, Screen.byId(main, R.id.profileButton));
        ClientProfileActivity profile = app.waitFor(ClientProfileActivity.class);
        Screen.tap(app, profile.findViewById(R.id.legalRow));
        LegalActivity legal = app.waitFor(LegalActivity.class);
        int[] rows = {R.id.privacyPolicyRow, R.id.tncRow, R.id.thirdRow};
        String[] urls = {Secrets.shared().getEndpointPrivacy(), Secrets.shared().getEndpointTnC(),
                Secrets.shared().getEndpointThirdPartyLicenses()};
        for (int i = 0; i < rows.length; i++) {
            Screen.tap(app, legal.findViewById(rows[i]));
            WebViewActivity page = app.waitFor(WebViewActivity.class);
            loaded(page, urls[i]);
            page.finish();
            app.waitFor(LegalActivity.class);
        }
    }

    /** The WebView's own record of the pages it showed (Robolectric keeps none unless told). */
    private static final class ShadowHistory {
        static void push(WebView web, String url) {
            shadowOf(web).pushEntryToHistory(url);
        }
    }
}
