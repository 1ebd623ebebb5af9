/*
 * Loads a remote image into a custom view through ImageCache.shared, optionally asking for a
 * bitmap sized to the view in density-independent units. Subclasses only store and return the
 * bitmap through setBitmap and getBitmap. loadUrlImage records the path and resize flag, clears
 * the current bitmap, and waits until the view is attached and, when resizing, has a size. Until
 * then onAttachedToWindow and onSizeChanged retry the load. Detaching or clearing stops this view
 * observing the cache.
 */
package com.gartavex.gartavex.view.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.network.ImageCache;

/**
 * Helper class that allows a progressive load of
 * a resized bitmap that matches the size of the view.
 */
public abstract class AbstractBitmapViewLoader extends View {

    /**
     * Last requested path; kept even when loading is deferred so the attach and size callbacks can
     * retry it.
     */
    protected String imagePath;
    private boolean resizeUrl;
    /**
     * Path of the request actually sent to the cache; the callback compares against it to drop
     * late replies for an earlier path.
     */
    private String loadPath;
    /**
     * Ratio of screen dpi to the 160 dpi baseline, e.g. 2.0 on a 320 dpi screen; used to convert
     * pixel sizes to dp.
     */
    private float density;
    /**
     * Set on the first size change and never reset; a resized load waits until it is true.
     */
    private boolean hasSize;

    public AbstractBitmapViewLoader(Context context) {
        super(context);
        commonInit();
    }

    public AbstractBitmapViewLoader(Context context, AttributeSet attr) {
        super(context, attr);
        commonInit();
    }

    public AbstractBitmapViewLoader(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        commonInit();
    }

    public AbstractBitmapViewLoader(Context context, AttributeSet attr, int defStyle, int defStyleRes) {
        super(context, attr, defStyle, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        density = (float) metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.hasSize = true;
        if (imagePath != null && getBitmap() == null) {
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
        setBitmap(null);

        if (path == null) {
            loadPath = null;
            ImageCache.shared.removeObserver(this);
            return;
        }

        // Returning here leaves the bitmap cleared but imagePath set, so onAttachedToWindow or
        // onSizeChanged can restart the load.
        if (!isAttachedToWindow() || (!hasSize && resizeUrl)) {
            return;
        }

        final int width;
        final int height;

        if (resizeUrl) {
            // Sizes are requested in dp: a 300 px wide view at density 2.0 asks for width 150,
            // while -1 in both means no resize.
            width = (int) (getWidth() / density);
            height = (int) (getHeight() / density);
        } else {
            width = -1;
            height = -1;
        }

        loadPath = path;

        Bitmap bitmap = ImageCache.shared.requestCachedBitmap(path, width, height);

        if (bitmap == null) {
            ImageCache.shared.requestBitmap(path, width, height, this, new ImageCache.Callback() {
                @Override
                public void bitmap(String imagePath, int bitW, int bitH, Bitmap loadedBitmap) {

                    // loadPath changes on each new load and is nulled by clearImage or a null
                    // path, so a reply for a superseded request is ignored.
                    if (loadPath == null || !loadPath.equals(imagePath)) {
                        return;  // no longer wanted
                    }

                    // Make sure we used the expected width
                    if (bitW == -1 || (width == bitW)) {
                        // Make sure we used the expected height
                        if (height == -1 || (height == bitH)) {
                            // this is the load
                            setBitmap(loadedBitmap);
                        }
                    }
                }
            });
        }

        // On a cache miss this sets null, keeping the view empty until the callback delivers the
        // bitmap.
        setBitmap(bitmap);
    }

    public void loadUrlImage(String path) {
        loadUrlImage(path, false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Retries only when a path is pending and nothing is shown, so reattaching with a loaded
        // bitmap makes no new request.
        if (imagePath != null && getBitmap() == null) {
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
     * Forgets every load setting, so later attach or size changes do not reload.
     */
    public void clearImage() {
        this.imagePath = null;
        this.loadPath = null;
        this.resizeUrl = false;
        ImageCache.shared.removeObserver(this);
        setBitmap(null);
    }

    /**
     * Subclasses store the bitmap and redraw; getBitmap must return null when nothing is shown,
     * since the retry checks rely on it.
     */
    protected abstract void setBitmap(Bitmap bitmap);

    protected abstract Bitmap getBitmap();
}
