/*
 * Sends a JSON object as a UTF-8 request body. The object is serialised once in the constructor,
 * and those bytes feed both the connection and the text getBody returns for debug logging.
 */
package com.gartavex.gartavex.network.implementation;

import com.gartavex.gartavex.network.Network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public class GartavexJsonRequest extends AbstractGartavexRequest {
    private final byte[] body;

    public GartavexJsonRequest(String method, String path, boolean requireAuth,
                               boolean canCache, JSONObject params, Network.Callback finish) {
        super(method, path, requireAuth, canCache, finish);

        if (params != null) {
            // Encoding here fixes the body and its length at construction, so later changes to
            // params do not reach the request.
            body = params.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            body = null;
        }
    }

    @Override
    public String getBody() {
        return (body == null) ? null : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * body is null when no JSON was given, and the request is then sent without a body.
     */
    @Override
    public HttpURLConnection build(String etag, String token) throws IOException {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("Accept", "application/json");
        // Content-Type is JSON even when there is no body; only Content-Length depends on the body
        // being present.
        properties.put("Content-Type", "application/json");
        if (body != null) {
            properties.put("Content-Length", Integer.toString(body.length));
        }
        return build(etag, token, properties, body);
    }
}
