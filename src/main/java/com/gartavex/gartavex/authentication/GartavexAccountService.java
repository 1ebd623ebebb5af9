/*
 * Bound service that hands the system the binder of a new GartavexAccountAuthenticator, so
 * AccountManager can reach that authenticator.
 */
package com.gartavex.gartavex.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Account Authenticator Service class to user
 */
public class GartavexAccountService extends Service {

    /**
     * OnBind Method
     */
    @Override
    public IBinder onBind(Intent intent) {
        GartavexAccountAuthenticator authenticator = new GartavexAccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
