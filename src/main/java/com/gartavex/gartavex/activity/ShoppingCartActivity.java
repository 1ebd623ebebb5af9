/*
 * Shows the user's open relocation-benefit order as a list of cart rows, with checkout, refresh
 * and item deletion. All network work goes through a ShoppingCartModel obtained from
 * ViewModelProvider, and the activity only reacts to its three LiveData streams: the orders, the
 * checkout result and the in-progress flag. Changes flow one way: user actions call the model, and
 * the model's LiveData updates rebuild the views. The checkout button is disabled whenever a
 * request is pending and is re-enabled only by a cart load that has items or by a failed checkout.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ShoppingCartModel;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.data.relocationbenefits.Order;
import com.gartavex.gartavex.data.relocationbenefits.OrderItem;
import com.gartavex.gartavex.data.relocationbenefits.Orders;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.ShoppingCartHelper;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.GartavexSVGImageView;
import com.gartavex.gartavex.view.SwipeToRefresh;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * The view fields are bound once in onCreate and read by the observer callbacks, so onCreate must
 * run before any LiveData value is delivered.
 */
public class ShoppingCartActivity extends BaseNetworkActivity {
    private LabelView subtitle;
    private LinearLayout cartContents;
    private SubmitButton checkout;
    private SwipeToRefresh swipeToRefresh;
    private LinearLayout emptyCartLayout;
    private LabelView itemsLabel;
    private ShoppingCartModel model;
    private SubmitButton previousOrders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shoppingcart);

        subtitle = findViewById(R.id.subtitle);
        cartContents = findViewById(R.id.cart_contents);
        checkout = findViewById(R.id.checkout);
        swipeToRefresh = findViewById(R.id.swipeToRefresh);
        emptyCartLayout = findViewById(R.id.emptyCartLayout);
        itemsLabel = findViewById(R.id.items);

        // A pull-to-refresh disables checkout until fresh orders arrive, so the user cannot check
        // out a cart that may be stale.
        swipeToRefresh.setOnRefreshListener(() -> {
            checkout.setEnabled(false);
            model.runNetworkRequest();
        });

        // Checkout stays disabled until setShoppingCart sees at least one item.
        checkout.setEnabled(false);
        checkout.setOnClickListener(view -> {
            checkout.setEnabled(false);
            model.doCheckout();
        });

        previousOrders = findViewById(R.id.previousOrders);
        previousOrders.setOnClickListener(view -> { openPreviousOrders(); } );

        SubmitButton previousOrders2 = findViewById(R.id.previousOrders2);
        previousOrders2.setOnClickListener(view -> { openPreviousOrders(); } );

        // The list and the empty-cart panel are cleared before any data is shown, so the layout's
        // placeholder state never appears.
        cartContents.removeAllViews();
        subtitle.setText("");
        emptyCartLayout.setVisibility(View.GONE);

        // The model is scoped to this activity through ViewModelProvider, so it and its LiveData
        // survive a rotation, and a running request is not restarted.
        model = new ViewModelProvider(this).get(ShoppingCartModel.class);
        addFailureObserver(model);

        // Each observer is followed by a direct call with the current value, so cached data is
        // applied while onCreate is still running; every handler ignores null.
        model.getOrdersData().observe(this, orders -> { setShoppingCart(orders); });
        setShoppingCart(model.getOrdersData().getValue());

        model.getCheckoutResultData().observe(this, checkoutStatus -> { processCheckout(checkoutStatus); });
        // On a rotation, LiveData redelivers the last checkout result, and processCheckout clears
        // it so the result is handled only once.
        processCheckout(model.getCheckoutResultData().getValue());

        model.getProcessingLiveData().observe(this, inProgress -> { setInProgress(inProgress); });
        setInProgress(model.getProcessingLiveData().getValue());

        // A cart change reported from elsewhere in the app triggers a reload through the model.
        NotificationCenter.shared.addObserver(this, ShoppingCartHelper.NOTIFICATION_CART_UPDATED, notification -> {
            model.runNetworkRequest();
        });
    }

    /**
     * A null flag counts as not in progress, so the refresh spinner stops.
     */
    private void setInProgress(Boolean inProgress) {
        swipeToRefresh.setRefreshing((inProgress != null ? inProgress : false));
    }

    /**
     * Rebuilds the whole list on every update, with no diffing. A null Orders value is ignored and
     * the current UI is kept, while an order with no items or no open order shows the empty state.
     * For example, 3 items give "Your cart contains 3 relocation benefits." and enable checkout.
     */
    private void setShoppingCart(Orders orders) {
        if (orders == null) return;

        Order order = orders.getOpenOrder();
        // A missing open order and a null items array both count as 0 items.
        OrderItem items[] = order == null ? null : order.items;
        int itemCount = items == null ? 0 : items.length;

        if (itemCount == 0) {
            subtitle.setVisibility(View.INVISIBLE);
            emptyCartLayout.setVisibility(View.VISIBLE);
            checkout.setEnabled(false);
            itemsLabel.setVisibility(View.GONE);
            // Only the previousOrders button is hidden here; previousOrders2 is never toggled by
            // this method.
            previousOrders.setVisibility(View.GONE);
        } else if (itemCount == 1) {
            subtitle.setVisibility(View.VISIBLE);
            emptyCartLayout.setVisibility(View.INVISIBLE);
            subtitle.setText("Your cart contains 1 relocation benefit.");
            checkout.setEnabled(true);
            itemsLabel.setVisibility(View.VISIBLE);
            previousOrders.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            emptyCartLayout.setVisibility(View.INVISIBLE);
            subtitle.setText("Your cart contains " + itemCount + " relocation benefits.");
            checkout.setEnabled(true);
            itemsLabel.setVisibility(View.VISIBLE);
            previousOrders.setVisibility(View.VISIBLE);
        }

        // Old rows are removed before new ones are added, so rows are never duplicated when the
        // same orders arrive twice.
        cartContents.removeAllViews();
        if (items != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            int densityR = getResources().getDisplayMetrics().densityDpi;

            for (OrderItem item: items) {
                // The row is inflated with a null parent, so its XML root layout params are
                // dropped; the explicit MATCH_PARENT/WRAP_CONTENT params below restore full-width
                // rows.
                View v = inflater.inflate(R.layout.cell_cart_item, null);
                LabelView mTitle = v.findViewById(R.id.title);
                LabelView mSubtitle = v.findViewById(R.id.subtitle);
                GartavexSVGImageView mIcon = v.findViewById(R.id.icon);

                mTitle.setText(item.sku.name);
                // The provider name is the default row subtitle; a lump-sum option replaces it
                // with its display amount.
                String subtitle = item.sku.serviceProviderName;
                if ((item.options != null) && (item.options.lumpSum != null)) {
                    subtitle = item.options.lumpSum.displayAmount;
                }

                mSubtitle.setText(subtitle);

                // The SKU icon color passes through ColorUtils.darkModeIfNeeded before the SVG is
                // loaded and tinted.
                int color = ColorUtils.darkModeIfNeeded(item.sku.icon.color);
                mIcon.loadSVG(item.sku.icon.getIconURL(), color);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                v.setLayoutParams(params);

                cartContents.addView(v);

                v.setOnClickListener(theView -> {
                });

                // A long press captures the same open order and item used to build this row, so a
                // delete always targets the order that was on screen.
                v.setOnLongClickListener(theView -> {
                    doContextMenu(order, item, v);
                    return true;
                });
            }
        }
    }

    /**
     * Builds an action sheet titled with the provider and SKU names and offering delete or cancel.
     * Delete hands the order and item to the model, and the cart then refreshes through the orders
     * LiveData.
     */
    private void doContextMenu(final Order order, final OrderItem item, View view) {
        ActionSheetBuilder builder = new ActionSheetBuilder(this);
        builder.setTitle(item.sku.serviceProviderName);
        builder.setSubtitle(item.sku.name);

        builder.addDestructiveButton(R.string.action_button_delete_cart_item, new ActionSheetBuilder.OnClickListener() {
            public void onClick() {
                model.deleteCartItem(order, item);
            }
        });

        builder.setCancelButton(R.string.button_cancel, null);

        builder.show();
    }

    /**
     * Both previous-orders buttons open the orders inbox through the app's internal URL
     * dispatcher.
     */
    private void openPreviousOrders() {
        URLDispatcher.shared.openURL("gartavex://inbox/order",this);
    }

    /**
     * Handles a checkout result once. On success it opens CheckoutCompleteActivity with the new
     * order's id under "order_id" and finishes this screen. On failure it only re-enables
     * checkout.
     */
    private void processCheckout(ShoppingCartModel.CheckoutStatus status) {
        if (status == null) return;
        // The result is cleared before it is acted on, so a later re-observation does not start
        // the completion screen a second time.
        model.getCheckoutResultData().setValue(null);
        if (status.successful) {
            Intent checkoutCompleteIntent = new Intent(this, CheckoutCompleteActivity.class);

            int orderId = status.order.id;

            Bundle extras = new Bundle();
            extras.putInt("order_id", orderId);

            checkoutCompleteIntent.putExtras(extras);

            startActivity(checkoutCompleteIntent);

            // The cart screen is finished so that Back from the completion screen does not return
            // to an already checked-out cart.
            ShoppingCartActivity.this.finish();
        } else {
            checkout.setEnabled(true);
        }
    }
}
