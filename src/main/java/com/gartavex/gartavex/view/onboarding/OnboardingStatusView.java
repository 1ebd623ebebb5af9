/*
 * Draws an onboarding progress indicator: one equal-width column per step label, a circle at the
 * bottom centre of each column, and a rounded bar filled up to a point set by the current step and
 * progress. All geometry is recomputed from the view's current width and height on each draw.
 * Circles for steps before curStep are filled with the success colour and carry a check mark; the
 * rest use the slider background colour. The setters only store their value and invalidate.
 */
package com.gartavex.gartavex.view.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class OnboardingStatusView extends View {
    private String[] steps = new String[0];
    /**
     * Circles with a lower index are drawn as done. Values at or past steps.length make the bar
     * fill aim at the bar's right end.
     */
    private int curStep = 0;
    /**
     * Linear blend factor used by pixelBar: 0 puts the fill end at the start point and 1 at the
     * end point.
     */
    private float progress = 0;

    private float density;
    private float scaleDensity;
    private TextPaint paint;

    public OnboardingStatusView(Context context) {
        super(context);
        commonInit();
    }

    public OnboardingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public OnboardingStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public OnboardingStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        paint = new TextPaint();
        // densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT gives the dp-to-pixel factor, e.g. 480 dpi gives 3, so 10 dp is 30 px.
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * The bar is 10 dp tall, sits 5 dp above the bottom edge, and runs from 10 dp to 20 dp short
     * of the right edge.
     */
    private RectF calcBarRect() {
        float left = 10 * density;
        float right = getWidth() - 20 * density;
        float bottom = getHeight() - 5 * density;
        return new RectF(left, bottom - 10 * density, right, bottom);
    }

    /**
     * The width is split into steps.length equal columns, and the label area stops 20 dp above the
     * bottom to stay clear of the circles. Column edges use int arithmetic, so they truncate: with
     * a width of 301 px and three steps, column 1 spans 100 to 200.
     */
    private RectF calcLabelRect(int stepIndex) {
        float labelWidth = getWidth();
        float labelHeight = getHeight() - 20 * density;
        if(steps == null || steps.length == 0)
            return new RectF(0, 0, labelWidth, labelHeight);
        float left = getWidth() * stepIndex / steps.length;
        float right = getWidth() * (stepIndex + 1) / steps.length;
        return new RectF(left, 0, right, labelHeight);
    }

    private float checkPosition(int stepIndex) {
        RectF rect = calcLabelRect(stepIndex);
        return (rect.left + rect.right) / 2;
    }

    /**
     * The start point is 20 dp for the first step, otherwise 15 dp right of the previous circle's
     * centre. The end point is 15 dp left of the current circle's centre, or the bar's right edge
     * once every step is done. For example, at density 1 with width 300 and three steps, the
     * centres are 50, 150 and 250. Then curStep 1 with progress 0.5 gives start 65, end 135 and a
     * fill end of 100.
     */
    private float pixelBar() {
        float start;
        float end;
        if(curStep == 0) {
            start = 20 * density;
        } else {
            start = checkPosition(curStep - 1) + 15 * density;
        }
        if(curStep >= steps.length) {
            end = calcBarRect().right;
        } else {
            end = checkPosition(curStep) - 15 * density;
        }
        return start * (1 - progress) + end * progress;
    }

    private RectF checkLocationRect(int stepIndex) {
        float centerX = checkPosition(stepIndex);
        // The 20 dp square ends at the view's bottom, so its centre lies 10 dp above the bottom,
        // the same height as the bar's centre.
        return new RectF(centerX - 10 * density, getHeight() - 20 * density, centerX + 10 * density, getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Theme currentTheme = ThemeStore.shared.getCurrentTheme();
        int cSuccess = currentTheme.color.success;
        int cSliderBackground = currentTheme.color.sliderBackground;
        int cBackground = currentTheme.color.background;
        int cBody = currentTheme.color.body;
        final FontSizes fontSizes = new FontSizes(scaleDensity);
        float fSmallerText = fontSizes.smallerText;
        canvas.drawColor(Color.TRANSPARENT);

        // The two rectangles are clipped to the rounded bar shape, so both colours get its rounded
        // ends. The save/restore pair keeps the clip to this block.
        RectF rect = calcBarRect();
        {
            Path path = new Path();
            path.addRoundRect(rect, 5 * density, 5 * density, Path.Direction.CCW);
            canvas.save();
            canvas.clipPath(path);
            float x = pixelBar();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(cSuccess);
            canvas.drawRect(0, 0, x, getHeight(), paint);
            paint.setColor(cSliderBackground);
            canvas.drawRect(x, 0, getWidth(), getHeight(), paint);
            canvas.restore();
        }

        for(int i = 0; i < steps.length; i++) {
            rect = checkLocationRect(i);
            Path path = new Path();
            path.addOval(rect, Path.Direction.CCW);
            // Style is reset to FILL on every pass, because drawing a check mark leaves the paint
            // in STROKE mode.
            paint.setStyle(Paint.Style.FILL);
            if(i < curStep) {
                paint.setColor(cSuccess);
                canvas.drawPath(path, paint);

                path = new Path();
                // The check mark points are offsets inside the 20 dp circle. They are stroked 2 dp
                // wide in the background colour, so the mark reads as cut out of the filled
                // circle.
                path.moveTo(rect.left + 4.5f * density, rect.top + 9.75f * density);
                path.lineTo(rect.left + 8.17f * density, rect.top + 13.5f * density);
                path.lineTo(rect.left + 15.5f * density, rect.top + 6.0f * density);
                paint.setColor(cBackground);
                paint.setStrokeWidth(2 * density);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            } else {
                paint.setColor(cSliderBackground);
                canvas.drawPath(path, paint);
            }
        }

        // The font resource is loaded only outside edit mode, so the layout editor preview uses
        // the default typeface.
        if(!isInEditMode()) {
            Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
            paint.setTypeface(typeface);
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(11 * scaleDensity);
        paint.setColor(cBody);

        // Each label is laid out to its column's width, centred and ellipsized at the end.
        // Single-line text gets a BoringLayout and other text a StaticLayout.
        for(int i = 0; i < steps.length; i++) {
            rect = calcLabelRect(i);
            Layout layout;
            {
                String step = steps[i];
                BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(step, paint);
                int width = (int) rect.width();
                if(boringMetrics != null) {
                    layout = new BoringLayout(step, paint, width, Layout.Alignment.ALIGN_CENTER, 1, 0,
                            boringMetrics, true, TextUtils.TruncateAt.END, width);
                } else {
                    layout = new StaticLayout(step, 0, step.length(), paint, width, Layout.Alignment.ALIGN_CENTER,
                            1, 0, true, TextUtils.TruncateAt.END, width);
                }
            }
            // The layout's bottom sits 5 dp above the label area's bottom, so labels of different
            // heights stay bottom-aligned.
            float y = rect.bottom - layout.getHeight() - 5 * density;
            float x = rect.left;
            canvas.save();
            canvas.translate(x, y);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    public String[] getSteps() {
        return steps;
    }

    public void setSteps(String[] steps) {
        this.steps = steps;
        invalidate();
    }

    public int getCurStep() {
        return curStep;
    }

    public void setCurStep(int curStep) {
        this.curStep = curStep;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
}
