/*
 * Settings screen whose rows open web pages, clear caches or run a push notification round trip
 * test. The test posts a request to the server, then waits for whichever comes first:
 * processTestNotification, called statically when the push arrives, or a 10-second timer.
 * testInProgress, timerTask and startTime are shared by these paths, and runnables posted to the
 * main-thread handler settle the result and show the dialog. currentInstance is the static link
 * that lets an incoming notification reach the live activity.
 */
package com.gartavex.gartavex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.view.widgets.SettingRowView;

import java.io.File;
import java.util.TimerTask;

/**
 *  This class displays the settings related to the application itself (notifications,
 *  privacy object, about items, etc).
 */
public class SettingsActivity extends BaseNetworkActivity {
    /**
     * True from the test tap until a success or failure dialog, a failed request, or destruction;
     * while true, further taps are ignored.
     */
    private boolean testInProgress = false;
    /**
     * Set just before the test request is sent, and used to compute the round trip time shown on
     * success.
     */
    private long startTime;
    /**
     * Pending 10-second timeout for the current test; arrival of the notification or onDestroy
     * cancels it.
     */
    private TimerTask timerTask;
    private Handler handler;

    /**
     * Set in onCreate. onDestroy clears it only if it still points here, because a newer instance
     * may already have replaced it.
     */
    private static SettingsActivity currentInstance;

    private SettingRowView privacyPolicyRow;
    private SettingRowView tncRow;
    private SettingRowView clearCacheRow;
    private SettingRowView supportRow;
    private SettingRowView testPushRow;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;

        // Bound to the main looper, so posted runnables touch views on the main thread whatever
        // thread posts them.
        handler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.activity_settings);

        // Get the various rows
        supportRow = (SettingRowView)findViewById(R.id.supportRow);
        privacyPolicyRow = (SettingRowView)findViewById(R.id.privacyPolicyRow);
        tncRow = (SettingRowView)findViewById(R.id.tncRow);
        testPushRow = (SettingRowView)findViewById(R.id.testNotificationRow);
        clearCacheRow = (SettingRowView)findViewById(R.id.clearCacheRow);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // Set up listeners
        supportRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTrack("Show Support Page");
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://company.example/contact-us");
                Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        privacyPolicyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTrack("Show Privacy Page");
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://company.example/privacy");
                Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        tncRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTrack("Show Terms & Conditions");
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://company.example/terms");
                Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        testPushRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTrack("Send Test Push Notification");
                doSendTestPushNotification();
            }
        });
        clearCacheRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTrack("Clear Application Cache");
                doClearCache();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentInstance == this) currentInstance = null;
        // Cancelled so the timeout cannot show a dialog for a destroyed activity.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        testInProgress = false;
    }

    private void doSendTestPushNotification() {
        // If the user lookup returns null, the flag and spinner are never reset, and
        // further tests stay blocked until the activity is recreated.
        if (testInProgress) return;
        testInProgress = true;
        progressBar.setVisibility(View.VISIBLE);
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile) {
                if (userProfile == null) return;
                startTime = System.currentTimeMillis();
                String path = "users/" + userProfile.getId() + "/notifications/test";
                // A successful response only means the server took the request; the spinner stays
                // up while the timer waits for the push itself.
                Network.shared.request("POST", path, true, false, new Network.Callback() {
                    @Override
                    public void success(int code, Object data) {
                        // Any earlier timer is cancelled before the new one is scheduled, so only
                        // one timeout is ever pending.
                        if (timerTask != null) timerTask.cancel();
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // The timeout's work is posted to the main-thread handler, so the
                                // failure dialog is built there.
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
                        // The timeout is 10000 ms, i.e. 10 seconds.
                        timerTask = TimeService2.shared.schedule(task, 10000L);
                    }

                    @Override
                    public void failure(NetworkError failure) {
                        // A failed request clears testInProgress, so the test can be run again.
                        testInProgress = false;
                        progressBar.setVisibility(View.GONE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle(R.string.alert_testnotificationerror_title);
                        builder.setMessage(R.string.alert_testnotificationerror_message);
                        builder.setPositiveButton(R.string.alert_testnotificationerror_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) { }
                        });
                        builder.show();
                    }
                });
            }

            @Override
            public void failure(NetworkError error) {
                // A failed user lookup clears the flag and hides the spinner without a dialog.
                testInProgress = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Static entry for the incoming push; it does nothing when no settings screen is alive.
     */
    public static void processTestNotification() {
        if (currentInstance != null) {
            currentInstance.receiveTestNotification();
        }
    }

    private void receiveTestNotification() {
        // The timer is cancelled first so the timeout cannot also report a result.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                // The spinner is hidden in every case, but the dialog appears only if a test is
                // still pending; a late arrival after the timeout, or a push with no test, shows
                // nothing.
                if (!testInProgress) return;
                testInProgress = false;
                // Milliseconds are converted to seconds for the message template, e.g. 2500 ms
                // gives 2.5.
                double duration = (System.currentTimeMillis() - startTime) / 1000.0;
                String template = getString(R.string.alert_testnotificationsuccess_message);
                String message = String.format(template, duration);
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(R.string.alert_testnotificationsuccess_title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.alert_testnotificationsuccess_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) { }
                });
                builder.show();
            }
        });
    }

    /**
     * Timeout path: clears the test state and tells the user no notification arrived.
     */
    private void testNotificationFailure() {
        testInProgress = false;
        progressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.alert_testnotificationfail_title);
        builder.setMessage(R.string.alert_testnotificationfail_message);
        builder.setPositiveButton(R.string.alert_testnotificationfail_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) { }
        });
        builder.show();
    }

    private void doClearCache() {
        // Clear out the network caches
        Network.shared.flushCaches();

        // Also clear out files from disk
        File dir = MainApplication.getApplication().getCacheDir();
        // Only regular files directly in the cache directory are deleted; subdirectories and their
        // contents are kept, and the dialog is shown whatever each delete returns.
        for (File file : dir.listFiles()) {
            if (file.exists()) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_clearcache_title);
        builder.setMessage(R.string.alert_clearcache_message);
        builder.setPositiveButton(R.string.alert_clearcache_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) { }
        });
        builder.show();
    }
}
