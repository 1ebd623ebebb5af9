package com.gartavex.gartavex.utils;

public class AnalyticsUtil {
    /**
     * Keeps the last dot-separated segment, strips a leading "New" and a trailing "Activity" or
     * "Fragment". For example, "a.b.NewHomeActivity" becomes "Gartavex.Home".
     */
    public static String truncatePath(String path) {
        String[] parts = path.split("\\.");
        path = parts[parts.length - 1];
        if (path.startsWith("New")) {
            path = path.substring(3);
        }
        if (path.endsWith("Activity")) {
            path = path.substring(0, path.length() - 8);
            // A bare "Activity" would otherwise turn into an empty name.
            if (path.isEmpty()) {
                path = "Activity";
            }
        }
        if (path.endsWith("Fragment")) {
            path = path.substring(0, path.length() - 8);
            if (path.isEmpty()) {
                path = "Fragment";
            }
        }
        return "Gartavex."+path;
    }

}
