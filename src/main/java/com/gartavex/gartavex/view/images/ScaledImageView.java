/*
 * Shows one bitmap centred in the view at half its pixel size times the screen density, shrunk
 * only when it would not fit. onMeasure and onDraw both start from that natural size, pass it
 * through resizeToFit, and measurement also caps the height at 80 dp. setBitmap stores the bitmap
 * and asks for both a redraw and a new layout, because the measured size depends on the bitmap.
 */
package com.gartavex.gartavex.view.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;

public class ScaledImageView extends AbstractBitmapViewLoader {

    private Paint paint;

    /**
     * Current bitmap; null gives a 25 dp square placeholder size when measuring and an empty draw.
     */
    private Bitmap bitmap;

    /**
     * Pixels per dp, densityDpi divided by 160.
     */
    float density;

    public ScaledImageView(Context context) {
        super(context);

        this.commonInit();
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public ScaledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.commonInit();
    }

    public ScaledImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.commonInit();
    }

    private void commonInit() {
        this.paint = new Paint();
        this.density = this.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Shrinks a size to fit within the limits while keeping its aspect ratio, and never enlarges
     * it. Example: 200 by 100 with limits 150 by 80 first becomes 160 by 80 from the height, then
     * 150 by 75 from the width; integer division truncates each step.
     */
    private static Size resizeToFit(Size size, int maxWidth, int maxHeight) {
        int width = size.getWidth();
        int height = size.getHeight();

        // A zero or negative size or limit returns the input as it is, so no division by zero
        // happens below.
        if(width <= 0 || height <= 0 || maxHeight <= 0 || maxWidth <= 0) {
            return size;
        }

        // The height is fitted first, and the width check afterwards can only shrink it further,
        // so both limits hold together.
        if(height > maxHeight) {
            width = width * maxHeight / height;
            height = maxHeight;
        }

        if(width > maxWidth) {
            height = height * maxWidth / width;
            width = maxWidth;
        }

        return new Size(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = this.density;

        int width, height;

        if(this.bitmap == null) {
            width = (int)(25 * density);
            height = (int)(25 * density);
        } else {
            // Natural size is half the bitmap's pixels times density; a 120 by 60 bitmap at
            // density 2.0 measures 120 by 60.
            width = (int)(density * (float)this.bitmap.getWidth() / 2);
            height = (int)(density * (float)this.bitmap.getHeight() / 2);
        }

        // Caps the height at 80 dp with no width limit, narrowing the width in proportion.
        Size resultSize = ScaledImageView.resizeToFit(new Size(width, height), Integer.MAX_VALUE, (int)(80 * density));

        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A dimension the parent fixes with EXACTLY is kept as given; the other dimension is taken
        // from the size fitted to whatever limits apply. An AT_MOST or EXACTLY limit caps the fit,
        // and UNSPECIFIED adds no limit on that axis.
        if(specWidthMode == MeasureSpec.EXACTLY) {
            if(specHeightMode == MeasureSpec.EXACTLY) {
                // Do nothing
            } else if(specHeightMode == MeasureSpec.AT_MOST) {
                // Fit by both
                resultSize = ScaledImageView.resizeToFit(resultSize, specWidth, specHeight);

                specHeight = resultSize.getHeight();
            } else {
                // Fit by width
                resultSize = ScaledImageView.resizeToFit(resultSize, specWidth, Integer.MAX_VALUE);

                specHeight = resultSize.getHeight();
            }

        } else if(specWidthMode == MeasureSpec.AT_MOST) {
            if(specHeightMode == MeasureSpec.EXACTLY) {
                // Fit by both
                resultSize = ScaledImageView.resizeToFit(resultSize, specWidth, specHeight);

                specWidth = resultSize.getWidth();
            } else if(specHeightMode == MeasureSpec.AT_MOST) {
                // Fit by both
                resultSize = ScaledImageView.resizeToFit(resultSize, specWidth, specHeight);

                specWidth = resultSize.getWidth();
                specHeight = resultSize.getHeight();

            } else {
                // Fit by width
                resultSize = ScaledImageView.resizeToFit(resultSize, specWidth, Integer.MAX_VALUE);

                specWidth = resultSize.getWidth();
                specHeight = resultSize.getHeight();
            }
        } else {
            // With no width limit but a height of EXACTLY or AT_MOST, the width follows the
            // natural size shrunk to that height; since resizeToFit never grows, a taller limit
            // leaves the natural width.
            if(specHeightMode == MeasureSpec.EXACTLY) {
                // Fit by height
                resultSize = ScaledImageView.resizeToFit(resultSize, Integer.MAX_VALUE, specHeight);

                specWidth = resultSize.getWidth();
            } else if(specHeightMode == MeasureSpec.AT_MOST) {
                // Fit by height
                resultSize = ScaledImageView.resizeToFit(resultSize, Integer.MAX_VALUE, specHeight);

                specWidth = resultSize.getWidth();
                specHeight = resultSize.getHeight();
            } else {
                // No fit at all
                specWidth = resultSize.getWidth();
                specHeight = resultSize.getHeight();
            }
        }

        this.setMeasuredDimension(specWidth, specHeight);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        Bitmap sourceBitmap = this.bitmap;

        if(sourceBitmap == null) {
            return;
        }

        float density = this.density;

        // The natural size is computed again here from the bitmap rather than from the measured
        // size, so it stays correct when the parent imposed a different size.
        int width = (int)(density * (float)sourceBitmap.getWidth() / 2);
        int height = (int)(density * (float)sourceBitmap.getHeight() / 2);

        Size bitmapSize = new Size(width, height);

        // Fitted to the actual view size, then centred by splitting the leftover space on each
        // axis.
        Size resultSize = ScaledImageView.resizeToFit(bitmapSize, this.getWidth(), this.getHeight());

        int x = (this.getWidth() - resultSize.getWidth()) / 2;
        int y = (this.getHeight() - resultSize.getHeight()) / 2;

        // The whole bitmap is the source, and drawBitmap scales it into the destination rectangle.
        Rect fromRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Rect toRect = new Rect(x, y, x + resultSize.getWidth(), y + resultSize.getHeight());

        canvas.drawBitmap(sourceBitmap, fromRect, toRect, this.paint);
    }

    @Override
    protected Bitmap getBitmap() {
        return this.bitmap;
    }

    @Override
    protected void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        // Both calls are needed: invalidate repaints, and requestLayout makes onMeasure see the
        // new bitmap's size.
        this.invalidate();
        this.requestLayout();
    }
}
