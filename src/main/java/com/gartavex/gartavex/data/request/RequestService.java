/*
 * Wraps a booking request's service object, of which only "name" is read, once, in the
 * constructor.
 */
package com.gartavex.gartavex.data.request;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * The service a booking request asks for.
 */
public class RequestService {
    private String name;

    public RequestService(JSONObject data) {
        this.name = JSONUtils.getStringWithNull(data, "name");
    }

    public String getName() {
        return name;
    }
}
