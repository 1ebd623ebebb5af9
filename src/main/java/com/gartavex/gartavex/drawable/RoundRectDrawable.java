/*
 * Draws a card-style rounded rectangle with a blurred drop shadow, a background fill and a thin
 * border, taking its colours from app resources on each draw. All sizes are given in dp and scaled
 * by the display density worked out once in the constructor.
 */
package com.gartavex.gartavex.drawable;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.C;

public class RoundRectDrawable extends Drawable
{
    Context context;
    private final Paint paint;
    private final float displayDensity;

    public RoundRectDrawable( Context context )
    {
        this.context = context;
        paint = new Paint();
        // Density relative to the 160 dpi baseline, so 480 dpi gives 3.0 and 1 dp equals 3 pixels.
        displayDensity = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    @Override
    public void draw( Canvas canvas )
    {
        int bgColor = C.color(context, R.color.default_background);
        int borderColor = C.color(context, R.color.card_border);
        int shadowColor = C.color(context, R.color.card_shadow);

        Rect bounds = copyBounds();

        // At density 3.0 these give an 18 px inset, a 24 px corner radius, a 12 px blur and a 6 px
        // downward shadow offset.
        float shadowExtent = 6f * displayDensity;
        float roundRadius = (int)( 8f * displayDensity );
        float shadowBlur = 4f * displayDensity;
        float shadowDy = 2f * displayDensity;

        // Shrinks the area on every side so the blurred, shifted shadow stays inside the
        // drawable's bounds.
        bounds.inset( (int)shadowExtent, (int)shadowExtent );

        // shadow
        paint.setColor( shadowColor );
        paint.setStyle( Paint.Style.FILL );
        // Any Throwable while drawing the shadow only drops the shadow, and the body and border
        // are still drawn.
        try
        {
            BlurMaskFilter filter = new BlurMaskFilter(shadowBlur, BlurMaskFilter.Blur.NORMAL);
            paint.setMaskFilter(filter);
            canvas.drawRoundRect( bounds.left, bounds.top + shadowDy, bounds.right, bounds.bottom + shadowDy, roundRadius, roundRadius, paint );
        }
        catch( Throwable ignore )
        {
        }

        // body
        paint.setMaskFilter(null);
        // The mask filter was cleared just above, so the body is drawn with sharp edges over the
        // shadow instead of blurred.
        paint.setColor( bgColor );
        paint.setStyle( Paint.Style.FILL );
        canvas.drawRoundRect( bounds.left, bounds.top, bounds.right, bounds.bottom, roundRadius, roundRadius, paint );

        // border
        paint.setColor( borderColor );
        paint.setStyle( Paint.Style.STROKE );
        // The border is 1 dp wide and traces the same rectangle as the body.
        paint.setStrokeWidth( displayDensity );
        canvas.drawRoundRect( bounds.left, bounds.top, bounds.right, bounds.bottom, roundRadius, roundRadius, paint );
    }

    /**
     * Alpha and colour filters are ignored, so drawing always uses the resource colours.
     */
    @Override
    public void setAlpha( int alpha )
    {
    }

    @Override
    public void setColorFilter( ColorFilter colorFilter )
    {
    }

    @Override
    public int getOpacity()
    {
        // Reported as translucent because the corners and the shadow margin leave transparent
        // pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
