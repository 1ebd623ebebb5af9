package com.gartavex.gartavex.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.gartavex.gartavex.MainApplication;

public class C {
    /**
     * Falls back to light mode when no application context is available.
     */
    public static boolean isDarkMode() {
        Context context = MainApplication.getContext();
        if (context == null) {
            return false;
        }
        return (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
    public static int color(Context context, int resID) {
        return context.getResources().getColor(resID);
    }
}
