package com.gartavex.gartavex.network;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.utils.NotificationCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Unique Bearer token for OAuth requests to the backend.  This is set/reset upon login and logout.
 */
public class OAuthTokenStore {
    public static final String NOTIFY_AUTH_CHANGED = "NOTIFY_AUTH_CHANGED";

    /**
     * The email file is read once, when this singleton is first used.
     */
    public static final OAuthTokenStore shared = new OAuthTokenStore();

    /// Store the last Bearer token we've used so that we don't have to re-login for stuff all the time
    /// This is maintained by the login and logout functionality.  If there's not a cached login token we just
    /// always return false
    private String authToken = null;

    /// Date at which the authentication token expires.  The server will tell us via login whether the token is valid
    /// or not.  If the token is refreshed for success, we update this to whatever it was as well
    private long authExpiresAt = 0;

    /// User to associate with the current tracked authentication
    private String authEMail = null;

    /// Current account associated with the login process
    private Account authAccount = null;

    /**
     * Requesting the authentication token returns a string containing the current token, or null if
     * there's no token available.  It does ensure that the string generated is always at least 30
     * minutes into the future.
     */
    public interface AuthCallback {
        /**
         * now is the time at which the check was made, in milliseconds since the epoch.
         */
        void token(boolean success, String token, long expiresAt, long now);
    }

    private OAuthTokenStore() {
        // Load our auth data file
        loadFile();
    }

    private static File bearerFile() {
        Context context = MainApplication.getContext();
        File filesDir = context.getFilesDir();
        return new File(filesDir, "oauth.json");
    }

    /**
     * Requesting the authentication token returns a string containing the current token, or null if
     * there's no token available.  If the token expires within 30 minutes, a refresh is forced first.
     */
    public synchronized void getAuthentication(AuthCallback callback) {
        final long now = System.currentTimeMillis();

        // No authentication token, or auth token isn't yet "near"
        if (authToken == null) {
            // With no token the callback runs at once with failure and a zero expiry.
            callback.token(false, null, 0, now);
            return;
        }
        else if (authExpiresAt - 30 * 60 * 1000 < now) {
            // Expires within half an hour or already expired, then request a refresh
            Network.shared.forceRefreshToken(success -> {
                if (success) {
                    callback.token(true, authToken, authExpiresAt, now);
                }
                else {
                    callback.token(false, null, 0, now);
                }
            });
        }
        else {
            // We have an existing Bearer Token store with at least 30 minutes of validity left. Just return that
            callback.token(true, authToken, authExpiresAt, now);
        }
    }

    public synchronized String getAuthToken() {
        return authToken;
    }

    public synchronized Account getAuthAccount() {
        return authAccount;
    }

    /**
     * Set the current token along with its date for refreshes
     * @param token Token to set, or nil for logging out
     * @param expireDate Date when the authToken provided is valid until (according to what the auth provider sent back).
     */
    public synchronized void setAuthentication(Account account, String token, long expireDate) {
        if (this.authToken != null && token == null) {
            Log.d("Gartavex", "Clearing authentication token.");
        }

        // Caches are cleared on every change of credentials, so no cached response outlives its
        // token.
        Network.shared.flushCaches();

        this.authAccount = account;
        this.authToken = token;
        this.authExpiresAt = expireDate;

        if (expireDate != 0) {
            long expiresIn = expireDate - System.currentTimeMillis();
            Log.d("Gartavex", "Expires in " + expiresIn + " ms");
        }

        NotificationCenter.shared.postNotification(OAuthTokenStore.NOTIFY_AUTH_CHANGED, this);
    }

    /**
     * Set the current token along with its date for refreshes
     * @param token Token to set, or nil for logging out
     * @param expireDate Date when the authToken provided is valid until (according to what the auth provider sent back).
     */
    public synchronized void setAuthToken(String token, long expireDate) {
        if (this.authToken != null && token == null) {
            Log.d("Gartavex", "Clearing authentication token.");
        }

        Network.shared.flushCaches();

        this.authToken = token;
        this.authExpiresAt = expireDate;

        if (expireDate != 0) {
            long expiresIn = expireDate - System.currentTimeMillis();
            Log.d("Gartavex", "Expires in " + expiresIn + " ms");
        }

        NotificationCenter.shared.postNotification(OAuthTokenStore.NOTIFY_AUTH_CHANGED, this);
    }

    /**
     * Return the date when this token expires
     * @return expiry time in milliseconds since the epoch
     */
    public synchronized long getAuthExpiresAt() {
        return authExpiresAt;
    }

    public synchronized String getAuthEMail() {
        return authEMail;
    }

    public synchronized void setAuthEMail(String eMail) {
        authEMail = eMail;

        // Remember our email for next launch
        saveFile();
    }

    /**
     * Unlike the setters, this leaves the expiry and the account unchanged.
     */
    public synchronized void invalidate() {
        if (authToken != null)
            Log.d("Gartavex", "Clearing authentication token.");

        Network.shared.flushCaches();

        authToken = null;
        authEMail = null;

        // Remove the bearer file when we're clearing so we don't accidentally relogin with bad credentials later
        bearerFile().delete();

        NotificationCenter.shared.postNotification(OAuthTokenStore.NOTIFY_AUTH_CHANGED, this);
    }

    private void loadFile() {
        // Cleared first, so any read or parse failure leaves the email null.
        authEMail = null;

        File file = bearerFile();

        // Read the file from disk path and load it to our authEMail field
        try {
            StringWriter stringWriter = new StringWriter();

            // Read in the file as a stream
            FileInputStream stream = new FileInputStream(file);

            // Assume UTF8 for the file format
            InputStreamReader reader = new InputStreamReader(stream, "UTF8");

            char[] buffer = new char[512];
            int count;
            while (-1 != (count = reader.read(buffer))) {
                stringWriter.write(buffer, 0, count);
            }
            reader.close();

            // Parse as a JSON object with single field for email
            JSONObject json = (JSONObject) new JSONTokener(stringWriter.toString()).nextValue();
            authEMail = json.getString("email");
        }
        catch (Exception ex) {
            // Just ignore exceptions, can't open files, can't process etc and just don't set auth info
            // first launch won't have this so we expect it to happen constantly at least once.
        }
    }

    private void saveFile() {
        // Saves our current auth data out to disk
        try {
            File file = bearerFile();

            // A null email deletes the file instead of writing an empty record.
            if (authEMail == null) {
                file.delete();
                return;
            }

            JSONObject obj = new JSONObject();
            obj.put("email", authEMail);

            FileOutputStream stream = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(stream,"UTF8");
            writer.write(obj.toString());
            writer.close();
        }
        catch (Exception e) {
            // Not huge issue here if there was some kind of error
        }
    }
}
