/*
 * Builds a filled oval drawable whose colour is picked by a rating, which is first clamped to the
 * range 0 to 10.
 */
package com.gartavex.gartavex.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class CircleGenerator {
    /**
     * Eleven colours, indexed by the rating from 0 to 10.
     */
    private static final int[] GColors = { 0xff999999, 0xfff16b15, 0xffe78717, 0xffdca11a, 0xffd2b81b, 0xffbcc01e, 0xffa2bd1f, 0xff85b31f, 0xff6ba821, 0xff549f23, 0xff439225 };

    public static Drawable generateCircleForRating(int rating)
    {
        // For example, -3 becomes 0 and 12 becomes 10, which keeps the index inside the array.
        if (rating < 0) {
            rating = 0;
        }
        if (rating > 10) {
            rating = 10;
        }

        int color = GColors[rating];

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setShape(GradientDrawable.OVAL);
        return shape;
    }
}
