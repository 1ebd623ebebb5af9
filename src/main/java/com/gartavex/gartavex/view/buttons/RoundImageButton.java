/*
 * An icon button with an oval outline inset from the view edges. setButtonClipping builds the oval
 * path on demand, caches it together with an icon box covering the central half of its bounds, and
 * clips to it. onSizeChanged clears the cache. drawContent fits the vector drawable into the box
 * in the on-colour, and drawBorder strokes the oval only when outlinedControl is set.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.RectangleMath;
import com.gartavex.gartavex.view.drawable.ThemeVectorDrawable;

public class RoundImageButton extends AbstractButton {

    private RectF boundaryRect = new RectF();
    private RectF drawableRect = new RectF();
    private int drawableID;
    private ThemeVectorDrawable drawable;
    private Path boundaryPath;

    public RoundImageButton(Context context) {
        super(context);
        loadAttributes(context, null);
    }

    public RoundImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public RoundImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    public RoundImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs);
    }

    /**
     * The drawable resource ID is read from index 1 of the AbstractButton styleable, with 0 as the
     * default. Only a non-zero ID loads a drawable.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbstractButton);
            drawableID = a.getResourceId(1, 0);
            a.recycle();
        }

        if (drawableID != 0) {
            drawable = ThemeVectorDrawable.create(getResources(), drawableID);
        }
    }

    public int getDrawableID() {
        return drawableID;
    }

    /**
     * Zero clears the icon. In both cases invalidate schedules a redraw with the new drawable.
     */
    public void setDrawableID(int drawableID) {
        this.drawableID = drawableID;
        if (drawableID != 0) {
            drawable = ThemeVectorDrawable.create(getResources(), drawableID);
        } else {
            drawable = null;
        }
        invalidate();
    }

    @Override
    protected void drawEditModeRepresentation(Canvas canvas) {
        // Strokes a one-dp oval in a fixed colour, with no drawable or theme lookup.
        float inset = density / 2;

        paint.setColor(0xFF333333);
        paint.setStrokeWidth(density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        canvas.drawOval(inset,inset, getWidth() - density, getHeight() - density, paint);
    }

    private Path getButtonPath() {
        // Left and top are inset by half a stroke, right and bottom by a full stroke. A one-dp
        // border stroked on this path therefore stays inside the view.
        float inset = density / 2;
        Path p = new Path();
        p.addOval(inset, inset, getWidth() - density, getHeight() - density, Path.Direction.CW);
        return p;
    }

    @Override
    protected void setButtonClipping(Canvas canvas) {
        // Built lazily on the first draw after each size change. drawBorder needs this to have
        // run first.
        if (boundaryPath == null) {
            boundaryPath = getButtonPath();
            boundaryPath.computeBounds(boundaryRect, true);
            // Shrinking by a quarter of the width and height on each side leaves the middle half.
            // A 60 px square view at density 2 gives oval bounds of 1 to 58 and an icon box of
            // 15.25 to 43.75.
            boundaryRect.inset(boundaryRect.width() / 4, boundaryRect.height() / 4);
        }
        canvas.clipPath(boundaryPath);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the path makes the next setButtonClipping rebuild both the path and the box for
        // the new size.
        boundaryPath = null;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (drawable != null) {

            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();

            RectangleMath.scaleToFit(boundaryRect, drawableWidth, drawableHeight, drawableRect);

            drawable.setBounds((int) drawableRect.left, (int) drawableRect.top, (int) drawableRect.right, (int) drawableRect.bottom);
            drawable.setIconColor(onColor());
            drawable.draw(canvas);
        }
    }

    @Override
    protected void drawBorder(Canvas canvas) {
        if (outlinedControl) {

            paint.setColor(onColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);

            canvas.drawPath(boundaryPath, paint);

        }
    }
}
