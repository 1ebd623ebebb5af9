/*
 * Creates the values for an OAuth authorization-code login with a PKCE check. A random verifier,
 * its SHA-256 challenge and a random state token are all fixed when the object is built, and
 * getAuthUrl puts the challenge and state into the authorize URL.
 */
package com.gartavex.gartavex.utils;

import android.util.Base64;
import android.util.Log;

import com.gartavex.gartavex.Constants;
import com.gartavex.gartavex.authtokens.Secrets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

public class PKCEHelper {
    private String stateToken;
    private String codeVerifier;
    private String codeChallenge;

    public PKCEHelper() {
        SecureRandom rnGen = new SecureRandom();
        // 48 random bytes become 96 uppercase hex characters.
        byte[] rnd = new byte[48];
        rnGen.nextBytes(rnd);
        StringBuffer hex = new StringBuffer();
        for (byte b : rnd) {
            hex.append(String.format("%02X",b));
        }
        codeVerifier = hex.toString();
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            // A SHA-256 digest is 32 bytes. These encode to 44 URL-safe Base64 characters with one
            // '=', so the challenge is 43 characters long.
            byte[] code = hash.digest(codeVerifier.getBytes(StandardCharsets.UTF_8));
            byte[] encoded = Base64.encode(code, Base64.URL_SAFE|Base64.NO_WRAP);
            // strip trailing '=' padding
            int sLen = encoded.length - 1;
            while (sLen >= 0 && encoded[sLen] == '=') {
                sLen--;
            }
            sLen++;
            codeChallenge = new String(encoded,0,sLen,StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            Log.d("Gartavex","SHA-256 not present on this version of Android");
            // If this fails, the verifier is cleared and the challenge stays null.
            codeVerifier = "";
        }
        // The state token is sent with the request so the login redirect can be matched to this
        // helper.
        stateToken = UUID.randomUUID().toString();
    }

    public String getStateToken() {
        return stateToken;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getCodeChallenge() {
        return codeChallenge;
    }

    /**
     * The company and application ids are added only when they are non-empty; every other query
     * value is always set.
     */
    public String getAuthUrl() {
        URIComponents url = new URIComponents(Secrets.shared().getAuthHost() +
                "/oauth/authorize");
        url.setQueryValue("client_id", Constants.NETWORKCLIENTID);
        url.setQueryValue("redirect_uri",Constants.REDIRECTURI);
        url.setQueryValue("scope","*");
        url.setQueryValue("response_type","code");
        url.setQueryValue("state",stateToken);
        url.setQueryValue("code_challenge", codeChallenge);
        // "S256" tells the server the challenge is the SHA-256 hash of the verifier, not the
        // verifier itself.
        url.setQueryValue("code_challenge_method", "S256");
        String companyID = Secrets.shared().getCompanyID();
        if (!companyID.isEmpty()) {
            url.setQueryValue("company_id",companyID);
        }
        String applicationID = Secrets.shared().getApplicationID();
        if (!applicationID.isEmpty()) {
            url.setQueryValue("application_id",applicationID);
        }
        return url.toString();
    }
}
