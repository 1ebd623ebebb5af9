/*
 * Works out a view's measured size for onMeasure by combining a stored intrinsic width and height
 * with the parent's width and height MeasureSpecs; each axis is worked out on its own.
 */
package com.gartavex.gartavex.utils;

import android.util.Size;
import android.view.View;

public class OnMeasureHelper {
    private int width;
    private int height;

    public OnMeasureHelper(int width,int height) {
        this.width = width;
        this.height = height;
    }

    public void setIntrinsicSize(int width,int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * For a default of 200: AT_MOST 150 gives 150, EXACTLY 300 gives 300, and UNSPECIFIED gives
     * 200.
     */
    private static int getOnMeasureSize(int defaultSize,int spec) {
        int result = defaultSize;

        int specMode = View.MeasureSpec.getMode(spec);
        int specSize = View.MeasureSpec.getSize(spec);

        switch (specMode) {
            case View.MeasureSpec.AT_MOST:
                result = Math.min(defaultSize, specSize);
                break;
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
            default:
                break;
        }
        return result;
    }

    public Size measure(int widthSpec,int heightSpec) {
        int width = getOnMeasureSize(this.width, widthSpec);
        int height = getOnMeasureSize(this.height, heightSpec);
        return new Size(width,height);
    }
}
