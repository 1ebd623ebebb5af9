package com.gartavex.gartavex.data;

import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONObject;

/**
 * The "links" block of a paged list: the URLs of the first, last, previous and next pages. A
 * missing link stays null.
 */
public class Links {
    public final String first;
    public final String last;
    public final String prev;
    public final String next;

    /**
     * json must be non-null. Each key is read on its own, so one missing link leaves the others
     * unaffected.
     */
    public Links(JSONObject json) {
        first = JSONUtils.getStringWithNull(json, "first");
        last = JSONUtils.getStringWithNull(json, "last");
        prev = JSONUtils.getStringWithNull(json, "prev");
        next = JSONUtils.getStringWithNull(json, "next");
    }
}
