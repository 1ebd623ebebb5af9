/*
 * Exercises relocation-benefit purchasing: tapping benefit rows on the home page, adding SKUs to
 * the open order, viewing and editing the cart, and checking out. Every test starts from the
 * cart.json seed, signed in, with the home page showing its benefits and a cart count of 2, and
 * the After step closes all screens. Results are read back from the server's orders collection
 * through stored and items, which re-parse the document's text so the assertions use org.json
 * whatever classes the server keeps. The seeded open order is 31 and starts with two items.
 */
package com.gartavex.gartavex.benefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.CheckoutCompleteActivity;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.LeadActivity;
import com.gartavex.gartavex.activity.PlaceholderActivity;
import com.gartavex.gartavex.activity.ShoppingCartActivity;
import com.gartavex.gartavex.activity.WebViewActivity;
import com.gartavex.gartavex.home.Screen;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Relocation-benefit SKUs into the cart through the home page's sku links, the cart, checkout. */
@RunWith(ProvidersTestRunner.class)
public class BenefitsCartTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void signIn() {
        // The seed is loaded before signIn, so the first requests already see the cart data.
        Screen.loadSeed(app, "src/test/resources/seeds/cart.json");
        app.signIn();
        Screen.waitForText(app, "Relocation benefits");
        // The page's later loads build its rows again; the cart's count comes last.
        app.waitUntil("cart count", () -> Screen.byId(app.currentActivity(), R.id.cartButton) != null
                && ReflectionHelpers.<Integer>getField(Screen.byId(app.currentActivity(), R.id.cartButton), "count") == 2);
        // settle lets the remaining work finish before any test taps.
        app.settle();
    }

    @After
    public void closeScreens() {
        Screen.closeAll(app);
    }

    /** What the server stored at the path: the items of its collection. */
    private static JSONArray stored(String path) {
        Object doc = AppHarness.server().document(path); // the server's own JSON classes: read as text
        try {
            // A missing document counts as an empty collection, so polling callers see length 0
            // instead of an error; a document without a data array still throws.
            return doc == null ? new JSONArray() : new JSONObject(doc.toString()).getJSONArray("data");
        } catch (org.json.JSONException e) {
            // A JSON error becomes an AssertionError that names the path, so it fails the test
            // without callers needing a throws clause.
            throw new AssertionError(path, e);
        }
    }

    /** The items of the stored order. */
    private static JSONArray items(int orderID) {
        JSONArray orders = stored("orders");
        for (int i = 0; i < orders.length(); i++) {
            // optInt gives 0 when an entry has no id, so such an entry never matches a real order
            // id.
            if (orders.optJSONObject(i).optInt("id") == orderID) {
                return orders.optJSONObject(i).optJSONArray("items");
            }
        }
        // An order that is not stored fails the test instead of returning null to the caller.
        throw new AssertionError("no order " + orderID);
    }

    /** The cart button shows the open order; checkout submits it and shows its number. */
    @Test
    public void reviewTheCartAndCheckOut() {
        Screen.tap(app, Screen.byId(app.currentActivity(), R.id.cartButton));
        ShoppingCartActivity cart = app.waitFor(ShoppingCartActivity.class);
        // The heading's count is the seeded two items.
        Screen.waitForText(app, "Your cart contains 2 relocation benefits.");
        assertTrue(Screen.texts(cart).containsAll(java.util.Arrays.asList("Moving boxes", "Boxco", "Storage unit", "$300.00")));

        Screen.tap(app, cart.findViewById(R.id.checkout));
        CheckoutCompleteActivity done = app.waitFor(CheckoutCompleteActivity.class);
        Screen.waitForText(app, "Order # 31");
        Screen.tap(app, done.findViewById(R.id.done));
        app.waitFor(ClientMainActivity.class);
        // The first stored order now has status submitted after checkout.
        assertEquals("submitted", stored("orders").optJSONObject(0).optString("status"));
    }

    /** An order item the server sends without its SKU: the cart still opens with its other items. */
    @Test
    public void cartOpensWithAnItemWithoutItsSku() throws Exception {
        JSONObject seed = Screen.seedFile("src/test/resources/seeds/cart.json");
        // Appends a third item, id 3, of type link, with no sku field.
        seed.getJSONObject("documents").getJSONObject("orders").getJSONArray("data").getJSONObject(0)
                .getJSONArray("items").put(new JSONObject().put("id", 3).put("quantity", 1).put("type", "link"));
        Screen.loadSeed(app, seed);
        Network.shared.flushCaches(); // the orders are kept for five minutes; the support page's "clear cache" drops them

        Screen.tap(app, Screen.byId(app.currentActivity(), R.id.cartButton));
        ShoppingCartActivity cart = app.waitFor(ShoppingCartActivity.class);
        // The item without a SKU still counts toward three, while the known items are all shown.
        Screen.waitForText(app, "Your cart contains 3 relocation benefits.");
        assertTrue(Screen.texts(cart).containsAll(java.util.Arrays.asList("Moving boxes", "Boxco", "Storage unit", "$300.00")));
    }

    /** A link SKU, added to the cart: the open order holds the item with its options. */
    @Test
    public void linkSkuGoesIntoTheCart() throws Exception {
        Screen.tap(app, "Storage unit");
        Screen.waitForText(app, "Add to Cart");
        Screen.tap(app, "Add to Cart");
        // Adding to the cart is asynchronous, so this polls until order 31 holds three items; the
        // new one is appended at index 2.
        app.waitUntil("cart item", () -> items(31).length() == 3);
        JSONObject item = items(31).getJSONObject(2);
        assertEquals("4", item.getString("sku_id"));
        assertEquals(501, item.getInt("work_order_id"));
        assertEquals(1, item.getInt("quantity"));
        // The SKU's options are saved with the item, here months 3.
        assertEquals(3, item.getJSONObject("options").getInt("months"));
        app.waitUntil("toast", () -> "Added to cart".equals(Screen.toastText()));
    }

    /** A code SKU bought at once: express checkout, then its order number. */
    @Test
    public void codeSkuCheckoutNow() throws Exception {
        Screen.tap(app, "Language lessons");
        Screen.waitForText(app, "Checkout Now");
        Screen.tap(app, "Checkout Now");
        app.waitFor(CheckoutCompleteActivity.class);
        // Express checkout creates a separate order; index 2 means the two orders already in the
        // collection come before it.
        JSONObject order = stored("orders").getJSONObject(2);
        assertEquals("submitted", order.getString("status"));
        assertEquals("5", order.getJSONArray("items").getJSONObject(0).getString("sku_id"));
        // The number on screen is the new order's id, not 31.
        Screen.waitForText(app, "Order # " + order.getInt("id"));
    }

    /** A package purchase opens its product's purchase page; a product with none says so. */
    @Test
    public void packagePurchaseOpensThePurchasePage() {
        Screen.tap(app, "Car rental");
        Screen.tap(app, "Checkout Now");
        String none = app.currentActivity().getString(R.string.error_no_purchase_url);
        // Car rental has no purchase URL, so only a toast appears and no page opens.
        app.waitUntil("no purchase page", () -> none.equals(Screen.toastText()));

        Screen.tap(app, "Moving package");
        Screen.tap(app, "Checkout Now");
        WebViewActivity page = app.waitFor(WebViewActivity.class);
        // Moving package's purchase page URL ends in /purchase/12.
        assertTrue(page.getIntent().getStringExtra("url").endsWith("/purchase/12"));
    }

    /** A lead's questions: submit stays off until the required one is answered; the answers go with the item. */
    @Test
    public void leadAnswersGoIntoTheCart() throws Exception {
        Screen.tap(app, "Home finding");
        LeadActivity lead = app.waitFor(LeadActivity.class);
        Screen.waitForText(app, "Bedrooms");
        View submit = lead.findViewById(R.id.request_button);
        // Submit starts disabled because the required Bedrooms field is empty.
        assertFalse(submit.isEnabled());

        // The first EditText in the lead screen is taken as the Bedrooms field.
        EditText bedrooms = (EditText) Screen.views(lead).stream().filter(v -> v instanceof EditText).findFirst().get();
        bedrooms.setText("3");
        // Submit is enabled after the text changes, so this polls for it.
        app.waitUntil("submit on", submit::isEnabled);
        Screen.tap(app, submit);
        Screen.waitForText(app, "Add to Cart");
        Screen.tap(app, "Add to Cart");
        app.waitFor(ShoppingCartActivity.class);
        app.waitUntil("cart item", () -> items(31).length() == 3);

        JSONObject item = items(31).getJSONObject(2);
        assertEquals("6", item.getString("sku_id"));
        // Answers are stored per form field; 601 is the Bedrooms field id, and the typed "3" is
        // saved as the number 3.
        JSONObject answer = item.getJSONArray("answers").getJSONObject(0);
        assertEquals(601, answer.getInt("form_field_id"));
        assertEquals(3, answer.getInt("value"));
    }

    /** A long press on a cart item removes it from the order on the server. */
    @Test
    public void removeAnItemFromTheCart() {
        Screen.tap(app, Screen.byId(app.currentActivity(), R.id.cartButton));
        ShoppingCartActivity cart = app.waitFor(ShoppingCartActivity.class);
        Screen.waitForText(app, "$300.00");
        // A long press on the item showing $300.00 brings up the remove option.
        app.longPress(Screen.find(cart, "$300.00"));
        Screen.waitForText(app, "Remove from Cart");
        Screen.tap(app, "Remove from Cart");
        app.waitUntil("item removed", () -> items(31).length() == 1);
        // Only item 1 remains, so the $300.00 row was the other seeded item.
        assertEquals(1, items(31).optJSONObject(0).optInt("id"));
    }

    /** The cart link of a page opens the cart over the home tab. */
    @Test
    public void cartLinkOpensTheCart() {
        // View cart is a link on the home page, separate from the cart button.
        Screen.tap(app, "View cart");
        app.waitFor(ShoppingCartActivity.class);
        Screen.waitForText(app, "Moving boxes");
    }

    /** A SKU of a kind the app doesn't know opens the placeholder page with what the link carried. */
    @Test
    public void unknownSkuKindOpensThePlaceholder() {
        Screen.tap(app, "Gift card");
        PlaceholderActivity placeholder = app.waitFor(PlaceholderActivity.class);
        String shown = Screen.texts(placeholder).get(0);
        // The placeholder's first text lists what the link carried as name = value pairs; the
        // shown text is passed as the failure message.
        assertTrue(shown, shown.contains("sku = 7") && shown.contains("type = voucher"));
    }
}
