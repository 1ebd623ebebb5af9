/*
 * Startup is gated by three flags: login starts when the video has ended (or failed) and remote
 * config has arrived, or when a 5-second fallback fires, whichever comes first. hasStarted ensures
 * the login path is entered only once per activity. handleLogin then chooses among the welcome
 * screen, a wait for a network connection, a single account, the last-used account or an account
 * picker. The base class can call restartLoginTask to run that choice again, or bounceToLogin to
 * drop the stored tokens and leave for the welcome screen.
 */
package com.gartavex.gartavex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.authentication.GartavexAccountAuthenticator;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.network.NetworkConnectivity;
import com.gartavex.gartavex.network.OAuthTokenStore;
import com.gartavex.gartavex.utils.RemoteConfig;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.HorizontalProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the splash video while the remote configuration loads, then signs in with an account of
 * type "com.gartavex.gartavex" or sends the user to WelcomeActivity.
 */
public class SplashActivity extends BaseAccountActivity {
    private VideoView videoView;
    private LabelView debugView;
    /**
     * Holds the pending connection-wait registration while the no-network dialog is shown, so it
     * can be removed if the user dismisses the dialog first.
     */
    private Runnable networkWait = null;
    private LabelView statusText;
    private HorizontalProgress progressBar;
    private ProgressBar spinProgress;

    /**
     * Set when remote config arrives.
     */
    private boolean hasVersionData = false;
    /**
     * Set when video playback ends or fails.
     */
    private boolean hasFinished = false;
    /**
     * Once set, later triggers of handleStartupInternal are ignored.
     */
    private boolean hasStarted = false;

    /**
     * Kept so onDestroy can unregister it, which stops a late config arrival from calling into a
     * destroyed activity.
     */
    private RemoteConfig.Callback callback = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // The callback only records that config exists and then tries to start; it does nothing
        // further until the video has also finished.
        callback = RemoteConfig.shared.hasConfiguration(new RemoteConfig.Callback() {
            @Override
            public void hasRemoteConfigData() {
                hasVersionData = true;
                handleStartup();
            }
        });

        videoView = (VideoView) findViewById(R.id.videoView);
        debugView = findViewById(R.id.debugTextView);
        statusText = findViewById(R.id.status);
        progressBar = findViewById(R.id.progressBar);
        spinProgress = findViewById(R.id.spinProgress);

        statusText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        spinProgress.setVisibility(View.GONE);

        // Primes the status row with step 1 of 5; the row stays hidden until two seconds after
        // startup begins.
        informStartup(R.string.version_information, 1, 5);

        if (Secrets.shared().isDebugVersion()) {
            debugView.setVisibility(View.VISIBLE);
            debugView.setText("Testing Version 3.10.4 (258)\nBuilt 2024-10-30 at 16:08:16Z");
        } else {
            debugView.setVisibility(View.GONE);
        }

        // The splash clip is loaded from the app's raw resources through an android.resource URI.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash);
        videoView.setVideoURI(uri);
        videoView.setZOrderOnTop(true);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A 100 ms delay separates the end of playback from the spinner and the startup
                // check.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hasFinished = true;
                        spinProgress.setVisibility(View.VISIBLE);
                        handleStartup();
                    }
                }, 100);
            }
        });

        // A playback error counts as a finished video, so a broken clip does not block startup.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                hasFinished = true;
                handleStartup();
                return false;
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.start();
            }
        }, 100);

        // This 5-second fallback bypasses the config and video checks, so startup goes ahead even
        // if neither event arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleStartupInternal();
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        RemoteConfig.shared.removeConfigurationCallback(callback);
        super.onDestroy();
    }

    /**
     * Clears the stored OAuth tokens before showing the welcome screen, so a later launch does not
     * reuse them.
     */
    @Override
    protected void bounceToLogin() {
        OAuthTokenStore.shared.invalidate();
        Intent loginIntent = new Intent(this, WelcomeActivity.class);
        startActivity(loginIntent);
        SplashActivity.this.finish();
    }

    @Override
    protected void restartLoginTask() {
        handleLogin();
    }

    /**
     * Both conditions must hold. Whichever event arrives second starts login.
     */
    private void handleStartup() {
        if (hasFinished && hasVersionData) {
            handleStartupInternal();
        }
    }

    private void handleStartupInternal() {
        if (hasStarted) return;

        hasStarted = true;

        // The status text and progress bar appear only if startup is still on this screen two
        // seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                statusText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }, 2000);

        handleLogin();
    }

    @Override
    protected void informStartup(int stringId, int step, int totalSteps) {
        statusText.setText(stringId);
        progressBar.setMax(totalSteps);
        progressBar.setProgress(step);
    }

    /**
     * The account check comes before the network check, so a device with no account goes to the
     * welcome screen even when offline.
     */
    private void handleLogin() {
        AccountManager accountManager = AccountManager.get(getBaseContext());
        Account accounts[] = accountManager.getAccountsByType(GartavexAccountAuthenticator.ACCOUNT_TYPE);

        if (accounts.length == 0) {
            Intent loginIntent = new Intent(this, WelcomeActivity.class);
            startActivity(loginIntent);
            SplashActivity.this.finish();
        } else if (!NetworkConnectivity.shared.hasInternet()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_title_no_network);
            builder.setMessage(R.string.error_message_no_internet);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // When the user dismisses the dialog, the pending connection wait is dropped
                    // before login is retried. The retry shows the dialog again if the device is
                    // still offline.
                    if (networkWait != null) {
                        NetworkConnectivity.shared.removeWaitForConnection(networkWait);
                        networkWait = null;
                    }

                    handleLogin();
                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();

            // When the connection returns, the dismiss listener is cleared first so that only this
            // runnable calls handleLogin.
            networkWait = NetworkConnectivity.shared.waitForConnection(new Runnable() {
                public void run() {
                    networkWait = null;
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    handleLogin();
                }
            });
        } else if (accounts.length == 1) {
            handleAccountLogin(accountManager, accounts[0], false);
        } else {
            // With several accounts, the one matching the last stored auth e-mail is chosen
            // without asking the user.
            String lastAccountName = OAuthTokenStore.shared.getAuthEMail();

            for (Account a : accounts) {
                if (a.name.equals(lastAccountName)) {
                    handleAccountLogin(accountManager, a, false);
                    return;
                }
            }

            // The picker lists names in the order getAccountsByType returned them, so a selected
            // index maps straight back into accounts.
            List<String> accountNames = new ArrayList();

            for (Account a : accounts) {
                accountNames.add(a.name);
            }

            String names[] = accountNames.toArray(new String[accountNames.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pick_account);
            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selectedAccountIndex) {
                    Account account = accounts[selectedAccountIndex];
                    handleAccountLogin(accountManager, account, false);
                }
            });

            // Cancelling the picker is treated like having no account and leads to the welcome
            // screen.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Intent loginIntent = new Intent(SplashActivity.this, WelcomeActivity.class);
                    startActivity(loginIntent);
                    SplashActivity.this.finish();
                }
            });

            builder.show();
        }
    }
}
