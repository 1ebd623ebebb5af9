/*
 * Wraps the AppCompat search view so it opens already expanded, with a background drawable scaled
 * to screen density. It can also skip a single clearFocus call: preventClearFocus arms a one-shot
 * flag, the next clearFocus uses it up and returns without clearing, and later calls clear focus
 * as usual.
 */
package com.gartavex.gartavex.view.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartavex.gartavex.view.drawable.SearchBackgroundDrawable;

public class SearchView extends androidx.appcompat.widget.SearchView {

    public SearchView(@NonNull Context context) {
        super(context);
        commonInit();
    }

    public SearchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public SearchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    private void commonInit() {
        // densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT gives the dp-to-pixel factor, e.g. 480 dpi gives 3.0, which sizes the
        // background drawable.
        float density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        // Together these keep the query field open instead of collapsed to an icon.
        setIconifiedByDefault(false);
        setIconified(false);
        setBackgroundColor (Color.TRANSPARENT);
        // The drawable replaces the color background set just above.
        setBackground(new SearchBackgroundDrawable(density));
    }

    /**
     * One-shot: set by preventClearFocus and reset by the first clearFocus that sees it.
     */
    private boolean doNotClearFocus = false;

    public void preventClearFocus() {
        this.doNotClearFocus = true;
    }

    @Override
    public void clearFocus() {
        if (doNotClearFocus) {
            doNotClearFocus = false;
            return;
        }
        super.clearFocus();
    }
}
