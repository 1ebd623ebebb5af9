/*
 * Reads the pagination numbers of a list response once, into final fields. Only the current and
 * last page have getters; the per-page size and the total are read from the fields directly.
 */
package com.gartavex.gartavex.data;

import org.json.JSONObject;

/**
 * The "meta" block of a paged list; missing numbers read as 0.
 */
public class MetaData {
    public final int currentPage;
    public final int lastPage;
    public final int perPage;
    public final int total;

    public MetaData(JSONObject json) {
        currentPage = json.optInt("current_page");
        lastPage = json.optInt("last_page");
        perPage = json.optInt("per_page");
        total = json.optInt("total");
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getLastPage() {
        return lastPage;
    }
}
