/*
 * Decides whether temperatures should be shown in Fahrenheit. An explicit temperature-unit
 * preference wins. Otherwise the locale's measurement system decides: through ICU on API 28 and
 * above, and through the first configured locale's country below that.
 */
package com.gartavex.gartavex.utils;

import android.content.Context;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.text.util.LocalePreferences;

import com.gartavex.gartavex.MainApplication;

public class LocaleUnits {

    public static boolean isFahrenheit() {
        String tempUnit = LocalePreferences.getTemperatureUnit();

        if (tempUnit.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return isFahrenheitLocale();
            } else {
                return isFahrenheitLegacy();
            }
        } else {
            // Any non-empty unit other than "fahrenhe" gives false.
            return tempUnit.equals("fahrenhe");
        }
    }

    // Android SDK below 28
    private static boolean isFahrenheitLegacy() {
        Context ctx = MainApplication.getContext();
        try {
            // Only the country "US" gives true. If the lookup throws, the method falls through to
            // true.
            return "US".equals(ctx.getResources().getConfiguration().getLocales().get(0).getCountry());
        } catch (Throwable ignored) { }
        return true;
    }

    // Android SDK 28 +
    @RequiresApi(api = Build.VERSION_CODES.P)
    private static boolean isFahrenheitLocale() {
        ULocale locale = ULocale.getDefault();
        String measure = locale.getKeywordValue("measure");
        if (measure != null) {
            // An explicit measure keyword other than "metric", such as "ussystem" or "uksystem",
            // gives true.
            return (!"metric".equals(measure));
        } else {
            return (LocaleData.getMeasurementSystem(locale) == LocaleData.MeasurementSystem.US);
        }
    }
}
