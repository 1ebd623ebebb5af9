/*
 * Common base for the app's screens. It tracks how many instances are resumed and in what order,
 * redraws views when a theme-update broadcast arrives, reports screens and events to analytics,
 * and routes activity and permission results through a shared registry first. The static counter
 * and list are shared by every instance and stay correct only if each subclass calls through to
 * onResume and onPause. A count change from 0 to 1 or from 1 to 0 posts application active or
 * inactive notifications.
 */
package com.gartavex.gartavex.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.ActivityResultRegistry;
import com.gartavex.gartavex.utils.AnalyticsUtil;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.LinkedList;

public class BaseActivity extends AppCompatActivity {
    /**
     * Resumed activities in the order they resumed; onResume adds and onPause removes, so the
     * first entry is the earliest one still resumed.
     */
    private static final LinkedList<BaseActivity> appActivityStack = new LinkedList<>();
    public final static Properties EMPTY_PROPERTIES = new Properties();

    /**
     * Number of resumed instances; above zero means some screen of the app is in the foreground.
     */
    private static int activityActiveCount = 0;

    private BroadcastReceiver themeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    // A theme broadcast only triggers a redraw; the intent's contents are not
                    // read.
                    refreshViews();
            }
        };
        IntentFilter filter = new IntentFilter(Constants.UPDATETHEME);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiverInternal(themeReceiver, filter);
    }

    protected void registerReceiverInternal(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 a runtime-registered receiver must state whether other apps may send to
        // it; NOT_EXPORTED limits it to this app's broadcasts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(receiver, filter);

    }

    static public boolean isApplicationActive () {
        return activityActiveCount > 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(themeReceiver);
    }

    private static void invalidateRecursive(View target) {
        if (target == null) return;
        // postInvalidate may be called from any thread, and the walk reaches every descendant so
        // each one repaints with the new theme.
        target.postInvalidate();
        if (target instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) target;
            for (int i = 0;i < group.getChildCount();i++)
                invalidateRecursive(group.getChildAt(i));
        }
    }

    protected void refreshViews() {
        View contentView = findViewById(android.R.id.content);
        invalidateRecursive(contentView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityActiveCount++;
        // Because the old screen pauses before the new one resumes, moving between screens briefly
        // drops the count to zero and posts both the inactive and active notifications.
        if (activityActiveCount == 1)
            NotificationCenter.shared.postNotification("Notification.ApplicationActive", this);
        Analytics analytics = MainApplication.getAnalytics();
        if (analytics != null) {
            Properties properties = getScreenProperties();
            // A subclass can return null from getScreenProperties to skip the automatic screen
            // event.
            if (properties != null)
                analytics.screen(AnalyticsUtil.truncatePath(getClass().getName()), properties);
        }
        appActivityStack.add(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityActiveCount--;
        if (activityActiveCount == 0)
            NotificationCenter.shared.postNotification("Notification.ApplicationInactive", this);
        appActivityStack.remove(this);
    }

    /**
     * Null when no screen is resumed.
     */
    static public final BaseActivity getRootActivity() {
        if (appActivityStack.size() == 0)
            return null;
        return appActivityStack.getFirst();
    }

    protected Properties getScreenProperties() {
        return EMPTY_PROPERTIES;
    }

    public void fatalStartupError(@StringRes int messageId) {
        // No dialog is shown for an activity that is already closing.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_title);
        builder.setMessage(messageId);
        // The dialog cannot be dismissed; the only way out is OK, which restarts at
        // WelcomeActivity in a fresh task.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> {
            Intent intent = new Intent(BaseActivity.this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void analyticsShowScreen(Properties properties) {
        Analytics analytics = MainApplication.getAnalytics();
        if (analytics == null) return;
        analytics.screen(AnalyticsUtil.truncatePath(getClass().getName()), properties);
    }

    public void analyticsTrack(String event, Properties properties) {
        Analytics analytics = MainApplication.getAnalytics();
        if (analytics == null) return;
        // Adds an on_screen entry to the caller's Properties object in place.
        properties.put("on_screen", AnalyticsUtil.truncatePath(getClass().getName()));
        analytics.track(event, properties);
    }

    public void analyticsTrack(String event) {
        analyticsTrack(event, new Properties());
    }

    @Override
    public void finish() {
        // Every finish is reported as a "Close View" event before the activity closes.
        analyticsTrack("Close View");
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The shared registry sees the result first; true means it consumed the result and the
        // framework handler is skipped.
        if (ActivityResultRegistry.shared.handleResult(this, requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResult) {
        if (ActivityResultRegistry.shared.handleResult(this, requestCode, permissions, grantedResult)) return;
        super.onRequestPermissionsResult(requestCode, permissions, grantedResult);
    }
}
