/*
 * Process-wide Application subclass that sets up app services at startup and hosts a few app-wide
 * behaviours. onCreate stores the instance in a static singleton first, so the static getters work
 * for the code it calls, then initializes configuration, secrets, maps, connectivity, Firebase and
 * a Segment analytics client, and registers process-lifecycle, feature-update and locale-change
 * listeners. A feature update can restart a client into onboarding or the main screen through
 * reloadWorkOrderSettings. It also rate-limits in-app review prompts with an expiry time kept in
 * shared preferences, and turns uncaught exceptions into a restart screen or a warning dialog.
 */
package com.gartavex.gartavex;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ErrorAlertActivity;
import com.gartavex.gartavex.activity.OnboardingActivity;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.NetworkConnectivity;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.twilio.chat.ChatMediaCache;
import com.gartavex.gartavex.twilio.community.Community;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.FirebaseMessageHandler;
import com.gartavex.gartavex.utils.FirebaseTokenHandler;
import com.gartavex.gartavex.utils.Heartbeat;
import com.gartavex.gartavex.utils.IntercomState;
import com.gartavex.gartavex.utils.LeakCanaryUtil;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.PeriodicService;
import com.segment.analytics.Analytics;
import com.segment.analytics.android.integrations.firebase.FirebaseIntegration;

/**
 * Registered with the process lifecycle in onCreate; the foreground and background handling lives
 * in the anonymous observer created there.
 */
public class MainApplication extends Application implements LifecycleObserver {

    /**
     * Set at the start of onCreate and never cleared; the static getters return null before that.
     */
    private static MainApplication singleton;

    private BroadcastReceiver localeChangeReceiver;
    /**
     * Epoch-millisecond time until which review prompts are suppressed, not the time of the last
     * request: getReviewInfo stores now plus one week. With the default 0 any current time is
     * later, so nothing is suppressed.
     */
    private long lastReviewRequest = 0L;

    // Default uncaught exception handlers
    private Thread.UncaughtExceptionHandler newExceptionHandler;
    /**
     * Put back as the default handler by stopUncaughtExceptionHandler, which acts only while
     * newExceptionHandler is non-null.
     */
    private Thread.UncaughtExceptionHandler oldExceptionHandler;

    // Segment analytics client.
    private Analytics analytics;

    /**
     * Kept after the first successful requestReviewFlow so later review prompts skip the slow
     * fetch; it stays null if that fetch failed or is still pending.
     */
    private ReviewInfo reviewInfo;
    private ReviewManager reviewManager;

