/*
 * A round button with three states, DRAW, CANCEL and CLEAR, that always paints with the light
 * theme. onDraw fills an oval with the theme background and strokes its outline in the primary
 * colour. It then draws a state label in the lower part and an icon above it. DRAW uses the
 * primary colour and a draw icon; the other two states use the danger colour and a cancel icon.
 * setDrawState stores the state and invalidates.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.view.drawable.ThemeVectorDrawable;

public class MapDrawButton extends View {

    public enum DrawState {
        DRAW,
        CANCEL,
        CLEAR
    }

    private DrawState drawState;
    private float density;
    private float scaleDensity;
    private TextPaint paint;
    private ThemeVectorDrawable drawIcon;
    private ThemeVectorDrawable cancelIcon;

    public MapDrawButton(Context context) {
        super(context);
        drawState = DrawState.DRAW;
        commonInit();
    }

    public MapDrawButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawState = DrawState.DRAW;
        commonInit();
    }

    public MapDrawButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        drawState = DrawState.DRAW;
        commonInit();
    }

    public MapDrawButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        drawState = DrawState.DRAW;
        commonInit();
    }

    /**
     * Renders through a software layer. density is the dp scale and scaleDensity the sp scale. The
     * custom font is skipped in edit mode, and the 12sp text size set here is replaced in onDraw.
     */
    private void commonInit() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        paint = new TextPaint();
        if (!this.isInEditMode()) {
            Typeface font = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
            paint.setTypeface(font);
        }
        paint.setTextSize(scaleDensity * 12);
        drawIcon = ThemeVectorDrawable.create(getResources(), R.drawable.ic_drawicon);
        cancelIcon = ThemeVectorDrawable.create(getResources(), R.drawable.ic_cancelicon);
    }

    public DrawState getDrawState() {
        return drawState;
    }

    public void setDrawState(DrawState drawState) {
        this.drawState = drawState;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Theme t = ThemeStore.shared.getCurrentTheme(ThemeStore.THEME_LIGHT);
        // A new FontSizes is built from the sp scale on every draw. Its smallerText value sets the
        // label size.
        FontSizes fontSizes = new FontSizes(scaleDensity);

        if (!this.isInEditMode()) {
            Typeface font = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
            paint.setTypeface(font);
        }
        paint.setTypeface(t.getFontTypeface());
        paint.setTextSize(fontSizes.smallerText);
        paint.setAntiAlias(true);
        int lineColor = t.color.primary;
        int fillColor = (drawState == DrawState.DRAW ? t.color.primary : t.color.danger);

        paint.setColor(t.color.background);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(0, 0, getWidth(), getHeight(), paint);

        // The outline stroke is density wide and centred on the path. Insetting the oval by half
        // the stroke keeps its outer edge on the view bounds.
        float inset = density /2;

        paint.setColor(lineColor);
        paint.setStrokeWidth(density);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(inset,inset, getWidth() - inset, getHeight() - inset, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);

        // CANCEL and CLEAR each have their own label. DRAW and the default branch use the draw
        // label.
        String buttonText;
        switch (drawState) {
            case CANCEL:
                buttonText = getResources().getString(R.string.label_cancel);
                break;
            case CLEAR:
                buttonText = getResources().getString(R.string.label_clear);
                break;
            case DRAW:
            default:
                buttonText = getResources().getString(R.string.label_draw);
        }

        Layout textLayout;
        // BoringLayout handles text that isBoring accepts; anything else goes through
        // StaticLayout. Both layouts get the full view width, centre alignment and end
        // ellipsizing.
        BoringLayout.Metrics boring = BoringLayout.isBoring(buttonText, paint);
        int maxLineWidth = getWidth();
        if (boring != null) {
            textLayout = new BoringLayout(buttonText, paint, maxLineWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, boring, true,
                    TextUtils.TruncateAt.END, maxLineWidth);
        } else {
            textLayout = new StaticLayout(buttonText, 0, buttonText.length(), paint, maxLineWidth,
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true,
                    TextUtils.TruncateAt.END, maxLineWidth);
        }

        // A layout reports the width it was built with, so textWidth equals the view width and x
        // works out to 0. Horizontal centring comes from ALIGN_CENTER.
        int textWidth = textLayout.getWidth();
        int textHeight = textLayout.getHeight();

        // bottom heavy
        int contentHeight = textHeight * 2;
        // Places the text below the middle. For a 120 px tall view with 30 px of text, y = (360 -
        // 60) / 4 = 75, so the label spans 75 to 105.
        int y = (getHeight() * 3 - contentHeight)/4;
        int x = (getWidth() - textWidth)/2;

        canvas.save();
        canvas.translate(x,y);
        textLayout.draw(canvas);
        canvas.restore();

        // The icon is a 25dp square, centred horizontally with its centre a third of the way down.
        // At density 2 in a 120 px view it spans 15 to 65, above the label.
        int iconSize = (int) (25 * density);

        ThemeVectorDrawable drawable;
        if (drawState == DrawState.DRAW) {
            drawable = drawIcon;
        } else {
            drawable = cancelIcon;
        }

        drawable.setIconColor(fillColor);

        int iconY = getHeight()/3 - iconSize/2;
        int iconX = (getWidth() - iconSize)/2;
        drawable.setBounds(iconX, iconY, iconX + iconSize, iconY + iconSize);
        drawable.draw(canvas);
    }
}
