/*
 * An SVG image view that fetches its image by path through the shared SVG cache and gives all of
 * it one flat colour, through a CSS override applied when the image arrives. The path field holds
 * the latest request, so results that come back late for earlier paths are dropped.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.gartavex.gartavex.network.SVGImageCache;

public class GartavexSVGImageView extends SVGImageView {

    /**
     * Most recent path passed to loadSVG; the cache callback compares its key with this to discard
     * stale results.
     */
    private String      path;

    public GartavexSVGImageView(Context context) {
        super(context);
        commonInit();
    }

    public GartavexSVGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public GartavexSVGImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    private void commonInit() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * A null path is still stored before the early return, so a pending result for an earlier path
     * no longer matches and is ignored when it arrives.
     */
    public void loadSVG(String path, final int color) {

        this.path = path;
        if(path == null) return;

        /* Request an svg download from the image cache */
        SVGImageCache.shared.request(this.path, this, new SVGImageCache.Callback() {
            @Override
            public void result(String svgKeyPath, SVG svg) {

                /* If the svg does not match the current path, then do not update */
                if(!svgKeyPath.equals(GartavexSVGImageView.this.path)) return;

                /* If the SVG is not found, then return */
                if (svg == null) return;

                // Masking drops the alpha byte, and short hex is left-padded to six digits:
                // 0xFF0000FF masks to 0xFF, giving "ff", padded to "0000ff".
                String colorStr = Integer.toHexString(color & 0x00ffffff);
                if (colorStr.length() < 6)
                    colorStr = "000000".substring(colorStr.length()) + colorStr;

                /* Construct a css style rule for override */
                String css = "path { fill: #" + colorStr + " } " +
                        ".fa-primary { fill: #" + colorStr + " } " +
                        ".fa-secondary { fill: #" + colorStr + "; opacity:.4 }";

                // The CSS gives plain paths and both class names the same fill, and keeps elements
                // of the secondary class at 40% opacity.
                setSVG(svg, css);

            }
        });

    }

}
