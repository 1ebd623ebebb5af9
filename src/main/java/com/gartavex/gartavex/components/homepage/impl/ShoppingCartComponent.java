/*
 * Shows a cart button on the home page, with a badge counting the open order items for the current
 * work order. The count is refreshed on refreshContents and each time the cart-updated
 * notification fires. The observer is added in the constructor and removed in closeComponent. A
 * tap runs the Runnable given to onClickEvent. inflate must run before addToParent or getRootView
 * return anything useful.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.View;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.relocationbenefits.Orders;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.ShoppingCartHelper;
import com.gartavex.gartavex.view.buttons.CountingImageButton;

import org.json.JSONObject;

public class ShoppingCartComponent extends HomePageViewComponent {

    private View rootView;
    /**
     * Null until onClickEvent is called, and taps do nothing until then.
     */
    private Runnable clickEvent;
    private CountingImageButton cartButton;

    public ShoppingCartComponent(String apikey, NewClientHomePageFragment fragment) {
        super(apikey, fragment);

        // The observer is registered before inflate, so an update can finish while cartButton is
        // still null, which is why the success handler checks for it.
        NotificationCenter.shared.addObserver(this, ShoppingCartHelper.NOTIFICATION_CART_UPDATED,
            notification -> updateCartCount());
    }

    public void inflate() {

        // Inflated with no parent; addToParent attaches it later and sets its layout params.
        rootView = getInflater().inflate(R.layout.home_shoppingcart, null);

        // Set up event

        cartButton = (CountingImageButton) rootView.findViewById(R.id.cartButton);
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (clickEvent != null)
                    clickEvent.run();
            }
        });
    }

    public View getRootView() {
        return rootView;
    }

    public void onClickEvent(Runnable runnable) { clickEvent = runnable; }

    public void addToParent(LinearLayout parentView) {
        parentView.addView(rootView);
        LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(lp);
    }

    @Override
    public void refreshContents(HomePageComponent contents) {
        updateCartCount();
    }

    private void updateCartCount() {
        WorkOrderData workOrder = api.getWorkOrder();
        // With no work order, no request is made and the badge keeps its current count.
        if (workOrder == null) {
            return;
        }

        // Asks for up to 999 open orders in one page, including their order items' skus. For
        // example, work order 42 gives filter[work_order_id]=42.
        String urlPath = "orders?per_page=999&filter[status]=open&filter[work_order_id]=" + workOrder.getId() + "&include=orderItems.sku";

        api.componentRequest(this, "GET", urlPath, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject obj) {
                Orders orders = new Orders(obj);
                // The badge shows the number of open items across these orders, not the number of
                // orders.
                int orderItems = orders.getOpenItems().length;

                if (cartButton != null)
                    cartButton.setCount(orderItems);
            }

            @Override
            public void failure(NetworkError nw) {
                // On failure the badge is left unchanged.
                parentFragment.handleNetworkError(nw, null);
            }
        });
    }

    @Override
    public void closeComponent() {
        super.closeComponent();
        NotificationCenter.shared.removeObserver(this);
    }
}
