/*
 * A support screen with two tools: a round-trip push-notification test and a cache clear. The test
 * posts a request asking the server to send a test notification, then waits up to 10 seconds. The
 * static processTestNotification hook reaches the live instance through currentInstance and
 * reports the elapsed time, while the timer path reports a failure instead. testInProgress,
 * timerTask and startTime are shared between the request callbacks, the timer and the receive
 * path, and dialogs and views are touched only from main-thread code or from posts to the
 * main-looper handler.
 */
package com.gartavex.gartavex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.io.File;
import java.util.TimerTask;

public class SupportActivity extends BaseNetworkActivity {
    /**
     * The most recently created instance, used so a notification arriving elsewhere can reach the
     * visible screen. It is reset in onDestroy only if it still points at this instance.
     */
    private static SupportActivity currentInstance;
    /**
     * Guards against starting a second test while one is running, and lets the receive path tell
     * an expected notification from a stray one.
     */
    private boolean testInProgress = false;
    private SettingRowView testPushRow;
    private SettingRowView clearCacheRow;
    private ProgressBar progressBar;
    private TimerTask timerTask;
    /**
     * Bound to the main looper so timer and notification callbacks can post their UI work onto the
     * main thread.
     */
    private Handler handler;
    /**
     * Epoch milliseconds at which the test request was sent; used to compute the response time
     * shown to the user.
     */
    private long startTime;
    private LabelView versionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentInstance = this;

        handler = new Handler(Looper.getMainLooper());

        setContentView(R.layout.activity_support);

        testPushRow = (SettingRowView)findViewById(R.id.testNotificationRow);
        clearCacheRow = (SettingRowView)findViewById(R.id.clearCacheRow);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        versionView = findViewById(R.id.version);
        populateVersion();

        progressBar.setVisibility(View.GONE);

        testPushRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                analyticsTrack("Send Test Push Notification");
                doSendTestPushNotification();
            }
        });

        clearCacheRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                analyticsTrack("Clear Application Cache");
                doClearCache();
            }
        });
    }

    private void populateVersion() {
        // The text depends on whether Secrets reports a debug build.
        String text = Secrets.shared().isDebugVersion() ? "Testing v3.10.4 (build 258)" : "v3.10.4 (258)";
        versionView.setText(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A newer instance may already have replaced this one, so the static reference is cleared
        // only when it still points here.
        if (currentInstance == this) {
            currentInstance = null;
        }

        // The pending timeout is cancelled so it cannot show a failure dialog for a destroyed
        // activity.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        testInProgress = false;
    }

    private void doSendTestPushNotification() {
        // Fetches the logged-in profile and then POSTs users/{id}/notifications/test. When the
        // request succeeds, a timeout is armed. A failure at either step resets the in-progress
        // state and hides the progress bar, and only a failure of the POST also shows an error
        // dialog.
        if (testInProgress) return;

        testInProgress = true;
        progressBar.setVisibility(View.VISIBLE);

        ProfileStore.shared.getLoggedInUser(new com.gartavex.gartavex.utils.Callback<UserProfile>() {
            @Override
            public void success(UserProfile profile) {
                // With a null profile, the method returns without clearing testInProgress or
                // hiding the progress bar.
                if (profile == null) return;

                // The clock starts before the request is sent, so the response time shown later
                // includes the request's own round trip.
                startTime = System.currentTimeMillis();

                final String request = "users/" + profile.getId() + "/notifications/test";

                Network.shared.request("POST", request, true, false, new Network.Callback() {
                    public void success(int code, Object object) {
                        // Any earlier timeout is cancelled before a new one is scheduled, leaving
                        // at most one pending.
                        if (timerTask != null) {
                            timerTask.cancel();
                        }

                        // Report failure if the test notification has not arrived within 10 seconds
                        final Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (timerTask != null) {
                                            timerTask.cancel();
                                            timerTask = null;
                                        }

                                        testNotificationFailure();
                                    }
                                });
                            }
                        };

                        // The task is scheduled through TimeService2 for 10000 ms; its body posts
                        // to the main-looper handler before touching views.
                        timerTask = TimeService2.shared.schedule(task, 10000);
                    }

                    public void failure(NetworkError error) {
                        testInProgress = false;
                        progressBar.setVisibility(View.GONE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(SupportActivity.this);
                        builder.setTitle(R.string.alert_testnotificationerror_title);
                        builder.setMessage(R.string.alert_testnotificationerror_message);
                        builder.setPositiveButton(R.string.alert_testnotificationerror_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        builder.show();
                    }
                });
            }

            @Override
            public void failure(NetworkError error) {
                testInProgress = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Entry point for an incoming test notification. It does nothing when no SupportActivity
     * instance is registered.
     */
    public static void processTestNotification() {
        SupportActivity activity = SupportActivity.currentInstance;

        if (activity != null) {
            activity.receiveTestNotification();
        }
    }

    /**
     * Cancels the timeout first so it cannot also report a failure, then finishes on the main
     * thread. The success dialog appears only while a test is in progress, so a late or
     * unrequested notification just hides the progress bar.
     */
    private void receiveTestNotification() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);

                if (testInProgress) {
                    testInProgress = false;

                    // The elapsed milliseconds are converted to seconds; for example, 2500 ms
                    // since startTime gives 2.5, which is passed to the localized success format
                    // string.
                    double responseTime = ((double)(System.currentTimeMillis() - startTime)) / 1000.0;
                    String message = String.format(getString(R.string.alert_testnotificationsuccess_message), responseTime);

                    AlertDialog.Builder builder = new AlertDialog.Builder(SupportActivity.this);
                    builder.setTitle(R.string.alert_testnotificationsuccess_title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.alert_testnotificationsuccess_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();
                }
            }
        });
    }

    /**
     * Runs from the timeout's main-thread post. It ends the test and tells the user that no
     * notification arrived.
     */
    private void testNotificationFailure() {
        testInProgress = false;
        progressBar.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(SupportActivity.this);
        builder.setTitle(R.string.alert_testnotificationfail_title);
        builder.setMessage(R.string.alert_testnotificationfail_message);
        builder.setPositiveButton(R.string.alert_testnotificationfail_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        builder.show();
    }

    /**
     * Flushes the network layer's caches, then deletes the plain files at the top level of the app
     * cache directory; subdirectories and their contents are left untouched.
     */
    private void doClearCache() {
        Network.shared.flushCaches();

        File cacheDir = MainApplication.getApplication().getCacheDir();

        for (File f: cacheDir.listFiles()) {
            if (f.exists() && !f.isDirectory()) {
                f.delete();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SupportActivity.this);
        builder.setTitle(R.string.alert_clearcache_title);
        builder.setMessage(R.string.alert_clearcache_message);
        builder.setPositiveButton(R.string.alert_clearcache_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        builder.show();
    }
}
