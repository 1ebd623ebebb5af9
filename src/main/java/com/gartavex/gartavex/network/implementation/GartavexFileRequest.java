/*
 * Builds a multipart/form-data upload from a list of files plus optional form fields. Its
 * connection comes from the shared base-class build, with a new boundary and an exact content
 * length.
 */
package com.gartavex.gartavex.network.implementation;

import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkUploadFile;
import com.gartavex.gartavex.network.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GartavexFileRequest extends AbstractGartavexRequest {

    private final Map<String, String> params;
    private final List<NetworkUploadFile> files;

    public GartavexFileRequest(String method, String path, boolean requireAuth,
                               boolean canCache, List<NetworkUploadFile> files,
                               Map<String, String> params, Network.Callback finish) {
        super(method, path, requireAuth, canCache, finish);
        this.params = params;
        this.files = files;
    }

    @Override
    public String getBody() {
        boolean first = true;
        for (NetworkUploadFile file : files) {
            if (first) {
                first = false;
            }
            file.toString();
        }
        return null;
    }

    @Override
    public HttpURLConnection build(String etag, String token) throws IOException {
        // The boundary joins a random UUID and the current time in milliseconds, wrapped in double
        // underscores. Each call makes a new one, so building the same request twice gives two
        // different boundaries.
        String boundary = "__" + UUID.randomUUID().toString() + "__" + System.currentTimeMillis()
                + "__";
        byte[] data = NetworkUtils.formatMultipartData(boundary, files, params);
        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Accept", "application/json");
        requestProperties.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Content-Length is the byte count of the whole encoded payload, boundaries included. It
        // must be taken from data after formatting, not from the file sizes.
        requestProperties.put("Content-Length", Integer.toString(data.length));

        return build(etag, token, requestProperties, data);
    }
}
