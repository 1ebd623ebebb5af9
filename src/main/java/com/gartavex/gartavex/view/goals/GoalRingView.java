/*
 * Draws a goal's completion as a progress ring. setComplete stores the fraction and invalidates.
 * Each onDraw builds a fresh ProgressRingDrawing with a percentage label, and switches to a check
 * mark when the fraction is exactly 1. Disabled views and the layout editor get a plain filled
 * circle in the theme's disabled color instead.
 */
package com.gartavex.gartavex.view.goals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class GoalRingView extends View {

    private RectF rect;
    private float complete;
    private TextPaint textPaint;
    private float density;

    public GoalRingView(Context context) {
        super(context);
        internalInit();
    }

    public GoalRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public GoalRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit();
    }

    public GoalRingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    /**
     * Density is densityDpi over the 160 dpi baseline, so a 480 dpi screen gives 3 and a 48-pixel
     * text size. Starting complete at 1 means a new view shows the check mark until setComplete is
     * called. The custom font is skipped in edit mode.
     */
    private void internalInit() {
        rect = new RectF();
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        textPaint = new TextPaint();
        textPaint.setTextSize(16 * density);

        complete = 1f;

        if (isInEditMode()) {
            return;
        }

        Typeface avenir = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
        textPaint.setTypeface(avenir);
    }

    public void setComplete(float complete) {
        this.complete = complete;
        invalidate();
    }

    /**
     * Invalidates because onDraw chooses the disabled look from isEnabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        if (isInEditMode() || !isEnabled()) {
            Theme theme = ThemeStore.shared.getCurrentTheme();
            textPaint.setColor(theme.color.disabledPrimary);
            canvas.drawOval(rect , textPaint);
            return;
        }

        // The check appears only for exactly 1, and the label truncates, so 0.999 reads "99%".
        boolean check = (complete == 1f);
        int completePercent = (int)(100 * complete);

        String display = String.format("%d%%", completePercent);
        ProgressRingDrawing ring = new ProgressRingDrawing(this, complete, display, check);

        // The shared text paint is passed in. Drawing the label resets its size to a third of the
        // inner height, so the size set at init does not last past the first label drawn.
        float ringWidth = 3 * density;
        ring.draw(canvas, textPaint, rect, ringWidth);
    }

}
