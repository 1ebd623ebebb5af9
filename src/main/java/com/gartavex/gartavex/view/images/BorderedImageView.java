/*
 * Draws a loaded image clipped to a rectangle, rounded rectangle or circle, with an optional
 * border stroke and a blurred drop shadow, using colors from the current theme. Options come from
 * XML attributes in commonInit or from setters, and all geometry is kept in dp and scaled by the
 * screen density. Each onDraw builds the shape with clipPath, paints the shadow and border along
 * it, then clips and draws imageDrawable from the loader base class into the shape's bounds. When
 * no image is loaded it paints a dark placeholder instead. Two reused RectF fields hold the shape
 * bounds and the image's target rectangle.
 */
package com.gartavex.gartavex.view.images;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.RectangleMath;
import com.gartavex.gartavex.view.drawable.DarkBackgroundDrawable;

/**
 * An image view that clips its image to a rectangle, rounded rectangle
 * or circle, with an optional border and a shadow drawn with a BlurMaskFilter.
 */
public class BorderedImageView extends AbstractImageViewLoader {

    /**
     * Space in dp left around the shape when a shadow or padding is on.
     */
    public static final int INSET = 10;
    /**
     * Default corner radius in dp.
     */
    public static final int CORNER = 10;
    /**
     * Blur radius in dp for the shadow mask filter.
     */
    private static final float BLUR_DEPTH = 4;

    private boolean scaleToClip = false;
    /**
     * Created only in commonInit when hasShadow is set there; onDraw draws a shadow only while it
     * is non-null.
     */
    private BlurMaskFilter blurMaskFilter;
    private boolean hasShadow = false;
    private boolean hasBorder = true;
    private boolean hasPadding = false;
    private boolean hasRoundedCorners = true;
    /**
     * Corner radius in dp; multiplied by density when the path is built.
     */
    private float radius = CORNER;
    private boolean isCircle = false;
    /**
     * Device dpi divided by the 160 dpi baseline.
     */
    private float density;
    private boolean isTransparent = false;

    private Paint paint;
    /**
     * bounds holds the clip shape's box and scratch the drawable's target rectangle; both are
     * overwritten on each draw, so they carry no state between frames.
     */
    private RectF bounds;
    private RectF scratch;

    private Drawable background;

    public BorderedImageView(Context context) {
        super(context);
        commonInit(context, null);
    }

    public BorderedImageView(Context context, AttributeSet attr) {
        super(context, attr);
        commonInit(context, attr);
    }

