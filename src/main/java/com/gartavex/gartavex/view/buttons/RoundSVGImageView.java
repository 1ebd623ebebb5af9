/*
 * Shows an SVG icon inside a round button, tinted with the button's current colour. loadSVG stores
 * the requested path and asks the shared SVGImageCache for it. The callback keeps a result only if
 * it still matches the latest path, then triggers a redraw. setButtonClipping builds and caches
 * the oval and a drawing rectangle that is the oval's bounds shrunk by a quarter on each side.
 * drawContent renders into that rectangle and drawBorder strokes the cached oval, so both read
 * state that setButtonClipping fills in. A size change drops the cache.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.gartavex.gartavex.network.SVGImageCache;

/**
 * Class to load SVGs into view
 */
public class RoundSVGImageView extends AbstractButton {
    /** Our paint **/
    private Paint paint = new Paint();

    /** The SVG we are drawing **/
    private SVG svg;

    /** The current path we are loaded for **/
    private String path;

    /** Display density **/
    private float density;

    /** Path object for clipping and drawing **/
    private Path boundaryPath;

    /** Area the SVG is drawn into **/
    private RectF boundaryRect = new RectF();

    public RoundSVGImageView(Context context) {
        super(context);
        commonInit();
    }

    public RoundSVGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public RoundSVGImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public RoundSVGImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        final Resources resources = getContext().getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        final int densityDpi = displayMetrics.densityDpi;
        // DENSITY_DEFAULT is 160, so 480 dpi gives 3.0; this value serves as a one-dp stroke width
        // in pixels.
        density = (float)densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    /** Load SVG into view **/
    public void loadSVG(final String path) {
        this.path = path;
        // A null path still replaces the stored one, so the callback of an earlier request no
        // longer matches and is dropped, while the SVG already shown stays.
        if (this.path == null) return;
        SVGImageCache.shared.request(this.path, this, new SVGImageCache.Callback() {
            @Override
            public void result(String path, SVG svg) {
                // Requests can finish in any order; comparing against the latest requested path
                // discards results for paths replaced since, and a null SVG leaves the current
                // picture in place.
                if(path.equals(RoundSVGImageView.this.path) && svg != null) {
                    RoundSVGImageView.this.svg = svg;
                    invalidate();
                }
            }
        });
    }

    @Override
    protected void drawEditModeRepresentation(Canvas canvas) {
        // Inset by half the stroke so the outline stays inside the view; at density 2 and width
        // 100 the oval spans 1 to 98.
        final float halfStroke = density / 2f;
        final float x = halfStroke;
        final float y = halfStroke;
        final float w = getWidth() - density;
        final float h = getHeight() - density;
        paint.setColor(0xFF333333);
        paint.setStrokeWidth(density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        canvas.drawOval(x, y, w, h, paint);
    }

    private Path getButtonPath() {
        final float halfStroke = density / 2f;
        final float x = halfStroke;
        final float y = halfStroke;
        final float w = getWidth() - density;
        final float h = getHeight() - density;
        final Path drawPath = new Path();
        drawPath.addOval(x, y, w, h, Path.Direction.CW);
        return drawPath;
    }

    @Override
    protected void setButtonClipping(Canvas canvas) {
        // The path and drawing rectangle are built once and cached until the view's size changes.
        if (boundaryPath == null) {
            boundaryPath = getButtonPath();
            // The quarter inset on each side halves the width and height; for bounds 96 wide, 24
            // comes off each side, leaving a centred 48-wide area for the icon.
            boundaryPath.computeBounds(boundaryRect, true);
            // Shrink the drawing area by a quarter of its size on each side
            boundaryRect.inset(boundaryRect.width()/4f, boundaryRect.height()/4f);
        }
        canvas.clipPath(boundaryPath);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the cached path makes the next setButtonClipping rebuild both the oval and the
        // drawing rectangle for the new size.
        boundaryPath = null;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if(svg == null) return;
        {
            // Drops alpha and zero-pads the hex, so 0x0000FF becomes "0000ff" rather than "ff",
            // which CSS would misread.
            final int rgbColor = onColor() & 0xFFFFFF;
            String hexColor = Integer.toHexString(rgbColor);
            while (hexColor.length() < 6) hexColor = '0' + hexColor;
            // Every path and both fa-primary and fa-secondary classes take the colour, with the
            // secondary layer at 40% opacity.
            final String cssColor = "path { fill: #" + hexColor + " } .fa-primary { fill: #" + hexColor + " } .fa-secondary { fill: #" + hexColor + "; opacity:.4 }";
            final int w = (int) boundaryRect.width();
            final int h = (int) boundaryRect.height();
            // LETTERBOX keeps the SVG's aspect ratio and centres it inside the w by h picture.
            RenderOptions options = new RenderOptions()
                    .preserveAspectRatio(PreserveAspectRatio.LETTERBOX)
                    .css(cssColor);
            Picture pic = svg.renderToPicture(w, h, options);
            canvas.drawPicture(pic, boundaryRect);
        }
    }

    @Override
    protected void drawBorder(Canvas canvas) {
        // Only outlined controls get a stroke, drawn on the same oval used for clipping.
        if (outlinedControl) {
            paint.setColor(onColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            canvas.drawPath(boundaryPath, paint);
        }
    }
}
