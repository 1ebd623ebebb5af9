/*
 * Draws the current theme's logo, scaled to fit inside the view without changing its aspect ratio
 * and placed according to the gravity attribute. On each draw with no image, onDraw reads the
 * theme's media URI: with no URI it uses the bundled brand drawable, otherwise loadImage takes a
 * cached bitmap at once or asks ImageCache for one and skips the draw. The ImageCache callback
 * stores the bitmap and invalidates, so the next onDraw paints it. postInvalidate drops the image,
 * so the following draw looks up the theme again.
 */
package com.gartavex.gartavex.view.images;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.network.ImageCache;
import com.gartavex.gartavex.themes.ThemeStore;

public class LogoImage extends View {

    /**
     * The drawable being painted; null means onDraw must resolve it again from the theme before
     * painting.
     */
    private Drawable image;

    /**
     * Raw Gravity flags from the layout attribute; 0 when no attributes are given, which centres
     * the logo on both axes.
     */
    private int gravity;

    private Paint paint;

    /**
     * Pixels per dp: densityDpi divided by 160, so a 480 dpi screen gives 3.0.
     */
    private float density;

    /**
     * The URI most recently asked for; callbacks for any other URI are ignored as stale.
     */
    private String imageUri;

    /**
     * The URI whose bitmap the callback last stored in image.
     */
    private String loadedUri;

    /**
     * Preferred size in dp, used when the parent does not fix the size; at density 3.0 it gives
     * 420 by 120 pixels.
     */
    private static final int INTRINSIC_WIDTH = 140;

    private static final int INTRINSIC_HEIGHT = 40;

    public LogoImage(Context context) {
        super(context);
        loadAttributes(context, null);
    }

