/*
 * The first append adds "?" and later ones add "&"; only values go through URLParser.urlEncode,
 * while keys are appended unchanged.
 */
package com.gartavex.gartavex.utils;

// Builds a URL by appending URL-encoded query parameters to a base URL
public class QueryStringBuilder {
    private StringBuilder builder = new StringBuilder();
    private boolean first = true;
    public QueryStringBuilder(String baseURL) {
        builder.append(baseURL);
    }
    /**
     * For example, new QueryStringBuilder("/search") with append("q","x") and then append("p","2")
     * gives "/search?q=x&p=2"; a base that already holds "?" would get a second one.
     */
    public void append(String key, String value) {
        if (first) {
            first = false;
            builder.append("?");
        } else {
            builder.append("&");
        }
        builder.append(key);
        builder.append("=");
        builder.append(URLParser.urlEncode(value));
    }
    public String toString() {
        return builder.toString();
    }
}