    @Override
    public void onCreate() {
        // Assigned before super.onCreate and every initializer below, because those receive or may
        // call MainApplication.getContext(), which returns null until singleton is set.
        singleton = this;
        super.onCreate();

        // Initialize configuration
        Configuration.initialize(this);

        LeakCanaryUtil.startup();

        // Initialize secrets
        Secrets.initialize(getContext());

        // Initialize intercom
        IntercomState.shared.initialize(this);

        // Requests the legacy map renderer; the callback only logs which renderer the SDK reports.
        MapsInitializer.initialize(this, MapsInitializer.Renderer.LEGACY, new OnMapsSdkInitializedCallback() {
            @Override
            public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {
                Log.d(Constants.TAG, "Maps SDK initialized with renderer " + renderer);
            }
        });
        // Temporary chat media files are also removed in onTerminate; clearing them here covers
        // runs where the process ended without that call.
        ChatMediaCache.shared.cleanupTemporaryFiles();

        // Same preferences file and key that getReviewInfo writes, so the suppression window
        // survives process restarts.
        final SharedPreferences prefs = this.getSharedPreferences("com.gartavex.gartavex", Context.MODE_PRIVATE);
        lastReviewRequest = prefs.getLong("lastReviewRequest", 0L);

        // Initialize periodic service
        PeriodicService service = PeriodicService.shared;

        // Pre-allocate view ids at startup.
        for (int idx = 0; idx < 0x1000; idx++) ViewCompat.generateViewId();

        // The anonymous observer built below is added to the same process lifecycle.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Start monitoring network connectivity
        NetworkConnectivity.shared.initializeConnectivity(getContext());

        // Firebase setup
        FirebaseTokenHandler.shared.startup();
        FirebaseMessageHandler.shared.startup();

        // Initialize Segment by building the client
        String segment_secret_key = Secrets.shared().getSegmentSecretKey();
        // Uses the key from Secrets, so Secrets.initialize above must have run first.
        Analytics.Builder builder = new Analytics.Builder(getContext(), segment_secret_key);
        // Segment then records application lifecycle events on its own.
        builder.trackApplicationLifecycleEvents();
        // Events sent to Segment are also forwarded to Firebase through this integration.
        builder.use(FirebaseIntegration.FACTORY);
        analytics = builder.build();

        // Manage application lifecycle calls. We use a separate LifecycleObserver so the component
        // knows when its in the background or foreground.
        LifecycleObserver observer = new LifecycleObserver() {
            // ProcessLifecycleOwner sends ON_START when the first activity becomes visible and
            // ON_STOP after the last one stops, so these track the whole app entering foreground
            // and background rather than single activities.
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onEnterForeground() {
                // Each return to the foreground refreshes features, resumes the heartbeat paused
                // on background and renews the community token.
                FeatureStore.shared.refreshFeatures();

                // Handle heartbeat services.
                Heartbeat.shared.resume();

                // Refresh the community's authentication token.
                Community.shared.updateAuthenticationToken();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onEnterBackground() {
                // Pause the heartbeat while in the background.
                Heartbeat.shared.pause();
            }
        };
        ProcessLifecycleOwner.get().getLifecycle().addObserver(observer);

        // Observe feature updates
        NotificationCenter.shared.addObserver(this, FeatureStore.NOTIFICATION_FEATURES_UPDATED, notification -> {
            // Reload only for client profiles outside onboarding, since the reload clears the task
            // and starts a fresh activity, which would cut across the onboarding screens.
            if (ProfileStore.shared.isClient() && !OnboardingActivity.inOnboarding) {
                reloadWorkOrderSettings();
            }
        });

        // Set up a broadcast receiver to push locale changes to the rest of the application.
        localeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on each system locale change so date formatting follows the new locale
                // without restarting the app.
                DateFormatter.shared.refreshLocale();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        // Stays registered for the life of the process; it is unregistered only in onTerminate.
        this.registerReceiver(localeChangeReceiver, filter);
    }

    /**
     * Used to reload the work order setting in case it has updated, then restarts into
     * either the onboarding screens or the main screen.
     */
    private void reloadWorkOrderSettings() {
        // Fetches the client's work order, then waits for getClientTheme to call back before
        // starting either screen, so neither activity opens until both calls have succeeded.
        ProfileStore.shared.getClientWorkOrder(true, new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail theWorkOrder) {

                // Determine whether client is in onboarding mode.
                final boolean finishedOnboarding = !theWorkOrder.getState().contentEquals("New");

                // Find the client's theme
                ThemeStore.shared.getClientTheme(new Finish<Theme>() {
                    @Override
                    public void success(Theme theTheme) {
                        // Start the main application
                        Intent serviceIntent;
                        // Only a work order whose state is exactly "New" counts as unfinished
                        // onboarding; the comparison is case-sensitive, so "new" or any other
                        // state goes to the main screen.
                        if (finishedOnboarding) {
                            serviceIntent = new Intent(MainApplication.this, ClientMainActivity.class);
                            // NEW_TASK is needed to start an activity from an application context,
                            // CLEAR_TASK discards the existing activity stack so the app restarts
                            // into this screen, and TASK_ON_HOME puts the home screen behind the
                            // new task.
                            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            Bundle bundle = new Bundle();
                            // The main-screen start is marked with the "reloaded" extra; the
                            // onboarding start below carries no extras.
                            bundle.putBoolean("reloaded", true);
                            serviceIntent.putExtras(bundle);
                            startActivity(serviceIntent);
                        } else {
                            serviceIntent = new Intent(MainApplication.this, OnboardingActivity.class);
                            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            startActivity(serviceIntent);
                        }
                    }
                });
            }

            @Override
            public void failure(NetworkError theError) {
                // TODO: Present an error
            }
        });
    }

    /**
     * Receives the review manager and its cached info, or two nulls when the first review flow
     * request failed.
     */
    public interface ReviewCallback {
        void resolve(ReviewManager mgr, ReviewInfo info);
    }

    /**
     * The one-week suppression starts before any fetch completes, so hasRecentReview turns true
     * even if fetching fails. The first call creates the manager and fetches a ReviewInfo
     * asynchronously; later calls resolve at once with the stored pair.
     */
    public void getReviewInfo(ReviewCallback callback) {
        // 1000*60*60*24*7 = 604,800,000 ms, which fits in an int (max about 2.147 billion); it is
        // widened to long before being added to the current time.
        int week = 1000 * 60 * 60 * 24 * 7;

        // Track that we have requested the code for a week.
        lastReviewRequest = System.currentTimeMillis() + (long) week;

        // Store the week in the preferences, so on future starts, we don't have to bother.
        final SharedPreferences prefs = this.getSharedPreferences("com.gartavex.gartavex", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastReviewRequest", lastReviewRequest);
        // apply writes to disk asynchronously; the field above already holds the new value, so
        // hasRecentReview sees it at once.
        editor.apply();

        if (reviewManager == null) {
            reviewManager = ReviewManagerFactory.create(getApplicationContext());

            // Fetching the ReviewInfo object can take a long time, so it is kept
            // for later requests.
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    reviewInfo = task.getResult();
                    callback.resolve(reviewManager, reviewInfo);
                } else {
                    Log.d(Constants.TAG, "Error getting review info", task.getException());
                    callback.resolve(null, null);
                }
            });
        } else {
            // Also reached while the first fetch is still pending or after it failed, because
            // reviewManager is set before the fetch, so the callback can get a manager with null
            // info.
            callback.resolve(reviewManager, reviewInfo);
        }
    }

    /// Returns true if we have requested the review code within the last week, so we don't annoy customers;
    public boolean hasRecentReview() {
        // For a request made at time T the stored expiry is T + 604,800,000, so this stays true
        // for the following seven days and is false with the default 0.
        return (lastReviewRequest > System.currentTimeMillis());
    }

    /**
     * Undoes what onCreate registered: the feature-update observer and the locale receiver, and
     * restores the previous default exception handler.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        ChatMediaCache.shared.cleanupTemporaryFiles();
        NotificationCenter.shared.removeObserver(this);
        unregisterReceiver(localeChangeReceiver);
        stopUncaughtExceptionHandler();
    }

    // Method to catch uncaught exceptions
    public void processUncaughtException(@NonNull Thread thread, @NonNull Throwable e) {
        // Logs the error, then chooses by thread: an exception on the main thread restarts the app
        // through the error screen, while one on another thread only posts a warning dialog.
        Log.e(Constants.TAG, "FATAL EXCEPTION", e);
        if (Looper.getMainLooper().getThread() == thread) {
            runFailureDialog();
        } else {
            // Dialogs must be shown from the main thread, so the warning is posted to the main
            // looper rather than shown from the failing thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> runWarningDialog());
        }
    }

    private void runWarningDialog() {
        // The warning is shown only when a root activity exists; with none, it is dropped.
        BaseActivity baseActivity = BaseActivity.getRootActivity();
        if (baseActivity != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(baseActivity);
            alertDialogBuilder.setTitle(R.string.error_title_restart);
            alertDialogBuilder.setMessage(R.string.error_message_continue);
            alertDialogBuilder.setNegativeButton(R.string.error_button_restart_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing to do; the dialog just closes.
                }
            });
            // Not cancelable, so only the button closes it.
            alertDialogBuilder.setCancelable(false);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void runFailureDialog() {
        // The flags start ErrorAlertActivity in a fresh task and clear the old one before this
        // process is killed.
        Intent intent = new Intent(this, ErrorAlertActivity.class);
        // Closes all running activities and starts a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // startActivity only queues the launch with the system, so the error screen can still open
        // after this process ends; System.exit with status 10 runs only if killProcess has not
        // already ended it.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }

    // Stops the interception of uncaught exception handlers to
    // surface unexpected code issues.
    private void stopUncaughtExceptionHandler() {
        // The guard makes repeat calls do nothing and keeps the default handler unchanged when no
        // replacement was installed.
        if (newExceptionHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(oldExceptionHandler);
            newExceptionHandler = null;
            oldExceptionHandler = null;
        }
    }

    /**
     * getApplication returns the raw field, so it is null before onCreate; the getters below check
     * for that and return null too.
     */
    public static MainApplication getApplication() {
        return singleton;
    }

    public static Context getContext() {
        return singleton == null ? null : singleton.getApplicationContext();
    }

    public static Analytics getAnalytics() {
        return singleton == null ? null : singleton.analytics;
    }

    public static String getPackage() {
        return singleton == null ? null : singleton.getPackageName();
    }

    // Handle the system 'onTrimMemory' call back.
    @Override
    public void onTrimMemory(int theLevel) {
        super.onTrimMemory(theLevel);
        // The three RUNNING levels and BACKGROUND release memory lightly, MODERATE and COMPLETE
        // release it aggressively, and any other level, such as UI_HIDDEN, matches no case and
        // does nothing here.
        switch (theLevel) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_BACKGROUND:
                releaseMemory(false);
                break;
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                releaseMemory(true);
                break;
        }
    }

    // Release memory - currently there are no caches that release memory here.
    private void releaseMemory(boolean isAggressive) {
    }
}