    public BorderedImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        commonInit(context, attr);
    }

    public BorderedImageView(Context context, AttributeSet attr, int defStyle, int defStyleRes) {
        super(context, attr, defStyle, defStyleRes);
        commonInit(context, attr);
    }

    private void commonInit(Context context, AttributeSet attr) {
        paint = new Paint();
        paint.setAntiAlias(true);

        density = (float) context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        // Placeholder painted into the shape when no image is loaded and the view is not
        // transparent.
        background = new DarkBackgroundDrawable();

        // Should be fine to retain references to rectangles that do building calculation work
        bounds = new RectF();
        scratch = new RectF();

        if (attr != null) {
            TypedArray attributes = context.obtainStyledAttributes(attr, R.styleable.ImageView);
            scaleToClip = attributes.getBoolean(R.styleable.ImageView_scaleToClip, false);
            hasShadow = attributes.getBoolean(R.styleable.ImageView_hasShadow, false);
            hasBorder = attributes.getBoolean(R.styleable.ImageView_hasBorder, true);
            hasPadding = attributes.getBoolean(R.styleable.ImageView_hasPadding, false);
            // From XML the rounded-corner default is false, unlike the field's true default used
            // by views created in code.
            hasRoundedCorners = attributes.getBoolean(R.styleable.ImageView_hasRoundedCorners, false);
            // getDimension returns pixels, so dividing by density stores dp; the default CORNER *
            // density gives back exactly CORNER.
            radius = attributes.getDimension(R.styleable.ImageView_radius, CORNER * density) / density;
            isCircle = attributes.getBoolean(R.styleable.ImageView_isCircle, false);
            isTransparent = attributes.getBoolean(R.styleable.ImageView_isTransparent, false);

            // Only here does a circle switch rounded corners off; clipPath checks rounded corners
            // first, so a circle set later through setCircle shows only if rounded corners are
            // also off.
            if (isCircle == true) {
                hasRoundedCorners = false;
            }

            attributes.recycle();
        }

        if (hasShadow) {
            try {
                blurMaskFilter = new BlurMaskFilter(density * BLUR_DEPTH, BlurMaskFilter.Blur.NORMAL);
            } catch (Throwable e) {
                // Fall back to a border when the blur filter is unavailable
                blurMaskFilter = null;
                hasBorder = true;
            }
        }
    }

    public boolean isScaleToClip() {
        return scaleToClip;
    }

    public void setScaleToClip(boolean scaleToClip) {
        this.scaleToClip = scaleToClip;
        invalidate();
    }

    public boolean isHasShadow() {
        return hasShadow;
    }

    public void setHasShadow(boolean hasShadow) {
        this.hasShadow = hasShadow;
        invalidate();
    }

    public boolean isHasBorder() {
        return hasBorder;
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
        invalidate();
    }

    public boolean isHasPadding() {
        return hasPadding;
    }

    public void setHasPadding(boolean hasPadding) {
        this.hasPadding = hasPadding;
        invalidate();
    }

    public boolean isHasRoundedCorners() {
        return hasRoundedCorners;
    }

    public void setHasRoundedCorners(boolean hasRoundedCorners) {
        this.hasRoundedCorners = hasRoundedCorners;
        invalidate();
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public boolean isCircle() {
        return isCircle;
    }

    public void setCircle(boolean circle) {
        isCircle = circle;
        invalidate();
    }

    public boolean isTransparent() {
        return isTransparent;
    }

    public void setTransparent(boolean transparent) {
        isTransparent = transparent;
    }

    /**
     * Returns the shape path in view pixels, or null when the inset leaves no area; e.g. at
     * density 2.0 with shadow and border on a 200 x 120 view the inset is 10 + 1 = 11 dp, so left
     * and top are 22 and right and bottom become 178 and 98.
     */
    protected Path clipPath() {

        Path p = new Path();

        // Calculate the bounds
        int width = getWidth();
        int sizeInset = 0;
        int right = width;
        int height = getHeight();
        int bottom = height;

        if (hasShadow || hasPadding) {
            // When the shadow is present, try to leave space for it
            sizeInset = INSET;
        }

        // Assume the border is inset by one unit and thus
        // takes a portion of the area.  When the border
        // is first drawn, the linewidth is centered on the path;
        // thus half of the line is outside of the inset.
        int path_inset = sizeInset + (hasBorder ? 1 : 0);

        int left;
        int top;

        // Converts the dp inset to pixels; truncation to int happens after multiplying.
        left = top = (int) (path_inset * density);

        if (left != 0) {
            right -= left;
            bottom -= top;

            if (left >= right || top >= bottom) {
                // View too small to show something
                return null;
            }
        }

        // Rounded corners take precedence over the circle flag when both are set.
        if (hasRoundedCorners == true) {
            int r = (int) (radius * density);
            p.addRoundRect(left, top, right, bottom, r, r, Path.Direction.CW);
        } else if (isCircle == true) {
            // The circle uses the shorter side, centered: with the 22..178 x 22..98 box above, w
            // is 156 and h is 76, so left moves by 40 to 62 and right becomes 138.
            int w = right - left;
            int h = bottom - top;
            if (w > h) {
                left += (w - h) / 2;
                right = left + h;
            } else {
                top += (h - w) / 2;
                bottom = top + w;
            }
            p.addOval(left, top, right, bottom, Path.Direction.CW);
        } else {
            p.addRect(left, top, right, bottom, Path.Direction.CW);
        }

        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Colors are read from the theme on every draw, so a theme switch applies at the next
        // redraw.
        Theme t = ThemeStore.shared.getCurrentTheme();
        int cardColor = t.color.backgroundCard;
        int shadowColor = t.color.shadowColor;
        int borderColor = t.color.shadowColor;  // Note `border` and `shadow` have the same color


        // Fill with a transparent color
        canvas.drawColor(Color.TRANSPARENT);

        // Clip the rendering
        Path border = clipPath();

        // Without a shape the full view box is used for the placeholder and image, and the shadow,
        // border and clip are skipped.
        if (border == null) {
            bounds.set(0, 0, getWidth(), getHeight());
        } else {
            // computeBounds with exact=true gives the path's real box; for a circle that is the
            // centered square, so the image is placed in the circle rather than the whole view.
            border.computeBounds(bounds, true);
        }

        if (hasShadow && blurMaskFilter != null && border != null) {
            // save and restore undo the 3 dp downward translation so the border and image below
            // are drawn in place.
            canvas.save();

            paint.setStyle(Paint.Style.FILL);
            paint.setMaskFilter(blurMaskFilter);
            int shadow_offset = (int) (density * 3);
            paint.setColor(shadowColor);

            canvas.translate(0f, shadow_offset);

            canvas.drawPath(border, paint);
            // The mask filter is removed so the border stroke drawn next is not blurred.
            paint.setMaskFilter(null);

            canvas.restore();
        }

        if (hasBorder && border != null) {
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 2 dp wide and centered on the path; the extra 1 dp inset from clipPath
            // keeps its outer half inside the view.
            paint.setStrokeWidth(density * 2);
            paint.setColor(borderColor);
            canvas.drawPath(border, paint);
        }

        canvas.save();
        if (border != null) {
            border.setFillType(Path.FillType.WINDING);
            canvas.clipPath(border);
        }

        if (imageDrawable != null) {

            // scaleToClip selects scaleToFit and first paints the card color under the image
            // unless transparent; otherwise scaleToFill is used, and both write the target
            // rectangle into scratch, which is truncated to ints for setBounds.
            if (scaleToClip) {
                if (isTransparent == false) {
                    canvas.drawColor(cardColor);
                }
                RectangleMath.scaleToFit(bounds, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight(), scratch);
            } else {
                RectangleMath.scaleToFill(bounds, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight(), scratch);
            }

            try {
                imageDrawable.setBounds((int) scratch.left, (int) scratch.top, (int) scratch.right, (int) scratch.bottom);
                imageDrawable.draw(canvas);
            } catch (Throwable t1) {
                // drawing failures are ignored
            }
        } else if (isTransparent == false) {
            // background is only assigned in commonInit, so the card-color branch runs only if it
            // were null.
            if (this.background != null) {
                this.background.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
                this.background.draw(canvas);
            } else {
                canvas.drawColor(cardColor);
            }
        }

        // Restores the clip saved above so later drawing on this canvas is not clipped.
        canvas.restore();
    }
}
