/*
 * Converts a dimension string such as "12dp" or "-1.5 px" into pixels for the given resources'
 * display metrics. It parses the number by hand and maps the trailing unit to a TypedValue unit.
 */
package com.gartavex.gartavex.view.drawable;

import android.content.res.Resources;
import android.util.TypedValue;

class Utils {

    /**
     * Spaces and tabs are skipped inside the number, so "1 2dp" reads as 12. For "-1.5dp", the
     * minus sets negative, the loop reads 1, and the fraction adds 5 × 0.1, giving 1.5. That is
     * negated to -1.5 with unit DIP. An empty string yields 0.
     */
    public static float parseDimension(String value, Resources resources) {
        int index = 0;
        int length = value.length();

        boolean negative = length > 0 && value.charAt(index) == '-';

        if (negative) {
            index += 1;
        }

        float number = 0;
        for (; index < length; ++index) {
            int c = value.charAt(index);
            if (c >= '0' && c <= '9') {
                number = (number * 10) + (c - '0');
                continue;
            }

            if (c == ' ' || c == '\t') {
                continue;
            }

            break;
        }

        if (index < length && value.charAt(index) == '.') {
            index += 1;
            float modifier = 1;

            for (; index < length; ++index) {
                int c = value.charAt(index);
                if (c >= '0' && c <= '9') {
                    modifier /= 10;
                    number = number + (c - '0') * modifier;
                    continue;
                }

                if (c == ' ' || c == '\t') {
                    continue;
                }

                break;
            }
        }

        if (negative) {
            number = -number;
        }

        String unit = value.substring(index);

        // An unrecognised or missing unit leaves TYPE_NULL, which has the same value as
        // COMPLEX_UNIT_PX, so "24" is taken as 24 pixels.
        int type = TypedValue.TYPE_NULL;
        if ("px".equalsIgnoreCase(unit)) {
            type = TypedValue.COMPLEX_UNIT_PX;
        } else if ("dip".equalsIgnoreCase(unit) || "dp".equalsIgnoreCase(unit)) {
            type = TypedValue.COMPLEX_UNIT_DIP;
        } else if ("sp".equalsIgnoreCase(unit)) {
            type = TypedValue.COMPLEX_UNIT_SP;
        } else if ("pt".equalsIgnoreCase(unit)) {
            type = TypedValue.COMPLEX_UNIT_PT;
        } else if ("in".equalsIgnoreCase(unit)) {
            type = TypedValue.COMPLEX_UNIT_IN;
        } else if ("mm".equalsIgnoreCase(unit)) {
            type = TypedValue.COMPLEX_UNIT_MM;
        }

        return TypedValue.applyDimension(type, number, resources.getDisplayMetrics());
    }

}
