/*
 * Contract for queued requests: method, URI, body text for logging, building a connection from
 * etag and token, cacheability and the result callback.
 */
package com.gartavex.gartavex.network.implementation;

import com.gartavex.gartavex.network.Network;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface NetworkRequest {
    String getMethod();
    String getURI();
    String getBody();
    HttpURLConnection build(String etag, String token) throws IOException;
    boolean canCacheResult();
    Network.Callback getCallback();
}
