package com.gartavex.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in server over HTTPS, trusted through the build keystore (surefire's trustStore). */
public class StandInServerTest {
    private static final String SEED = "{\"public\": [\"today\"],"
            + " \"aliases\": {\"users/profile\": \"users/7\"},"
            + " \"documents\": {\"users/7\": {\"data\": {\"id\": 7, \"email\": \"a@example.com\"}},"
            + " \"today\": {\"data\": []}}}";
    private static final String VERIFIER = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";

    private StandInServer server;
    private String host;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0, SEED);
        host = "https://localhost:" + server.getPort();
    }

    @After
    public void stop() {
        server.stop();
    }

    private HttpsURLConnection open(String method, String path, String token) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(host + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        return c;
    }

    private HttpsURLConnection tokenRequest(String form) throws Exception {
        HttpsURLConnection c = open("POST", "/oauth/token", null);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static JSONObject json(HttpsURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    @Test
    public void pkceSignInThenBearerCalls() throws Exception {
        assertEquals(401, open("GET", "/api/v1/users/profile", null).getResponseCode());
        assertEquals(401, open("GET", "/api/v1/users/profile", "forged").getResponseCode());
        assertEquals(200, open("GET", "/api/v1/today", null).getResponseCode());

        HttpsURLConnection authorize = open("GET", "/oauth/authorize?client_id=3&redirect_uri=gartavex%3A%2F%2Fauth"
                + "&scope=*&response_type=code&state=s1&code_challenge=" + StandInServer.s256(VERIFIER)
                + "&code_challenge_method=S256", null);
        assertEquals(302, authorize.getResponseCode());
        String location = authorize.getHeaderField("Location");
        assertTrue(location, location.startsWith("gartavex://auth?code=") && location.endsWith("&state=s1"));
        String code = location.substring("gartavex://auth?code=".length(), location.indexOf("&state="));

        String form = "client_id=3&grant_type=authorization_code&redirect_uri=gartavex%3A%2F%2Fauth&code=" + code;
        assertEquals(400, tokenRequest(form + "&code_verifier=WRONG" + VERIFIER).getResponseCode());
        HttpsURLConnection token = tokenRequest(form + "&code_verifier=" + VERIFIER);
        assertEquals(200, token.getResponseCode());
        JSONObject tokens = json(token);
        assertTrue(tokens.getLong("expires_in") > 0);

        HttpsURLConnection profile = open("GET", "/api/v1/users/profile", tokens.getString("access_token"));
        assertEquals(200, profile.getResponseCode());
        assertEquals("a@example.com", json(profile).getJSONObject("data").getString("email"));

        HttpsURLConnection refreshed = tokenRequest("client_id=3&grant_type=refresh_token&refresh_token="
                + tokens.getString("refresh_token"));
        assertEquals(200, refreshed.getResponseCode());
        assertEquals(200, open("GET", "/api/v1/users/profile", json(refreshed).getString("access_token")).getResponseCode());
    }
}
