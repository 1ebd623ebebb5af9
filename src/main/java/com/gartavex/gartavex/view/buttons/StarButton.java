/*
 * Draws a five-pointed star icon, outlined normally and filled when selected, with no background,
 * border or clipping. The star path is built once in a 40-unit coordinate box. onMeasure asks for
 * a 44 dp square. drawContent computes an area from the view minus 4 dp insets, gets a target
 * rectangle from RectangleMath.scaleToFit, and scales the canvas so the 40-unit path lands on that
 * rectangle.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;

import com.gartavex.gartavex.utils.OnMeasureHelper;
import com.gartavex.gartavex.utils.RectangleMath;

public class StarButton extends AbstractButton {

    public StarButton(Context context) {
        super(context);
        internalInit();
    }

    public StarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public StarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit();
    }

    public StarButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    /** Builds the star outline in a 40x40 unit box. */
    private void internalInit() {
        bounds = new RectF();
        draw = new RectF();
        starPath = new Path();
        starPath.moveTo(22.1f, 3.3f);
        starPath.lineTo(26.51f, 16.03f);
        starPath.lineTo(39.98f, 16.29f);
        starPath.lineTo(29.23f, 24.42f);
        starPath.lineTo(33.15f, 37.31f);
        starPath.lineTo(22.1f, 29.60f);
        starPath.lineTo(11.05f, 37.31f);
        starPath.lineTo(14.97f, 24.42f);
        starPath.lineTo(4.22f, 16.29f);
        starPath.lineTo(17.69f, 16.03f);
        starPath.lineTo(22.1f, 3.3f);
        starPath.close();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 44 dp is our desired size
        final int desiredW = (int) (44f * density);
        final int desiredH = (int) (44f * density);

        OnMeasureHelper helper = new OnMeasureHelper(desiredW, desiredH);
        Size size = helper.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size.getWidth(), size.getHeight());
    }

    @Override
    protected void drawBorder(Canvas canvas) {
        // No border
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        // No background
    }

    @Override
    protected void setButtonClipping(Canvas canvas) {
        // We don't clip
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // Inset from the view edges
        final int insetX = (int) (4f * density);
        final int insetY = (int) (4f * density);

        // Size of the area the star is fitted into
        final int drawBoxW = (int) (40f * density);
        final int drawBoxH = (int) (40f * density);

        // Define draw box and draw size
        bounds.set(insetX, insetY, getWidth() - 2*insetX, getHeight() - 2*insetY);
        // draw receives the result of scaleToFit for bounds and a 40 dp square, and the star is
        // mapped onto draw.
        RectangleMath.scaleToFit(bounds, drawBoxW, drawBoxH, draw);

        paint.setColor(drawColor());
        paint.setStrokeWidth(density);

        // Selected stars are filled as well as stroked; others show only the outline.
        if (isSelected()) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        else {
            paint.setStyle(Paint.Style.STROKE);
        }

        canvas.save();
        {
            canvas.translate(draw.left, draw.top);
            // Translate first, then scale, so path units map into draw; with draw 64 px wide the
            // scale is 1.6 and x 39.98 lands about 64 px past draw.left.
            canvas.scale(draw.width() / 40f, draw.height() / 40f);
            canvas.drawPath(starPath, paint);
        }
        canvas.restore();
    }

    private RectF bounds;

    private RectF draw;

    private Path starPath;
}
