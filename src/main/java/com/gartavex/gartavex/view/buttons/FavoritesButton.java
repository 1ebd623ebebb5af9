/*
 * A standalone View that draws a heart-shaped favourite marker in the centre half of the largest
 * centred square. Liked fills the heart with the theme's liked colour. Recommended adds a second
 * heart, filled and outlined, offset up and to the left; the main heart's shape is painted over it
 * in the background colour before the main heart is drawn. Theme state, outline colour ID and both
 * flags are plain fields, and every setter calls invalidate so onDraw repaints from them.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.Heart;

public class FavoritesButton extends View {

    /**
     * Index passed to ThemeStore.getCurrentTheme on each draw. It is 0 unless the layout sets it.
     */
    private int themeState;
    private boolean isLiked;
    private boolean isRecommended;
    /**
     * A theme colour ID rather than a colour value. onDraw resolves it with Theme.getColorByID on
     * every draw.
     */
    private int outlineColor;

    private float displayDensity;
    private Paint paint;

    public FavoritesButton(Context context) {
        super(context);
        themeState = 0;
        outlineColor = Theme.THEME_COLOR_BODY;
        commonInit(context, null);
    }

    public FavoritesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        themeState = 0;
        outlineColor = Theme.THEME_COLOR_BODY;
        commonInit(context, attrs);
    }

    public FavoritesButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        themeState = 0;
        outlineColor = Theme.THEME_COLOR_BODY;
        commonInit(context, attrs);
    }

    public FavoritesButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        themeState = 0;
        outlineColor = Theme.THEME_COLOR_BODY;
        commonInit(context, attrs);
    }

    private void commonInit(Context context, AttributeSet attrs) {
        // densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT gives the dp scale, used as a one-dp stroke width.
        displayDensity = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        paint = new Paint();
        paint.setAntiAlias(true);
        setBackgroundColor(Color.TRANSPARENT);

        // Without attributes, the defaults set in the constructors stay. Theme state comes from
        // index 6 of the AbstractButton styleable, and the outline ID from index 0 of the
        // FavoritesButton styleable.
        if (attrs != null) {
            TypedArray styleArray = context.obtainStyledAttributes(attrs, R.styleable.AbstractButton);
            themeState = styleArray.getInt(6, 0);
            styleArray.recycle();

            TypedArray favoriteStyle = context.obtainStyledAttributes(attrs, R.styleable.FavoritesButton);
            outlineColor = favoriteStyle.getColor(0, Theme.THEME_COLOR_BODY);
            favoriteStyle.recycle();
        }
    }

    public int getThemeState() {
        return themeState;
    }

    public void setThemeState(int value) {
        themeState = value;
        invalidate();
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
        invalidate();
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    public void setRecommended(boolean isRecommended) {
        this.isRecommended = isRecommended;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Theme theme = ThemeStore.shared.getCurrentTheme(themeState);
        int outline = theme.getColorByID(outlineColor);

        int w = getWidth();
        int h = getHeight();

        int orgX = 0, orgY = 0;

        // Shrinks the drawing area to a centred square whose side is the shorter dimension. After
        // either branch, w holds that side.
        if (w > h) {
            int diff = w - h;
            orgX = diff / 2;
            w = h;
        } else {
            int diff = h - w;
            orgY = diff / 2;
        }

        // The heart occupies the middle half of that square. For a 100 by 60 view, orgX is 20 and
        // the side is 60, so the heart starts at (35, 15) with size 30 and recommendedOffset 7.
        int x = orgX + w / 4;
        int y = orgY + w / 4;

        int size = w / 2;
        int recommendedOffset = size / 4;
        orgX = x;
        orgY = y;

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Path path = Heart.generateHeart(size);

        // The recommended heart sits recommendedOffset up and to the left of the usual spot. The
        // main heart moves the same amount down and to the right, so the two end up 2 × offset
        // apart diagonally. Filling the main heart's shape with the background colour hides the
        // part of the recommended heart that lies beneath it.
        if (isRecommended) {
            canvas.save();

            int translateR1X = orgX - recommendedOffset;
            int translateR1Y = orgY - recommendedOffset;
            canvas.translate(translateR1X, translateR1Y);
            paint.setColor(theme.color.isRecommendedColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            paint.setColor(outline);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(displayDensity);
            canvas.drawPath(path, paint);
            canvas.restore();

            x += recommendedOffset;
            y += recommendedOffset;

            canvas.save();
            canvas.translate(x, y);
            paint.setColor(theme.color.background);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
        
        // The main heart is always outlined. It gets a fill here only when liked; otherwise only
        // the outline is added.
        canvas.save();
        canvas.translate(x, y);

        if (isLiked) {
            paint.setColor(theme.color.isLikedColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        }

        paint.setColor(outline);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(displayDensity);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
