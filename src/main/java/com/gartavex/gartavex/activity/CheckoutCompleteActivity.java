/*
 * Shows the order-complete screen with the order number from the "order_id" extra, and posts a
 * cart-updated notification whenever the screen finishes.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.ShoppingCartHelper;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;

public class CheckoutCompleteActivity extends BaseNetworkActivity {

    private LabelView line2;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // we set the view
        setContentView(R.layout.activity_checkoutcomplete);

        Bundle extras = getIntent().getExtras();
        int orderNumber = extras.getInt("order_id", 0);

        line2 = findViewById(R.id.line2);
        // A missing "order_id" defaults to 0, which hides the order line instead of showing "Order
        // # 0".
        if (orderNumber == 0) {
            line2.setVisibility(View.GONE);
        } else {
            line2.setText("Order # " + orderNumber);
        }

        SubmitButton done = findViewById(R.id.done);
        done.setOnClickListener((v) ->
        {
            finish();
        });
    }

    /**
     * Posting after super.finish() means every path that closes through finish(), including the
     * Done button, tells cart listeners to refresh.
     */
    @Override
    public void finish()
    {
        super.finish();

        NotificationCenter.shared.postNotification(ShoppingCartHelper.NOTIFICATION_CART_UPDATED, this);
    }
}
