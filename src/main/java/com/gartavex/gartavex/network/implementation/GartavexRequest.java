/*
 * Describes a request with no body, such as a plain GET, which asks for JSON. It passes only the
 * Accept header and a null body to the shared base-class build.
 */
package com.gartavex.gartavex.network.implementation;

import com.gartavex.gartavex.network.Network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class GartavexRequest extends AbstractGartavexRequest {

    public GartavexRequest(String method, String path, boolean requireAuth, boolean canCache,
                               Network.Callback finish) {
        super(method, path, requireAuth, canCache, finish);
    }

    @Override
    public HttpURLConnection build(String etag, String token) throws IOException {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("Accept", "application/json");
        return build(etag, token, properties, null);
    }

    @Override
    public String getBody() {
        // Null here means debugRequest prints no body line for this request.
        return null;
    }
}
