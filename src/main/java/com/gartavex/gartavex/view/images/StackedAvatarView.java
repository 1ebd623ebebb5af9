/*
 * Draws up to a row or column of circular avatar images that overlap by at least half a diameter,
 * like a stack. clearAvatars sets the expected count that measurement uses and drops the current
 * avatars, and addAvatar appends one per distinct URL and starts loading its image through
 * ImageCache. Each Avatar keeps its own drawable, which the cache callback fills before
 * invalidating the view. onDraw places avatars by list index, so later ones paint over earlier
 * ones.
 */
package com.gartavex.gartavex.view.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.network.ImageCache;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.RectangleMath;

import java.util.ArrayList;

public class StackedAvatarView extends View {

    /**
     * Expected number of avatars, used only to size the view; drawing uses how many avatars are in
     * the list.
     */
    private int avatarCount;

    /**
     * Scratch rectangles that drawAt reuses on each call; their contents hold only during one
     * call.
     */
    private RectF bounds = new RectF();
    private RectF draw = new RectF();

    private float density;

    /**
     * Avatars in drawing order, with no two URLs equal when case is ignored.
     */
    private ArrayList<Avatar> avatars = new ArrayList<>();

    private Paint paint;

    public StackedAvatarView(Context context) {
        super(context);
        this.internalInit();
    }

