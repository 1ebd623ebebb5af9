package com.gartavex.gartavex.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.LoginViewModel;
import com.gartavex.gartavex.authentication.GartavexAccountAuthenticator;
import com.gartavex.gartavex.utils.CommonWebViewClient;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.URLParser;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * The Authenticator response.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;

    /**
     * The Result bundle.
     */
    private Bundle mResultBundle = null;

    /**
     * View
     */
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * The Login view model.
     */
    private LoginViewModel loginViewModel;

    /**
     * Do an alert dialog then exit.
     *
     * @param messageID the message id to show
     */
    private void alert(int messageID) {

        // Shows a modal error whose only way out is the OK button. That button marks the result
        // cancelled and finishes, so finish also reports a cancellation to a waiting authenticator
        // unless a result bundle was already set.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.error_title);
        alertDialogBuilder.setMessage(messageID);
        alertDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                setResult(RESULT_CANCELED);
                finish();

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Clear cookies.
     */
    private void clearCookies(){

        // Cookies are removed and then flushed to storage before the authorization page loads, so
        // the WebView does not reuse an earlier session; the null callback means completion is not
        // awaited.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Setup progress bar
        setContentView(R.layout.activity_login);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

        this.webView = (WebView) this.findViewById(R.id.webView);

        // Handle setup
        this.mAccountAuthenticatorResponse = this.getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        // When launched by AccountManager, onRequestContinued tells the caller that this activity
        // is now handling the request; the same response object later receives the result or the
        // cancellation in finish.
        if (mAccountAuthenticatorResponse != null) {

            mAccountAuthenticatorResponse.onRequestContinued();

        }

        // The sign-in page gets JavaScript and DOM storage, while caching and saved form data are
        // turned off so pages are fetched fresh and entered form data is not kept.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(false);

        webView.setWebViewClient(new CommonWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Hides the spinner once a page has finished loading; the redirect handler shows
                // it again while the token request runs.
                if (progressBar != null) {

                    progressBar.setVisibility(View.INVISIBLE);

                }

                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Redirects to the app's own scheme are consumed here and not loaded by the
                // WebView; other URLs go to the shared client's handling.
                if (url.startsWith("gartavex://")) {

                    // Handle the redirect back to the app
                    int queryStart = url.indexOf('?');

                    if (queryStart == -1) {

                        // Fall back to a URL fragment
                        queryStart = url.indexOf('#');

                        if (queryStart == -1) {

                            alert(R.string.error_message_malformedurl);
                            return true;

                        }

                    }

                    String queryString = url.substring(queryStart + 1);
                    URLParser urlParser = new URLParser(queryString);

                    // The state value returned by the server must equal the one the view model
                    // generated for this attempt; any other value stops the login with a security
                    // error before the code is used.
                    if (!loginViewModel.getStateToken().equals(urlParser.get("state"))) {

                        // We got back a state token that isn't what we said, security error
                        alert(R.string.error_message_securityfail);
                        return true;

                    }

                    // Shows the spinner while the code exchange runs; posting through
                    // runOnUiThread keeps the view change on the main thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (progressBar != null) {

                                progressBar.setVisibility(View.VISIBLE);

                            }

                        }

                    });

                    // load the refresh token in the background
                    loginViewModel.setGartavexBearerToken(urlParser.get("code"), loginViewModel.getCodeVerifier());
                    // Returning true stops the WebView from trying to open the custom-scheme URL;
                    // the outcome arrives later through the State observer registered in onCreate.
                    return true;

                }

                return super.shouldOverrideUrlLoading(view, url);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Only an SSL handshake failure reporting a version or cipher mismatch gets
                // special handling. A non-cancelable dialog offers to search the store for the
                // Android WebView package, and either button finishes the activity, which reports
                // a cancellation to the authenticator.
                if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE && description.equalsIgnoreCase("net::ERR_SSL_VERSION_OR_CIPHER_MISMATCH")) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
                    alertDialog.setTitle(R.string.alert_title_webviewssl);
                    alertDialog.setMessage(R.string.alert_message_webviewssl);
                    alertDialog.setCancelable(false);

                    alertDialog.setPositiveButton(R.string.alert_button_webviewssl_play, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The market: scheme is tried first; if no app handles it,
                            // ActivityNotFoundException falls back to the web store search page.
                            try {

                                Uri uri = Uri.parse("market://search?q=Android+WebView");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);

                            } catch (ActivityNotFoundException e) {

                                Uri uri = Uri.parse("https://play.google.com/store/search?q=Android+WebView");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);

                            }

                            LoginActivity.this.finish();

                        }

                    });

                    alertDialog.setNegativeButton(R.string.alert_button_webviewssl_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginActivity.this.finish();
                        }

                    });

                    alertDialog.show();

                } else {

                    super.onReceivedError(view, errorCode, description, failingUrl);

                }

            }

        });

        // Setup and start
        LoginViewModel loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        // The observer reacts to each state change: an error shows the failure alert, a token
        // object goes to handleRefreshToken, and any other state is ignored.
        loginViewModel.getState().observe(this, new Observer<LoginViewModel.State>() {

            @Override
            public void onChanged(LoginViewModel.State state) {

                if (state.hasError) {

                    alert(R.string.error_message_authenticatefail);

                } else if (state.token != null) {

                    handleRefreshToken(state.token);

                }

            }

        });

        // The field is assigned only after the observer is registered; the WebView client reads it
        // when the redirect arrives, which can only happen after the page loaded below.
        this.loginViewModel = loginViewModel;

        LoginViewModel.State state = loginViewModel.getState().getValue();

        // The view model outlives a recreated activity, so the sign-in page is loaded only when no
        // login has happened yet; otherwise the state it already holds is acted on directly
        // without reopening the page.
        if (!state.hasLoggedIn) {

            // Start the auth load
            String authURLString = loginViewModel.getAuthUrl();

            // Load and clear for the session
            clearCookies();
            // Remembered SSL certificate decisions are also cleared before the authorization URL
            // loads.
            webView.clearSslPreferences();
            webView.loadUrl(authURLString);

        } else {

            // Check on the state of things
            if (state.hasError) {

                alert(R.string.error_message_authenticatefail);

            } else if (state.token != null) {

                handleRefreshToken(state.token);

            }


        }

    }

    @Override
    protected void onDestroy() {

        // Remove the web view
        webView.setWebViewClient(null);
        // With the client already detached, no callbacks reach the closing activity; loading
        // about:blank stops the current page before the view is taken out of its parent and
        // destroyed.
        webView.loadUrl("about:blank");
        webView.removeAllViews();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;
        super.onDestroy();

    }

    @Override
    public void finish() {

        // Reports to the AccountManager caller: the bundle set through
        // setAccountAuthenticatorResult, or ERROR_CODE_CANCELED when none was set. Nulling the
        // response afterwards makes a second finish call report nothing.
        if (mAccountAuthenticatorResponse != null) {

            if (mResultBundle != null) {

                mAccountAuthenticatorResponse.onResult(mResultBundle);

            } else {

                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");

            }

            mAccountAuthenticatorResponse = null;

        }

        super.finish();

    }

    /**
     * Set the result that is to be sent as the result of the request that caused this
     * Activity to be launched. If result is null or this method is never called then
     * the request will be canceled.
     *
     * @param result this is returned as the result of the AbstractAccountAuthenticator request
     */
    public final void setAccountAuthenticatorResult(Bundle result) {

        // A later finish sends this bundle to the authenticator response; leaving it null makes
        // finish report a cancellation.
        mResultBundle = result;

    }

    /**
     * Handle refresh result.
     *
     * @param jsonObject the json object with the results we need
     */
    private void handleRefreshToken(JSONObject jsonObject) {

        // A null token object is treated like a failed authentication.
        if (jsonObject == null) {

            alert(R.string.error_message_authenticatefail);
            return;

        }

        // The account name comes from the email field; the tokens are read with optString and the
        // lifetime with optLong, so a missing expires_in reads as 0.
        String accountName = JSONUtils.getStringWithNull(jsonObject, "email");
        String authToken = jsonObject.optString("access_token");
        String refreshToken = jsonObject.optString("refresh_token");
        // expires_in is in seconds and the next step turns it into an absolute expiry in
        // milliseconds, e.g. 3600 at a clock of 1,000,000 ms gives 1,000,000 + 3,600,000 =
        // 4,600,000.
        long expiresIn = jsonObject.optLong("expires_in");

        //convert seconds into ms and add to current time
        expiresIn = System.currentTimeMillis() + (expiresIn * 1000);

        if (accountName != null && authToken != null && refreshToken != null) {

            // successful
            AccountManager accountManager = AccountManager.get(getBaseContext());
            // The extras carry the account name, account type and access token; they become the
            // result bundle delivered to the authenticator in finish.
            Intent intent = new Intent();

            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, GartavexAccountAuthenticator.ACCOUNT_TYPE);
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);

            Account account = new Account(accountName, GartavexAccountAuthenticator.ACCOUNT_TYPE);

            // When the authenticator flagged this as a new account, the account is created without
            // a password and given the access token, refresh token and expiry. Otherwise the
            // existing account of the same name and type only gets its refresh token and expiry
            // replaced, and the access token reaches the caller through the result bundle.
            if (getIntent().getBooleanExtra(GartavexAccountAuthenticator.ADDING_NEW_KEY, false)) {

                accountManager.addAccountExplicitly(account, null, null);
                accountManager.setAuthToken(account, GartavexAccountAuthenticator.TOKEN_TYPE, authToken);
                accountManager.setUserData(account, GartavexAccountAuthenticator.REFRESH_TOKEN, refreshToken);
                accountManager.setUserData(account, GartavexAccountAuthenticator.EXPIRE_KEY, Long.toString(expiresIn));

            } else {

                accountManager.setUserData(account, GartavexAccountAuthenticator.REFRESH_TOKEN, refreshToken);
                accountManager.setUserData(account, GartavexAccountAuthenticator.EXPIRE_KEY, Long.toString(expiresIn));

            }

            // The result bundle must be stored before finish, which hands it to the authenticator
            // response.
            this.setAccountAuthenticatorResult(intent.getExtras());
            this.setResult(RESULT_OK);
            this.finish();

        } else {

            // Did not work
            this.alert(R.string.error_message_authenticatefail);

        }

    }

}
