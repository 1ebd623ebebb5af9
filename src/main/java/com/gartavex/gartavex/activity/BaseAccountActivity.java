/*
 * Drives the account part of app startup: getting an auth token from the Android AccountManager,
 * loading the signed-in profile, checking the app version and choosing the first screen, and also
 * logging out. Control runs handleAccountLogin, then loadLoggedInUser, then versionCheckClient or
 * versionCheckHost, then openClientActivity or openHostActivity, with progress reported through
 * informStartup as step n of 5. Destinations are started with NEW_TASK and CLEAR_TASK so the
 * startup stack is replaced. Pending login and logout futures are kept in fields so finish can
 * cancel them. Subclasses hook in through bounceToLogin, informStartup and restartLoginTask, which
 * do nothing here.
 */
package com.gartavex.gartavex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.authentication.GartavexAccountAuthenticator;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.network.OAuthTokenStore;
import com.gartavex.gartavex.network.WorkOrderIDStore;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.LoginLogoutUtil;
import com.gartavex.gartavex.utils.RemoteConfig;
import com.segment.analytics.Traits;

import java.util.List;

public class BaseAccountActivity extends BaseNetworkActivity {
    /**
     * Non-null only while an AccountManager request is pending; each callback clears it, and
     * finish cancels it.
     */
    private AccountManagerFuture<Bundle> loginFuture = null;
    private AccountManagerFuture<Bundle> logoutFuture = null;

    /**
     * Subclass hook, called when the token result cannot be read; it does nothing here.
     */
    protected void bounceToLogin() {

    }

    /**
     * Progress hook taking a step out of a total, e.g. step 2 of 5 while the user profile is
     * fetched.
     */
    protected void informStartup(@StringRes int message, int step, int total) {
        // no-op unless overridden
    }

