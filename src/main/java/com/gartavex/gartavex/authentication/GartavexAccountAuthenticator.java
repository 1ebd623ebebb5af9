/*
 * Acts as the Android account authenticator for this app's account type: adding an account opens
 * LoginActivity, and token requests are served from the AccountManager cache. getAuthToken returns
 * the cached access token while its stored expiry is in the future. Once it expires, getAuthToken
 * refreshes through Authentication and writes the new refresh token, expiry and access token back
 * to the account. In any other case it returns an intent that sends the caller to LoginActivity.
 * The refresh token and expiry live in the account's user data, under the keys declared here.
 */
package com.gartavex.gartavex.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.gartavex.gartavex.activity.LoginActivity;
import com.gartavex.gartavex.network.Authentication;

import org.json.JSONObject;

/**
 * Account Authenticator to handle login
 * and token refresh
 */
public class GartavexAccountAuthenticator extends AbstractAccountAuthenticator {

    /* Account Types */
    public static final String ACCOUNT_TYPE = "com.gartavex.gartavex";
    /**
     * Auth token type string, also used as the intent extra key that passes the requested token
     * type to LoginActivity.
     */
    public static final String TOKEN_TYPE = "account_access";

    /* Keys */
    public static final String REFRESH_TOKEN = "refresh_token";
    /**
     * User-data key for the absolute expiry time, stored as a decimal string of epoch
     * milliseconds.
     */
    public static final String EXPIRE_KEY = "expires";
    /**
     * Intent extra that tells LoginActivity whether it is adding an account (true, from
     * addAccount) or signing an existing account in again (false, from getAuthToken).
     */
    public static final String ADDING_NEW_KEY = "adding_new";

    /**
     * Used to get the AccountManager and to build intents that target LoginActivity.
     */
    private Context context;

    /**
     * Constructor
     */
    public GartavexAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Edit Properties
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
        // The operations that throw UnsupportedOperationException are not served by this
        // authenticator.
        throw new UnsupportedOperationException();
    }

    /**
     * Add New Account
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType, String[] strings, Bundle bundle) throws NetworkErrorException {
        // Returns a bundle holding a KEY_INTENT instead of an account result, so the
        // AccountManager caller must start LoginActivity. The response object travels with the
        // intent so that activity can report the outcome.
        final Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(ACCOUNT_TYPE, accountType);
        intent.putExtra(TOKEN_TYPE, authTokenType);
        intent.putExtra(ADDING_NEW_KEY, true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);
        final Bundle loginBundle = new Bundle();
        loginBundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return loginBundle;
    }

    /**
     * Confirm Credentials
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get Auth Token
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle bundle) throws NetworkErrorException {
        AccountManager manager = AccountManager.get(context);
        // Reads only the cached token and makes no network call. It gives null when no token is
        // stored for this type, which skips straight to the login intent.
        String accessToken = manager.peekAuthToken(account, authTokenType);

        if (accessToken != null) {
            String refreshToken = manager.getUserData(account, REFRESH_TOKEN);
            String expires = manager.getUserData(account, EXPIRE_KEY);
            // Expects the expiry in the millisecond format that the refresh branch below writes.
            long expireAt = Long.parseLong(expires);

            // Expiry is inclusive: a token whose expireAt equals the current time is already
            // treated as expired and refreshed.
            if(expireAt <= System.currentTimeMillis()) {
                JSONObject apiResponse = Authentication.shared.refreshToken(accessToken, refreshToken);
                if(apiResponse != null) {
                    String newAccessToken = apiResponse.optString("access_token", null);
                    refreshToken = apiResponse.optString("refresh_token", null);
                    // optLong gives 0 when expires_in is absent, which makes expireAt the current
                    // time. For example, expires_in 3600 gives now + 3,600,000 ms.
                    long expiresIn = apiResponse.optLong("expires_in");
                    expireAt = System.currentTimeMillis() + (expiresIn * 1000);
                    // Response Returned Successfully ?
                    if(!TextUtils.isEmpty(newAccessToken) && !TextUtils.isEmpty(refreshToken)) {
                        // The refresh token and expiry are written before the new access token is
                        // cached.
                        manager.setUserData(account, REFRESH_TOKEN, refreshToken);
                        manager.setUserData(account, EXPIRE_KEY, Long.toString(expireAt));
                        manager.setAuthToken(account, authTokenType, newAccessToken);

                        final Bundle result = new Bundle();
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        // The bundle carries the refreshed token from the response.
                        result.putString(AccountManager.KEY_AUTHTOKEN, newAccessToken);
                        return result;
                    }
                }
            } else {
                // Unexpired cached token: returned as is, with no network call.
                final Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
                return result;
            }
        }

        // Falls through here when no token is cached or the refresh gave no usable response.
        // Either of these sends the caller to LoginActivity.
        final Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(ACCOUNT_TYPE, account.type);
        intent.putExtra(TOKEN_TYPE, authTokenType);
        // false marks a re-login of an existing account rather than the creation of a new one.
        intent.putExtra(ADDING_NEW_KEY, false);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);
        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    /**
     * Get Auth Token Label
     */
    @Override
    public String getAuthTokenLabel(String s) {
        throw new UnsupportedOperationException();
    }

    /**
     * Update Credentials
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    /**
     * Has Features
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }
}
