/*
 * Follows the same progressive loading flow as the bitmap loader, but wraps the loaded bitmap in a
 * BitmapDrawable kept in imageDrawable for subclasses to paint in onDraw. A load records path and
 * resize flag, clears imageDrawable, and waits until the view is attached and, when resizing,
 * sized. onAttachedToWindow and onSizeChanged retry while imageDrawable is null. The cache lookup
 * and the delivery callback both end with invalidate() so the subclass repaints. loadResourceImage
 * shows a local drawable instead and drops any URL state.
 */
package com.gartavex.gartavex.view.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.network.ImageCache;

/**
 * Helper class that allows a progressive load of
 * a resized bitmap that matches the size of the view.
 */
public abstract class AbstractImageViewLoader extends View {

    protected String imagePath;
    /**
     * Image the subclass draws; null means nothing is loaded, and a non-null value stops the
     * attach and size callbacks from reloading.
     */
    protected Drawable imageDrawable;

    private boolean resizeUrl;
    private String loadPath;
    private float density;
    /**
     * Becomes true at the first size change and stays true; resized loads wait for it.
     */
    private boolean hasSize;

    public AbstractImageViewLoader(Context context) {
        super(context);
        commonInit(context, null);
    }

    public AbstractImageViewLoader(Context context, AttributeSet attr) {
        super(context, attr);
        commonInit(context, attr);
    }

    public AbstractImageViewLoader(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        commonInit(context, attr);
    }

    public AbstractImageViewLoader(Context context, AttributeSet attr, int defStyle, int defStyleRes) {
        super(context, attr, defStyle, defStyleRes);
        commonInit(context, attr);
    }

    /**
     * attr is not read here; the only setup is the dpi-to-baseline density ratio, e.g. 480 dpi
     * gives 3.0.
     */
    private void commonInit(Context context, AttributeSet attr) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        density = (float) metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.hasSize = true;
        if (imagePath != null && imageDrawable == null) {
            // If the image is not loaded
            // and we want to resize the image to match the view
            // then reload the image now; otherwise there's no
            // need to reload
            if (resizeUrl) loadUrlImage(imagePath, resizeUrl);
        }
    }

    public void loadUrlImage(final String path, boolean resize) {

        this.imagePath = path;
        this.resizeUrl = resize;

        // Clear the image
        imageDrawable = null;

        if (path == null) {
            loadPath = null;
            return;
        }

        // An early return keeps imagePath so a later attach or size change can restart this load.
        if (!isAttachedToWindow() || (!hasSize && resizeUrl)) {
            return;
        }

        final int width;
        final int height;

        if (resizeUrl) {
            // Requests are in dp: a view 90 px tall at density 3.0 asks for height 30, while -1 in
            // both means the full-size image.
            width = (int) (getWidth() / density);
            height = (int) (getHeight() / density);
        } else {
            width = -1;
            height = -1;
        }

        loadPath = path;

        Bitmap bitmap = ImageCache.shared.requestCachedBitmap(path, width, height);

        if (bitmap == null) {
            // this is passed as the observer, so onDetachedFromWindow can drop the pending request
            // for this view.
            ImageCache.shared.requestBitmap(path, width, height, this, new ImageCache.Callback() {
                @Override
                public void bitmap(String imagePath, int bitW, int bitH, Bitmap loadedBitmap) {

                    // A reply is used only if its path still equals loadPath, which a newer load,
                    // a null path or clearImage replaces.
                    if (loadPath == null || !loadPath.equals(imagePath)) {
                        return;  // no longer wanted
                    }

                    // Make sure we used the expected width
                    if (bitW == -1 || (width == bitW)) {
                        // Make sure we used the expected height
                        if (height == -1 || (height == bitH)) {
                            // this is the load
                            if (loadedBitmap == null) {
                                imageDrawable = null;
                            } else {
                                imageDrawable = new BitmapDrawable(getResources(), loadedBitmap);
                            }

                            invalidate();
                        }
                    }
                }
            });

        }

        // A cache hit is shown at once; on a miss imageDrawable stays null until the callback
        // fills it.
        if (bitmap == null){
            imageDrawable = null;
        } else {
            imageDrawable = new BitmapDrawable(getResources(),bitmap);
        }

        invalidate();
    }

    public void loadResourceImage(int resourceID){
        // Clearing imagePath and loadPath makes a still-pending URL reply fail the path check, and
        // with imagePath null the attach and size callbacks do not load a URL over this resource.
        imageDrawable = getResources().getDrawable(resourceID, null);
        imagePath = null;
        loadPath = null;
        resizeUrl = false;
        invalidate();
    }

    public void loadUrlImage(String path) {
        loadUrlImage(path, false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (imagePath != null && imageDrawable == null) {
            loadUrlImage(imagePath, resizeUrl);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Lose interest when you detach
        ImageCache.shared.removeObserver(this);
    }

    /**
     * Resets all load state so a pending reply fails the path check and attach or size changes do
     * not reload.
     */
    public void clearImage() {
        this.imagePath = null;
        this.loadPath = null;
        this.resizeUrl = false;
        imageDrawable = null;
    }
}
