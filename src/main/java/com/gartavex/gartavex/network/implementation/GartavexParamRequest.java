/*
 * Sends string key/value pairs form-encoded in the request body. They are encoded once at
 * construction and reused for both the connection and the debug text.
 */
package com.gartavex.gartavex.network.implementation;

import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GartavexParamRequest extends AbstractGartavexRequest {

    private final byte[] body;

    public GartavexParamRequest(String method, String path, boolean requireAuth,
                                boolean canCache, Map<String, String> params, Network.Callback finish) {
        super(method, path, requireAuth, canCache, finish);

        // If formatFormEncoding returns null, build sends no body and sets neither content header.
        body = NetworkUtils.formatFormEncoding(params);
    }

    @Override
    public String getBody() {
        return (body == null) ? null : new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public HttpURLConnection build(String etag, String token) throws IOException {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("Accept", "application/json");
        if (body != null) {
            // The declared charset matches the UTF-8 decoding that getBody uses to rebuild the
            // text.
            properties.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            properties.put("Content-Length", Integer.toString(body.length));
        }
        return build(etag, token, properties, body);
    }
}
