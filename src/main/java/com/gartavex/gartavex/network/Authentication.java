/*
 * Exposes one shared AuthenticationImpl that exchanges an authorization code plus verifier, or
 * refreshes an access and refresh token pair, returning JSON.
 */
package com.gartavex.gartavex.network;

import com.gartavex.gartavex.network.implementation.AuthenticationImpl;

import org.json.JSONObject;

public interface Authentication {
    public static final Authentication shared = new AuthenticationImpl();

    public JSONObject authenticateToken(String code, String codeVerifier);
    public JSONObject refreshToken(String accessToken, String refreshToken);
};
