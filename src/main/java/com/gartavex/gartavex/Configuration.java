/*
 * Holds the app's display name read from string resources and whether it equals "Gartavex";
 * initialize stores one instance in shared, which stays null until called.
 */
package com.gartavex.gartavex;

import android.content.Context;

import javax.annotation.Nullable;

public class Configuration {
    public final String appName;
    public final boolean isGartavexApp;

    public static @Nullable Configuration shared = null;
    public static void initialize(Context context) {
        shared = new Configuration(context);
    }

    public Configuration(Context context) {
        appName = context.getString(R.string.app_name);
        isGartavexApp = appName.equals("Gartavex");
    }
}