    public StackedAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.internalInit();
    }

    public StackedAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.internalInit();
    }

    public StackedAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.internalInit();
    }

    private void internalInit() {
        this.paint = new Paint();

        this.density = this.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * The layout request is needed because the measured width depends on the count passed here.
     */
    public void clearAvatars(int avatarCount) {
        this.avatarCount = avatarCount;

        this.requestLayout();

        // Each avatar drops its ImageCache registration before the list is emptied.
        for(Avatar avatar : this.avatars) {
            avatar.remove();
        }
        this.avatars.clear();
    }

    /**
     * A URL already present, ignoring case, is skipped, so repeat calls add nothing.
     */
    public void addAvatar(String url) {
        for(Avatar avatar : this.avatars) {
            if(avatar.url.equalsIgnoreCase(url)) {
                return;
            }
        }

        Avatar avatar = new Avatar(url);
        this.avatars.add(avatar);

        // Loads at the 30 dp default diameter, whatever height the view is finally given.
        avatar.load((int)(30.0f * this.density));

        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Height defaults to 30 dp; only EXACTLY keeps the parent's height as it is, and AT_MOST
        // takes the smaller of the two.
        int desiredHeight = (int)(30.0f * this.density);

        if (specHeightMode != MeasureSpec.EXACTLY) {

            if (specHeightMode == MeasureSpec.AT_MOST) {

                specHeight = Math.min(desiredHeight, specHeight);

            } else {

                specHeight = desiredHeight;
            }
        }

        int avatarCount = this.avatarCount;

        // The count is clamped to the range 1 to 8 for sizing only, so an empty view still
        // reserves room for one circle.
        if(avatarCount < 1) {
            avatarCount = 1;
        }

        if(avatarCount > 8) {
            avatarCount = 8;
        }

        // The first circle takes a full diameter and each further circle adds half a diameter.
        // Example: 4 avatars at a height of 90 give 5 * 90 / 2 = 225.
        int desiredWidth = (avatarCount + 1) * specHeight / 2;

        if (specWidthMode != MeasureSpec.EXACTLY) {

            if (specWidthMode == MeasureSpec.AT_MOST) {

                specWidth = Math.min(desiredWidth, specWidth);

            } else {

                specWidth = desiredWidth;
            }
        }

        this.setMeasuredDimension(specWidth, specHeight);

    }

    @Override
    public void onDraw(Canvas canvas) {
        int drawWidth = this.getWidth();
        int drawHeight = this.getHeight();

        int avatarCount = this.avatars.size();

        for (int index = 0; index < avatarCount; index++) {

            // A wide view lays circles out in a row, each as high as the view; otherwise they form
            // a column, each as wide as the view.
            if (drawWidth > drawHeight) {
                // Draw in one line

                int availableSpace = drawWidth - drawHeight;

                int drawX;

                // The first circle sits at the start; the others are spread evenly so the last one
                // ends at the far edge. Handling index 0 apart also avoids dividing by zero when
                // there is only one avatar.
                if (index == 0) {
                    drawX = 0;
                } else {
                    drawX = availableSpace * index / (avatarCount - 1);
                }

                // Keep neighbouring circles overlapping by at least half
                int maxX = drawHeight / 2 * index;
                // Example: width 225, height 90 and 2 avatars give an even step of 135, capped to
                // 45, so the pair overlaps by half instead of drifting apart.
                if (drawX > maxX) {
                    drawX = maxX;
                }

                int drawY = 0;

                this.avatars.get(index).drawAt(canvas, drawX, drawY, drawHeight);
            } else {
                // Draw in one column

                int availableSpace = drawHeight - drawWidth;

                int drawY;

                if (index == 0) {
                    drawY = 0;
                } else {
                    drawY = availableSpace * index / (avatarCount - 1);
                }

                // Keep neighbouring circles overlapping by at least half
                int maxY = drawWidth / 2 * index;
                // The same rule as the row case, applied down the column.
                if (drawY > maxY) {
                    drawY = maxY;
                }

                int drawX = 0;

                this.avatars.get(index).drawAt(canvas, drawX, drawY, drawWidth);
            }
        }
    }

    /**
     * One avatar slot: its URL and the drawable loaded for it, null until a bitmap arrives or
     * after a failed load.
     */
    private class Avatar {
        private final String url;
        private Drawable drawable;

        private Avatar(String url) {
            this.url = url;
        }

        /**
         * A cache hit sets the drawable and invalidates at once; on a miss the bitmap is requested
         * with this Avatar passed as the observer.
         */
        private void load(int sizePx) {

            Bitmap bitmap = ImageCache.shared.requestCachedBitmap(this.url, sizePx, sizePx);

            if (bitmap != null) {
                this.drawable = new BitmapDrawable(StackedAvatarView.this.getResources(), bitmap);
                StackedAvatarView.this.invalidate();
                return;
            }

            ImageCache.shared.requestBitmap(this.url, sizePx, sizePx, this, new ImageCache.Callback() {
                @Override
                public void bitmap(String uri, int width, int height, Bitmap bitmap) {
                    // A null bitmap clears the drawable, so drawAt paints the theme's placeholder
                    // colour instead.
                    if (bitmap != null) {
                        Avatar.this.drawable = new BitmapDrawable(StackedAvatarView.this.getResources(), bitmap);
                    } else {
                        Avatar.this.drawable = null;
                    }

                    StackedAvatarView.this.invalidate();
                }
            });
        }

        /**
         * Unregisters the observer object given to requestBitmap.
         */
        private void remove() {
            ImageCache.shared.removeObserver(this);
        }

        private void drawAt(Canvas canvas, int x, int y, int size) {
            // save and restore bracket the oval clip so it applies only to this avatar and not to
            // the ones drawn after it.
            canvas.save();

            Path clipPath = new Path();

            clipPath.addOval(x, y, x + size, y + size, Path.Direction.CW);

            canvas.clipPath(clipPath);

            Drawable drawable = this.drawable;

            if (drawable != null) {

                int intrinsicWidth = drawable.getIntrinsicWidth();
                int intrinsicHeight = drawable.getIntrinsicHeight();

                bounds.set(x, y, x + size, y + size);

                // RectangleMath.scaleToFill writes into draw the rectangle for the image, computed
                // from the circle's square and the image's intrinsic size; the clip trims any part
                // outside the circle.
                RectangleMath.scaleToFill(bounds, intrinsicWidth, intrinsicHeight, draw);

                drawable.setBounds((int)draw.left, (int)draw.top, (int)draw.right, (int)draw.bottom);

                drawable.draw(canvas);
            } else {
                // drawColor would fill the whole canvas, but the active clip limits the fill to
                // this avatar's circle.
                canvas.drawColor(ThemeStore.shared.getCurrentTheme().color.backgroundSecondary);
            }

            canvas.restore();
        }
    }
}
