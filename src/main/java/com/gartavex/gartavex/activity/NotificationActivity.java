/*
 * Shows an in-app notification banner with a title and subtitle in a narrow window at the top of
 * the screen. The banner closes by itself after 5 seconds. A tap also closes it, first opening
 * click_action as a URI when one was given. isFinished is set by the overridden finish and keeps
 * the timer and repeated taps from acting after the screen has closed.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.ShoppingCartHelper;
import com.gartavex.gartavex.view.text.LabelView;

public class NotificationActivity extends BaseActivity {

    private LabelView title;
    private LabelView subtitle;

    private boolean isFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        View notification = findViewById(R.id.notification);
        title = (LabelView)findViewById(R.id.titleLabel);
        subtitle = (LabelView)findViewById(R.id.subtitleLabel);

        // Retrieve extras
        Bundle extras = this.getIntent().getExtras();
        String main_title = extras.getString("title");
        String main_subtitle = extras.getString("subtitle");
        final String click_action = extras.getString("click_action");
        title.setText(main_title);
        subtitle.setText(main_subtitle);

        // For inbox actions, cart-update listeners are notified half a second after the banner
        // appears.
        if (click_action != null && click_action.endsWith("/inbox")) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(() -> {
                NotificationCenter.shared.postNotification(ShoppingCartHelper.NOTIFICATION_CART_UPDATED, NotificationActivity.this);
            }, 500);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Two thirds of the display width; for example, 1080 px gives 720 px.
        int width = displaymetrics.widthPixels * 2 / 3;

        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP;
        // Clearing the dim flag leaves the screen behind the banner undimmed.
        params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.width = width;
        window.setAttributes(params);

        // Handler() binds to the current thread's looper, which is the main thread here.
        new Handler().postDelayed(() -> {
            if (!isFinished) {
                finish();
            }
        }, 5000);

        notification.setOnClickListener(v -> {
            if (isFinished) return;
            if (click_action != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(click_action));
                startActivity(intent);
            }
            finish();

        });
    }

    @Override
    public void finish() {
        isFinished = true;
        super.finish();
    }
}
