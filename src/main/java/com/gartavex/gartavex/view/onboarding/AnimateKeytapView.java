/*
 * Draws three filled circles in a row that light up one after another in a repeating one-second
 * cycle. While the view is attached, a repeating task scheduled through TimeService2.shared stores
 * the current time and asks the main thread to redraw. onDraw turns the time elapsed since
 * construction into a phase and gives each circle its own fade curve, blended between the current
 * theme's background and secondary colors.
 */
package com.gartavex.gartavex.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.TimeService2;

import java.util.TimerTask;

public class AnimateKeytapView extends View  {
    private Handler handler;
    /**
     * Non-null only while an update task is scheduled; the null check on attach keeps a repeated
     * attach from scheduling a second task.
     */
    private TimerTask timer;
    private float density;

    /**
     * startTime is set once at construction and never reset, so the phase carries on across detach
     * and reattach; curTime is written on the scheduler thread and read in onDraw.
     */
    private long startTime;
    private long curTime;

    private Paint paint;

    public AnimateKeytapView(Context context) {
        super(context);
        internalInit();
    }

    public AnimateKeytapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public AnimateKeytapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimateKeytapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer == null) {
            Runnable update = new Runnable() {
                @Override
                public void run() {
                    refreshAtTime();
                }
            };
            // Runs on the TimeService2.shared scheduler's thread, so refreshAtTime only records the time and
            // posts invalidate to the main looper.
            timer = TimeService2.shared.scheduleAtFixedRate(update, 100, 100);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void internalInit() {
        this.setBackgroundColor(Color.TRANSPARENT);
        handler = new Handler(Looper.getMainLooper());
        paint = new Paint();
        curTime = startTime = System.currentTimeMillis();
        // Pixels per dp: for example, 480 dpi / 160 = 3.0, which makes each circle 30 px wide.
        density = this.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    private void refreshAtTime() {
        curTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }


    /**
     * The theme is read on every call, so a theme change shows on the next frame; x comes from
     * fade and stays within 0 to 0.75.
     */
    private int gray(double x) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        return ColorUtils.blend(theme.color.background, theme.color.secondary, (float) x);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The row is five circle widths wide (circle, gap, circle, gap, circle) and centred: with
        // w = 300 and size = 30, x0 = 75 and the circles start at 75, 135 and 195.
        int size = (int) (10 * density);
        int w = this.getWidth();
        int x0 = (w - 5 * size) / 2;
        int y = (this.getHeight() - size) / 2;

        // Elapsed milliseconds wrap every 1000, so 2350 ms gives progress 350 and f = 0.35.
        long progress = (curTime - startTime) % 1000;
        double f = (float) (progress / 1000.0);

        // The windows are staggered by 0.2: at f = 0.35 the first circle holds at 0.75, the second
        // is rising at (0.35 - 0.3) * 0.75 / 0.2 = 0.1875, and the third is still 0.
        double fade1 = fade(f, 0.1, 0.4, 0.2);
        double fade2 = fade(f, 0.3, 0.6, 0.2);
        double fade3 = fade(f, 0.5, 0.8, 0.2);

        paint.setColor(gray(fade1));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(x0, y, x0 + size, y + size, paint);
        paint.setColor(gray(fade2));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(x0 + 2 * size, y, x0 + 3 * size, y + size, paint);
        paint.setColor(gray(fade3));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(x0 + 4 * size, y, x0 + 5 * size, y + size, paint);
    }

    /**
     * Trapezoid shape: 0 before a, a linear rise to 0.75 over width, flat until b, then a linear
     * fall to 0 over width; this needs a + width <= b, which all three calls meet.
     */
    private double fade(double f, double a, double b, double width) {
        if (f < a) {
            return 0;
        } else if (f < a + width) {
            return (f - a) * 0.75 / width;
        } else if (f < b) {
            return 0.75;
        } else if (f < b + width) {
            return 0.75 - (f - b) * 0.75 / width;
        } else {
            return 0;
        }
    }

}
