/*
 * Paints a view background from the current theme. A non-default theme gets a flat fill of its
 * background color. The default theme gets the background fill, then a stroked texture path in the
 * primary color, then a gradient overlay that fades the texture out downward. The texture path is
 * rebuilt whenever bounds change, and the gradient is built lazily in draw.
 */
package com.gartavex.gartavex.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.C;

public class TexturedBackgroundDrawable extends AbstractTexture {

    private Path texturePath;
    private LinearGradient gradient;
    private int gradientColor;

    public TexturedBackgroundDrawable() {
        super();
    }

    /**
     * Routed through the four-int overload so the texture path is rebuilt whichever overload is
     * called.
     */
    @Override
    public void setBounds(Rect r) {
        setBounds(r.left, r.top, r.right, r.bottom);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        texturePath = generateTexture(left, top, right, bottom);
    }

    /**
     * Builds a top-to-bottom gradient in local coordinates, from a translucent copy of the
     * background at y 0 to the opaque background at 200 * density pixels. CLAMP keeps everything
     * below that at the opaque background, so the texture only shows through near the top.
     */
    private void initializeLinearGradient() {
        int backgroundColor = ThemeStore.shared.getCurrentTheme().color.background;
        // Replace the alpha channel: 0xa0 in dark mode, 0xe0 otherwise
        int translucentBackground = backgroundColor & (C.isDarkMode() ? 0xa0ffffff : 0xe0ffffff);

        // The existing gradient is reused only when it was built for this same background color.
        if (gradient != null && gradientColor == backgroundColor) {
            return;
        }

        gradient = new LinearGradient(
                0,
                0,
                0,
                200 * density,
                translucentBackground,
                backgroundColor,
                Shader.TileMode.CLAMP
        );
        gradientColor = backgroundColor;
    }

    @Override
    public void setAlpha(int alpha) { }
    @Override
    public void setColorFilter(ColorFilter colorFilter) { }
    @Override
    public int getOpacity() { return PixelFormat.OPAQUE; }

    @Override
    public void draw(Canvas canvas) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        int background = theme.color.background;

        if (!theme.defaultTheme) {
            canvas.drawColor(background);
            return;
        }

        int textureColor = theme.color.primary;

        initializeLinearGradient();

        Rect dirtyRect = getDirtyBounds();

        paint.setColor(background);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(dirtyRect, paint);

        // Without bounds there is no texture path, so only the flat fill is drawn.
        if (texturePath == null) {
            return;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1 * density);
        paint.setColor(textureColor);

        // The clip keeps the stroke inside the dirty rectangle, and restore removes it before the
        // overlay is drawn.
        canvas.save();
        canvas.clipRect(dirtyRect);
        canvas.drawPath(texturePath, paint);
        canvas.restore();

        paint.setShader(gradient);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(dirtyRect, paint);

        // The paint is reused on every draw, and a leftover shader would override the plain color
        // fill at the start of the next draw.
        paint.setShader(null);
    }
}
