/*
 * Textured background. The colors come from the current theme when the drawable is constructed, so
 * later theme changes are not picked up. setBounds rebuilds the tile grid through generateTexture,
 * and draw fills the bounds and then strokes the grid clipped to them.
 */
package com.gartavex.gartavex.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class LightBackgroundDrawable extends AbstractTexture {
    public LightBackgroundDrawable() {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        backgroundColor = theme.color.background;
        textureColor = theme.color.darkPrimaryColor;
    }

    private Path texturePath;
    private int gradientColor;
    protected int backgroundColor;
    protected int textureColor;

    @Override
    public void setBounds(Rect bounds) {
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // The pattern is rebuilt only when the bounds change; until the first setBounds it is null
        // and draw shows only the plain fill.
        texturePath = generateTexture(left, top, right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getDirtyBounds();

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, paint);

        if (texturePath == null) return;

        paint.setStyle(Paint.Style.STROKE);
        // Pattern lines are one density-independent pixel wide.
        paint.setStrokeWidth(density);

        paint.setColor(textureColor);
        canvas.save();
        // The clip is needed because the grid's outer tiles extend past the bounds.
        canvas.clipRect(bounds);
        canvas.drawPath(texturePath, paint);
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
        // Reports opaque because every draw first fills the whole bounds with the background
        // color.
        return PixelFormat.OPAQUE;
    }
}