    /**
     * With no account there is nothing to remove, so local cleanup and the return to
     * WelcomeActivity happen at once; otherwise the same steps run after removal completes.
     */
    protected void handleAccountLogout(AccountManager accountManager, Account account) {
        if (account == null) {
            OAuthTokenStore.shared.invalidate();
            LoginLogoutUtil.logoutTasks();
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }
        // The Handler puts the callback on the main looper, so it can start activities; it does
        // not read the future's result, so cleanup and navigation run whatever the removal
        // outcome.
        logoutFuture = accountManager.removeAccount(account, this, new AccountManagerCallback<Bundle>() {
            public void run(AccountManagerFuture<Bundle> result) {
                OAuthTokenStore.shared.invalidate();
                logoutFuture = null;
                LoginLogoutUtil.logoutTasks();
                Intent intent = new Intent(BaseAccountActivity.this, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    protected void handleAccountLogin(AccountManager accountManager, Account account, boolean logoutFirst) {
        // Clears local session state first when asked, before a token is requested for the
        // account.
        if (logoutFirst) LoginLogoutUtil.logoutTasks();
        loginFuture = accountManager.getAuthToken(account, GartavexAccountAuthenticator.TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                analyticsTrack("Logging In");
                // Drops any cached token before the new one is stored.
                OAuthTokenStore.shared.invalidate();
                loginFuture = null;
                try {
                    Bundle bundle = future.getResult();
                    String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                    String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // Expiry is kept as account user data. A missing or non-numeric value makes
                    // parseLong throw, and so does a failed or cancelled request in getResult;
                    // every such case ends in bounceToLogin.
                    String userData = accountManager.getUserData(account, GartavexAccountAuthenticator.EXPIRE_KEY);
                    long authExpiration = Long.parseLong(userData);
                    OAuthTokenStore.shared.setAuthEMail(accountName);
                    OAuthTokenStore.shared.setAuthentication(account, authToken, authExpiration);
                    // Profile loading starts only after the token store has been filled.
                    loadLoggedInUser(accountManager, account);
                } catch (Throwable t) {
                    bounceToLogin();
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private void handleLoginError(AccountManager accountManager, Account account, NetworkError err) {
        // An authorization failure removes the account and then runs the subclass's
        // restartLoginTask. Any other failure is treated as lost connectivity and ends startup
        // with an error dialog.
        if (err.isAuthorizationError()) {
            logoutFuture = accountManager.removeAccount(account, this, new AccountManagerCallback<Bundle>() {
                public void run(AccountManagerFuture<Bundle> result) {
                    OAuthTokenStore.shared.invalidate();
                    logoutFuture = null;
                    restartLoginTask();
                }
            }, new Handler(Looper.getMainLooper()));
        } else {
            fatalStartupError(R.string.error_message_no_internet);
        }
    }

    private void loadLoggedInUser(AccountManager accountManager, Account account) {
        informStartup(R.string.obtain_user_info, 2, 5);
        ProfileStore.shared.getLoggedInUser(true, new Callback<UserProfile>() {
            @Override
            public void success(@NonNull UserProfile profile) {
                informStartup(R.string.startup_application, 3, 5);
                // Client is tested before host, so a profile that reports both takes the client
                // path; a profile that is neither cannot use the app.
                if (profile.isClient()) {
                    versionCheckClient(profile);
                } else if (profile.isHost()) {
                    versionCheckHost(profile);
                } else {
                    fatalStartupError(R.string.error_message_cannotuse);
                }
            }

            @Override
            public void failure(@NonNull NetworkError err) {
                handleLoginError(accountManager, account, err);
            }
        });
    }

    private void versionCheckClient(UserProfile userProfile) {
        // A null VersionData means no update is needed; otherwise VersionActivity receives the
        // download url, whether the update is forced, and which role asked.
        RemoteConfig.VersionData clientVersion = RemoteConfig.shared.checkVersion(RemoteConfig.Type.CLIENT);
        if (clientVersion == null) {
            openClientActivity(userProfile);
        } else {
            Intent intent = new Intent(this, VersionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("url", clientVersion.getUrl());
            bundle.putBoolean("force", clientVersion.isForceUpdate());
            bundle.putBoolean("isClient", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void versionCheckHost(UserProfile userProfile) {
        RemoteConfig.VersionData hostVersion = RemoteConfig.shared.checkVersion(RemoteConfig.Type.HOST);
        if (hostVersion == null) {
            openHostActivity(userProfile);
        } else {
            Intent intent = new Intent(this, VersionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("url", hostVersion.getUrl());
            bundle.putBoolean("force", hostVersion.isForceUpdate());
            bundle.putBoolean("isClient", false);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    protected void openHostActivity(UserProfile userProfile) {
        LoginLogoutUtil.commonLoginUtils();
        LoginLogoutUtil.startHostAnalytics(userProfile);

        // Apart from role, these traits are constant values.
        Traits traits = new Traits();
        traits.put("role", userProfile.getRoleName());
        traits.put("active", true);
        traits.put("company", "Examplecorp");
        traits.put("company_id", 0);
        traits.put("workOrderId", 0);
        traits.put("program_code", "");
        traits.put("program", "");

        MainApplication.getAnalytics().identify(userProfile.getId(), traits, null);

        informStartup(R.string.finished_startup, 5, 5);
        Intent intent = new Intent(BaseAccountActivity.this, HostMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Forwards the startup intent's extras so whatever was passed to this screen reaches the
        // main screen.
        Bundle savedExtras = getIntent().getExtras();
        if (savedExtras != null)
            intent.putExtras(savedExtras);
        startActivity(intent);
    }

    protected void openClientActivity(UserProfile userProfile) {
        informStartup(R.string.load_workorder_data, 4, 5);
        ProfileStore.shared.getAllWorkOrders(false, new Callback<List<WorkOrderSearch>>() {
            @Override
            public void success(@NonNull List<WorkOrderSearch> workOrders) {
                // Routing by counts: 0 orders opens the profile with its sections hidden; exactly
                // 1 active opens that order, e.g. 3 orders with 1 active; a single inactive order
                // goes to PreviousDestinationActivity; otherwise a saved active choice is reopened
                // or the picker is shown.
                int activeWorkOrdersCount = 0;
                int workOrderCount = workOrders.size();
                for (WorkOrderSearch workOrder : workOrders) {
                    if (workOrder.isActive())
                        activeWorkOrdersCount++;
                }
                if (workOrderCount == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("hideOrders", true);
                    bundle.putBoolean("hideBookings", true);
                    bundle.putBoolean("hideTimeline", true);
                    bundle.putBoolean("noWorkOrders", true);
                    Intent intent = new Intent(BaseAccountActivity.this, ClientProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(bundle);
                    startActivity(intent);

                } else if (activeWorkOrdersCount == 1) {
                    // Exactly one order is active on this branch, so the loop always replaces -1
                    // with that order's ID.
                    int workOrderID = -1;
                    for (WorkOrderSearch workOrder : workOrders) {
                        if (workOrder.isActive())
                            workOrderID = workOrder.getId();
                    }
                    openClientWorkOrderByID(workOrderID, userProfile);
                } else if (workOrderCount == 1) {
                    WorkOrderSearch workOrderSearch = workOrders.get(0);
                    // Navigation waits for the theme call to report back, whatever its outcome.
                    ProfileStore.shared.setClientWorkOrderTheme(workOrderSearch.getId(), (success) -> {
                        Intent intent = new Intent(BaseAccountActivity.this, PreviousDestinationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putInt("workOrderID", workOrderSearch.getId());
                        bundle.putBoolean("showUserProfile", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    });
                } else {
                    /* Look for a previously selected one */
                    int savedWorkOrderID = WorkOrderIDStore.shared.getSavedWorkOrderID();
                    for (int i = 0; i < workOrderCount; i++) {
                        WorkOrderSearch workOrder = workOrders.get(i);
                        if (workOrder.getId() == savedWorkOrderID && workOrder.isActive()) {
                            openClientWorkOrderByID(savedWorkOrderID, userProfile);
                            return;
                        }
                    }

                    Intent intent = new Intent(BaseAccountActivity.this, WorkOrderPickerActivity.class);
                    Bundle bundle = new Bundle();
                    // Tells the picker it was opened during startup.
                    bundle.putBoolean("onStartup", true);
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void failure(@NonNull NetworkError err) {
                handleNetworkError(err);
            }
        });
    }

    protected void openClientWorkOrderByID(int workOrderID, UserProfile userProfile) {
        // The ID is stored first, and the detail is fetched only if that succeeds; a failure here
        // ends startup with an error dialog.
        ProfileStore.shared.setClientWorkOrderID(workOrderID, (success) -> {
            if (!success) {
                fatalStartupError(R.string.error_network_issue);
            } else {
                ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
                    @Override
                    public void success(@NonNull WorkOrderDetail workOrder) {
                        LoginLogoutUtil.commonLoginUtils();
                        LoginLogoutUtil.startClientAnalytics(userProfile, workOrder);

                        informStartup(R.string.finished_startup, 5, 5);
                        // Onboarding takes precedence over the main screen and does not receive
                        // the startup extras.
                        if (workOrder.requiresOnboarding()) {
                            Intent intent = new Intent(BaseAccountActivity.this, OnboardingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }

                        Intent intent = new Intent(BaseAccountActivity.this, ClientMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Bundle savedExtras = getIntent().getExtras();
                        if (savedExtras != null)
                            intent.putExtras(savedExtras);
                        startActivity(intent);
                    }

                    @Override
                    public void failure(@NonNull NetworkError err) {
                        handleNetworkError(err);
                    }
                });
            }
        });
    }

    protected void restartLoginTask() {

    }

    @Override
    public void finish() {
        // Cancels any AccountManager request still pending when the screen closes.
        if (loginFuture != null)
            loginFuture.cancel(true);
        if (logoutFuture != null)
            logoutFuture.cancel(true);

        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The base class sees the result first, but this switch runs whether or not the registry
        // consumed it. The call is placed only if the first permission was granted; an empty
        // result array means the request was interrupted.
        switch (requestCode) {
            case Constants.PERMISSION_REQUEST_GARTAVEX_CALL_PHONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makePhoneCall();
                }
            default:
                break;
        }
    }

    private void makePhoneCall() {
        // ACTION_CALL dials without asking the user and needs the CALL_PHONE permission, which is
        // why it runs only from the grant branch above.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:18005550199"));
        startActivity(callIntent);
    }
}
