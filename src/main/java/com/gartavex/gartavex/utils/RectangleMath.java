/*
 * Computes a rectangle centred on rect that has the aspect ratio of desiredWidth by desiredHeight
 * and writes it into result; only that ratio matters, not the absolute size.
 */
package com.gartavex.gartavex.utils;

import android.graphics.RectF;

public class RectangleMath {
    static public void scaleToFit(RectF rect, int desiredWidth, int desiredHeight, RectF result) {
        final float r1Height = rect.height();
        final float r1Width = rect.width();

        // A zero dimension has no ratio, so rect is copied unchanged.
        if (desiredWidth == 0 || desiredHeight == 0) {
            result.set(rect);
            return ;
        }

        // Cross-multiplying compares rect's height-to-width ratio with the desired one without
        // dividing; true means rect is relatively taller.
        if (r1Height * desiredWidth > r1Width * desiredHeight) {
            // For a 100x100 rect and 200x100 desired, this gives a height of 50 and an offset of
            // 25, which is a full-width band from top+25 to top+75.
            float scale2Width = r1Width * desiredHeight / desiredWidth;
            float translateHeight = (r1Height - scale2Width) / 2.0f;
            result.set(rect.left, rect.top + translateHeight, rect.right,  rect.top + translateHeight + scale2Width);
        } else {
            float scale2Height = r1Height * desiredWidth / desiredHeight;
            float translateWidth = (r1Width - scale2Height) / 2.0f;
            result.set(rect.left + translateWidth, rect.top, rect.left + translateWidth + scale2Height, rect.bottom);
        }
        return ;
    }
    /**
     * Unlike scaleToFit, the result covers rect and may extend past it. For a 100x100 rect and
     * 200x100 desired, the width becomes 200 with an offset of -50, so it spans left-50 to
     * left+150 at full height.
     */
    static public void scaleToFill(RectF rect, int desiredWidth, int desiredHeight, RectF result)
    {
        final float r1Height = rect.height();
        final float r1Width = rect.width();

        if (desiredWidth == 0 || desiredHeight == 0) {
            result.set(rect);
            return ;
        }

        if (r1Height * desiredWidth > r1Width * desiredHeight) {
            float scale2Height = r1Height * desiredWidth / desiredHeight;
            float translateWidth = (r1Width - scale2Height) / 2.0f;
            result.set(rect.left + translateWidth, rect.top, rect.left + translateWidth + scale2Height, rect.bottom);
        } else {
            float scale2Width = r1Width * desiredHeight / desiredWidth;
            float translateHeight = (r1Height - scale2Width) / 2.0f;
            result.set(rect.left, rect.top + translateHeight, rect.right,  rect.top + translateHeight + scale2Width);
        }
        return ;
    }
}
