/*
 * Draws one frame of a circular progress indicator onto a caller's canvas. The ring is split into
 * a success-colored arc and a body-colored remainder, with either centered text or a check mark
 * inside it. The caller's paint is borrowed for every shape, and draw saves its color and style
 * and puts them back afterward.
 */
package com.gartavex.gartavex.view.goals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

class ProgressRingDrawing {

    private float progress;
    private String display;
    private boolean checkbox;

    /**
     * Progress is clamped to 0..1 so the sweep angle stays within 0..360. A null label becomes
     * empty so the layouts have text to measure.
     */
    public ProgressRingDrawing(View view, float progress, String display, boolean checkbox) {
        if (progress < 0f) {
            progress = 0f;
        }
        if (display == null) {
            display = "";
        }
        if (progress > 1f) {
            progress = 1f;
        }
        this.progress = progress;
        this.display = display;
        this.checkbox = checkbox;
    }

    public void draw(Canvas canvas, TextPaint textPaint, RectF bounds, float width) {
        Theme theme = ThemeStore.shared.getCurrentTheme();
        int preservedColor = textPaint.getColor();
        Paint.Style preservedStyle = textPaint.getStyle();
        float preservedWidth = textPaint.getStrokeWidth();

        drawRing(canvas, textPaint, theme, bounds, width);
        textPaint.setColor(preservedColor);
        textPaint.setStyle(preservedStyle);
    }

    /**
     * Fills the inner circle in the body color, then strokes a two-segment check at fractions of
     * the box. In a 100-pixel box it runs from (29, 47) down to (45, 63) and up to (72, 36), with
     * the ring width as stroke width.
     */
    private void drawCheck(Canvas canvas, TextPaint textPaint, Theme theme, RectF bounds, float width) {
        Path path = new Path();

        path.moveTo(bounds.left + (bounds.right - bounds.left) * 0.29f, bounds.top + (bounds.bottom - bounds.top) * 0.47f);
        path.lineTo(bounds.left + (bounds.right - bounds.left) * 0.45f, bounds.top + (bounds.bottom - bounds.top) * 0.63f);
        path.lineTo(bounds.left + (bounds.right - bounds.left) * 0.72f, bounds.top + (bounds.bottom - bounds.top) * 0.36f);

        textPaint.setColor(theme.color.body);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawOval(bounds, textPaint);

        textPaint.setColor(theme.color.success);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(width);
        canvas.drawPath(path, textPaint);
    }

    /**
     * Text size is a third of the box height, so a 90-pixel box gives 30. Simple single-line text
     * uses BoringLayout and anything else uses StaticLayout; both are box-wide, centered and
     * ellipsized at the end. The canvas is then translated so the layout block sits centered in
     * the box.
     */
    private void drawText(Canvas canvas, TextPaint textPaint, Theme theme, RectF bounds) {
        int x = 0;
        int y = 0;
        Layout layout;

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(theme.color.body);
        textPaint.setTextSize(bounds.height() / 3);

        BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(display, textPaint);

        if (boringMetrics != null) {
            layout = new BoringLayout(display, textPaint, (int)bounds.width(), Layout.Alignment.ALIGN_CENTER, 1f, 0f, boringMetrics, true, TextUtils.TruncateAt.END, (int)bounds.width());
        } else {
            layout = new StaticLayout(display, 0, display.length(), textPaint, (int)bounds.width(), Layout.Alignment.ALIGN_CENTER, 1f, 0f, true, TextUtils.TruncateAt.END, (int)bounds.width());
        }

        y = (int)(bounds.top + (bounds.height() - layout.getHeight()) / 2f);
        x = (int)(bounds.left + (bounds.width() - layout.getWidth()) / 2f);

        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The content is drawn inside the box inset by the ring width, before the ring itself.
     */
    private void drawRing(Canvas canvas, TextPaint textPaint, Theme theme, RectF bounds, float width) {

        float angle = progress * 360;

        Path path = new Path();
        RectF inner = new RectF(bounds);
        inner.inset(width, width);

        if (checkbox) {
            drawCheck(canvas, textPaint, theme, inner, width);
        } else {
            drawText(canvas, textPaint, theme, inner);
        }

        // At 0 or full progress the ring is a single annulus. The outer oval runs counterclockwise
        // and the inner one clockwise, which makes the inner area a hole under the default winding
        // fill. It is colored body when empty and success when full.
        if (angle <= 0 || angle >= 360) {
            path.addOval(bounds, Path.Direction.CCW);
            path.addOval(inner, Path.Direction.CW);

            int fill = (angle <= 0) ? theme.color.body : theme.color.success;
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(fill);
            canvas.drawPath(path, textPaint);
            return;
        }

        // Android arc angles grow clockwise from 3 o'clock, so 270 is 12 o'clock. For progress
        // 0.25 the angle is 90. The success band sweeps the outer edge from 12 to 3 o'clock,
        // returns along the inner edge, and closes.
        path.moveTo(bounds.centerX(), bounds.top);
        path.arcTo(bounds, 270, angle);
        path.arcTo(inner, 270 + angle, - angle);
        path.close();

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(theme.color.success);
        canvas.drawPath(path, textPaint);

        // The remainder band runs from 12 o'clock backward along the inner edge to the end of the
        // success arc. It then follows the outer edge back to 12 o'clock, filling the unfinished
        // part in the body color.
        path.reset();
        path.moveTo(bounds.centerX(), bounds.top - width);
        path.arcTo(inner, 270, - (360 - angle));
        path.arcTo(bounds, 270 + angle, 360 - angle);
        path.close();

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(theme.color.body);
        canvas.drawPath(path, textPaint);
    }
}