    public LogoImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public LogoImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    public LogoImage(Context context, AttributeSet attrs, int defStyleAttr,
                     int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        this.paint = new TextPaint();
        this.density = this.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        if (attrs != null) {
            TypedArray attraArray = context.obtainStyledAttributes(
                    attrs, new int[] { android.R.attr.gravity });
            // Index 0 is the only attribute requested, and 0 is the fallback when gravity is not
            // set.
            this.gravity = attraArray.getInt(0, 0);
            attraArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // EXACTLY takes the parent's size, AT_MOST takes the smaller of the preferred size and the
        // limit, and UNSPECIFIED takes the preferred size; the same rule is used for the height.
        int desiredWidth = (int)((float)LogoImage.INTRINSIC_WIDTH * this.density);
        int desiredHeight = (int)((float)LogoImage.INTRINSIC_HEIGHT * this.density);

        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int outWidth;
        int outHeight;

        if(measureWidthMode == MeasureSpec.EXACTLY) {

            outWidth = measureWidth;

        } else if(measureWidthMode == MeasureSpec.AT_MOST) {

            outWidth = Math.min(desiredWidth, measureWidth);

        } else {

            outWidth = desiredWidth;
        }

        if(measureHeightMode == MeasureSpec.EXACTLY) {

            outHeight = measureHeight;

        } else if(measureHeightMode == MeasureSpec.AT_MOST) {

            outHeight = Math.min(desiredHeight, measureHeight);

        } else {

            outHeight = desiredHeight;
        }

        this.setMeasuredDimension(outWidth, outHeight);
    }

    private boolean loadImage(String uri) {
        // Recorded before any lookup, so a callback from an earlier request for another URI fails
        // the match in the callback below.
        this.imageUri = uri;

        final String _uri = uri;

        // A cache hit lets the caller draw in the same pass.
        Bitmap bitmap = ImageCache.shared.requestCachedBitmap(uri);

        // Embed image
        if(bitmap != null) {
            this.image = new BitmapDrawable(this.getResources(), bitmap);
            return true;
        }

        // On a miss the bitmap comes later through the callback, and false makes onDraw return
        // without painting this frame.
        ImageCache.shared.requestBitmap(uri, 400, 400, false, this, new ImageCache.Callback() {
            // Callbacks for a URI other than the latest one are dropped, as are repeats for a URI
            // whose image is already set.
            @Override
            public void bitmap(String uri, int width, int height, Bitmap bitmap) {
                // Check if uri still valid
                if(!uri.equals(LogoImage.this.imageUri)) {
                    return;
                } else if(uri.equals(LogoImage.this.loadedUri) && LogoImage.this.image != null) {
                    // Image was already loaded
                    return;
                }

                LogoImage.this.image = new BitmapDrawable(LogoImage.this.getResources(), bitmap);
                LogoImage.this.loadedUri = _uri;
                // Triggers another onDraw, which now finds image set and paints it.
                LogoImage.this.invalidate();
            }
        });

        // Image will be loaded later
        return false;
    }

    @Override
    public void postInvalidate() {
        // Clearing the image forces the next onDraw to read the theme's media URI again, so a
        // theme change shows up.
        this.image = null;
        super.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);

        // In the layout editor no theme or cache is used; a translucent blue box with the word
        // Logo stands in, its text baseline at the vertical middle.
        if(isInEditMode()) {
            canvas.drawColor(0x800000FF);

            this.paint.setColor(Color.BLACK);
            this.paint.setTextSize(20.0f * this.density);
            this.paint.setTextAlign(Paint.Align.CENTER);

            canvas.drawText("Logo", this.getWidth()/2, this.getHeight()/2, this.paint);
            return;
        }

        if(this.image == null) {

            String mediaUri = ThemeStore.shared.getCurrentTheme().mediaURI;

            // With no theme media the bundled brand logo is used and is painted in this same pass.
            if(mediaUri == null) {
                this.image = this.getResources().getDrawable(R.drawable.application_brand_logo, null);
            } else if(!this.loadImage(mediaUri)){
                // Nothing to draw until the asynchronous load calls invalidate.
                return;
            }
        }


        int scaleWidth, scaleHeight;

        int drawWidth = this.getWidth();
        int drawHeight = this.getHeight();

        int imageIntrinsicWidth = this.image.getIntrinsicWidth();
        int imageIntrinsicHeight = this.image.getIntrinsicHeight();

        // Compares the aspect ratios by cross-multiplying: if the view is relatively wider than
        // the image, the height sets the scale. Example: view 300 by 100 and image 200 by 100
        // gives 30000 > 20000, so the image is scaled to 200 by 100 and, when centred, shifted 50
        // pixels right.
        if(drawWidth * imageIntrinsicHeight > drawHeight * imageIntrinsicWidth) {
            scaleHeight = drawHeight;
            scaleWidth = (int)((float)imageIntrinsicWidth * ((float)drawHeight / (float)imageIntrinsicHeight));
        } else {
            scaleWidth = drawWidth;
            scaleHeight = (int)((float)imageIntrinsicHeight * ((float)drawWidth / (float)imageIntrinsicWidth));
        }

        int xShift = 0;
        int yShift = 0;
        // Vertical gravity shifted down to the same axis bits as the horizontal one
        int verticalGravity = (this.gravity & Gravity.VERTICAL_GRAVITY_MASK) >> 4;
        // Horizontal gravity uses the low four bits, where AXIS_PULL_BEFORE means left and
        // AXIS_PULL_AFTER means right; without AXIS_SPECIFIED the image is centred.
        boolean horizontalGravity = (this.gravity & Gravity.AXIS_SPECIFIED) != 0;

        if(horizontalGravity) {
            if((this.gravity & Gravity.AXIS_PULL_BEFORE) != 0) {
                xShift = 0;
            } else if((this.gravity & Gravity.AXIS_PULL_AFTER) != 0) {
                xShift = drawWidth - scaleWidth;
            } else {
                xShift = (drawWidth - scaleWidth) / 2;
            }
        } else {
            xShift = (drawWidth - scaleWidth) / 2;
        }

        // After the shift TOP (0x30) becomes 0x3 and pins to the top, BOTTOM (0x50) becomes 0x5
        // and pins to the bottom, and CENTER_VERTICAL (0x10) becomes 0x1 and centres.
        if((verticalGravity & Gravity.AXIS_SPECIFIED) != 0) {
            if((verticalGravity & Gravity.AXIS_PULL_BEFORE) != 0) {
                yShift = 0;
            } else if((verticalGravity & Gravity.AXIS_PULL_AFTER) != 0) {
                yShift = drawHeight - scaleHeight;
            } else {
                yShift = (drawHeight - scaleHeight) / 2;
            }
        } else {
            yShift = (drawHeight - scaleHeight) / 2;
        }

        // Bounds are set on each draw, so a size change is applied without keeping any state.
        this.image.setBounds(xShift, yShift, xShift + scaleWidth, yShift + scaleHeight);
        this.image.draw(canvas);
    }
}
