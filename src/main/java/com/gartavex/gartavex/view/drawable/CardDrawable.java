/*
 * Draws a rounded card. The inside of a clip path is filled with the theme's card color; outside
 * it, an optional blurred drop shadow and an optional one-density border are drawn. setBounds
 * precomputes the clip and ring paths, so it must run before draw. draw looks up the theme for the
 * stored themeState on every call, so a theme change shows on the next redraw.
 */
package com.gartavex.gartavex.view.drawable;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class CardDrawable extends Drawable {
    private Paint paint = new Paint();
    private float density;
    private boolean drawShadow;
    private boolean drawBorder;
    private int inset;
    private int corner;

    private BlurMaskFilter blurMaskFilter;
    private int themeState;

    public CardDrawable(float density, int themeState, boolean drawShadow, boolean drawBorder, int inset, int corner) {
        this.density = density;
        this.drawBorder = drawBorder;
        this.drawShadow = drawShadow;
        this.themeState = themeState;
        this.inset = inset;
        this.corner = corner;
        // If the blur filter cannot be created, the shadow is turned off instead of failing
        // construction.
        try {
            blurMaskFilter = new BlurMaskFilter(BLUR_DEPTH * density, BlurMaskFilter.Blur.NORMAL);
        } catch (Throwable e) {
            blurMaskFilter = null;
        }
    }

    private Path clipPath;
    private Path ringPath;

    @Override
    public void setBounds(Rect bounds) {
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    private static final float BLUR_DEPTH = 4f;

    /**
     * Rounded rectangle inset by the dp inset and widened by halfLineWidth. For example, with
     * inset 8, corner 12, density 2 and half-width 1, the inset is 16−1=15 px and the radius
     * 24+1=25 px.
     */
    private Path calcPath(int left, int top, int right, int bottom, int halfLineWidth) {
        int inset = (int) (this.inset * density) - halfLineWidth;
        int radius = (int) (corner * density) + halfLineWidth;
        Path path = new Path();
        path.addRoundRect(
                left + inset, top + inset, right - inset, bottom - inset,
                radius, radius, Path.Direction.CCW);
        return path;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        clipPath = calcPath(left, top, right, bottom, 0);
        // The ring sits half a stroke outside the clip edge, so the stroke's inner edge (width =
        // density) lands on the card's edge.
        ringPath = calcPath(left, top, right, bottom, (int) (density / 2));
    }

    VectorDrawable d;

    @Override
    public void draw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme(themeState);
        int cardColor = theme.color.backgroundCard;
        int shadowColor = theme.color.shadowColor;
        int borderColor = theme.color.shadowColor;
        Rect bounds = getBounds();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, paint);

        canvas.save();
        // The fill type is reset on each draw because the second pass below changes it on the same
        // shared path.
        clipPath.setFillType(Path.FillType.WINDING);
        canvas.clipPath(clipPath);
        canvas.drawColor(cardColor);
        canvas.restore();
        canvas.save();
        // The inverse clip limits the shadow and border to the area outside the card, so the
        // shadow never tints the card and only the outer part of the stroke shows.
        clipPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.clipPath(clipPath);
        if (drawShadow && blurMaskFilter != null) {
            // The shadow has the card's shape shifted down 3 dp, e.g. 6 px at density 2.
            int shadowInset = (int) (inset * density - density / 2);
            int shadowRadius = (int) (corner * density - density / 2);
            int dy = (int) (density * 3);
            paint.setStyle(Paint.Style.FILL);
            paint.setMaskFilter(blurMaskFilter);
            paint.setColor(shadowColor);
            canvas.drawRoundRect(bounds.left + shadowInset, bounds.top + shadowInset + dy,
                    bounds.right - shadowInset, bounds.bottom - shadowInset + dy,
                    shadowRadius, shadowRadius, paint);
        }
        if (drawBorder) {
            // The blur filter is cleared so the border is not blurred when the shadow ran first.
            paint.setMaskFilter(null);
            paint.setColor(borderColor);
            paint.setStrokeWidth(density);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(ringPath, paint);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
