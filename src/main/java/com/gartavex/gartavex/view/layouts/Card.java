/*
 * Wraps its content in a rounded card. The constructor reads shadow, border and padding flags and
 * a theme state from XML, then installs a CardDrawable background built from them. Measuring,
 * layout and drawing all work inside an inset of inset() dp, scaled by density. onMeasure sizes
 * the card from its first visible child plus that inset on each side. onLayout gives every visible
 * child the same inset rectangle and drops the cached clip path, and dispatchDraw rebuilds that
 * path on the next draw so children are clipped to a rounded rectangle matching the new size.
 */
package com.gartavex.gartavex.view.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.drawable.CardDrawable;

public class Card extends ViewGroup {
    /**
     * Inset in dp when padding is on; measure, layout and clipping scale it by density.
     */
    public static final int INSET = 10;
    /**
     * Corner radius in dp for the clip path; the size clamps below also use it unscaled, as a
     * pixel floor.
     */
    public static final int CORNER = 10;
    private CardView cv;
    private float density;
    private boolean hasShadow;
    private boolean hasBorder;
    private boolean hasPadding;
    private boolean willInset;
    private int themeState = 0;
    /**
     * Cached clip path; null means it is rebuilt on the next draw, which onLayout forces after
     * each layout.
     */
    private Path clipPath;

    public Card(final Context context) {
        super(context);
        internalInit(context, null);
    }

    public Card(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        internalInit(context, attrs);
    }

    public Card(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit(context, attrs);
    }

    public Card(
            final Context context, final AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit(context, attrs);
    }

    private void internalInit(final Context context, final AttributeSet attrs) {
        // Float division keeps fractional densities, so 240 dpi gives 1.5 and densities under
        // 160 dpi stay above 0.
        density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        // Without attributes all three flags stay false and themeState stays 0, so a card built in
        // code has no shadow, no border and only the 1 dp inset.
        if (attrs != null) {
            /** Initialize the view variables */
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageView);
            // The flags are read by index from the ImageView styleable and default to true when
            // the attribute is absent.
            hasShadow = ta.getBoolean(3, true);
            hasBorder = ta.getBoolean(0, true);
            hasPadding = ta.getBoolean(1, true);
            ta.recycle();
            // Theme state
            ta = context.obtainStyledAttributes(attrs, R.styleable.AbstractButton);
            themeState = ta.getInt(6, 0);
            ta.recycle();
        }

        // The drawable receives the inset in dp, not pixels, together with density.
        setBackground(
                new CardDrawable(density, themeState, hasShadow, hasBorder, inset(), CORNER));
    }

    private int inset() {
        // With padding off a 1 dp inset remains rather than none.
        return hasPadding ? INSET : 1;
    }

    /**
     * Example: width 300, height 200, density 2 and padding on give inset 20 and a rounded
     * rectangle from (20,20) to (280,180) with 20 px radii; when width or height minus the inset
     * falls below CORNER, that edge is raised to CORNER pixels.
     */
    private Path findClipPath() {
        int width = getWidth();
        int height = getHeight();

        int inset = (int) (inset() * density);
        int iwidth = width - inset;
        int iheight = height - inset;

        if (iwidth < CORNER) {
            iwidth = CORNER;
        }

        if (iheight < CORNER) {
            iheight = CORNER;
        }

        clipPath = new Path();
        clipPath.addRoundRect(
                inset, inset, iwidth, iheight, CORNER * density, CORNER * density, Path.Direction.CCW);

        return clipPath;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Built on the first draw after a layout, when getWidth and getHeight already hold the new
        // size.
        if (clipPath == null) {
            clipPath = findClipPath();
        }

        // Save and restore confine the clip to the children; View.draw has already drawn the
        // background before dispatchDraw runs.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * The caller passes only the parent's mode in parentMeasureSpec. Under AT_MOST, WRAP_CONTENT
     * gets AT_MOST contentSize, MATCH_PARENT gets EXACTLY contentSize and a fixed size gets
     * AT_MOST capped at parentSize; under UNSPECIFIED, wrap and match get UNSPECIFIED 0 and a
     * fixed size stays EXACTLY; under EXACTLY the child gets EXACTLY contentSize.
     */
    private int getTargetMeasureSpec(int parentSize, int parentMeasureSpec, int childDimen) {
        int shadowInset = (int) (inset() * density);
        // Example: parent AT_MOST 400, density 2, padding on gives inset 20 and contentSize 360,
        // so a WRAP_CONTENT child is measured AT_MOST 360.
        int contentSize = parentSize - shadowInset * 2;
        if (contentSize < CORNER) {
            contentSize = CORNER;
        }

        int spec = MeasureSpec.EXACTLY;
        switch (parentMeasureSpec) {
            case MeasureSpec.AT_MOST:
                if (childDimen == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    spec = MeasureSpec.AT_MOST;
                    childDimen = contentSize;
                } else if (childDimen == ViewGroup.LayoutParams.MATCH_PARENT) {
                    childDimen = contentSize;
                } else {
                    spec = MeasureSpec.AT_MOST;
                    if (childDimen > parentSize) {
                        childDimen = parentSize;
                    }
                }
                break;

            case MeasureSpec.UNSPECIFIED:
                if (childDimen == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    spec = MeasureSpec.UNSPECIFIED;
                    childDimen = 0;
                } else if (childDimen == ViewGroup.LayoutParams.MATCH_PARENT) {
                    spec = MeasureSpec.UNSPECIFIED;
                    childDimen = 0;
                } else {
                    // Undefined case, just run with the given value
                }
                break;

            // EXACTLY lands here, so the child's own size request is ignored.
            default:
                childDimen = contentSize;
                break;
        }

        return MeasureSpec.makeMeasureSpec(childDimen, spec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width_used = 0;
        int height_used = 0;

        int inset_x = (int) (density * inset());
        int count = getChildCount();
        View child = null;
        int index;
        // Only the first child that is not GONE is measured.
        for (index = 0; index < count; index++) {
            child = getChildAt(index);
            if (child.getVisibility() != View.GONE) {
                break;
            }
        }

        // With no visible child the card measures 200 by 200 pixels, not scaled by density.
        if (index >= count) {
            width_used = 200;
            height_used = 200;
        } else {

            ViewGroup.LayoutParams params = child.getLayoutParams();
            int contentWidth = params.width;
            int contentHeight = params.height;

            int child_width_spec = getTargetMeasureSpec(width, widthMode, contentWidth);

            int child_height_spec = getTargetMeasureSpec(height, heightMode, contentHeight);

            child.measure(child_width_spec, child_height_spec);

            // The size is the child's measured size plus the inset on both sides, with no further
            // clamp to the parent's spec; e.g. a 360 px child with inset 20 gives 400.
            width_used = child.getMeasuredWidth() + 2 * inset_x;
            height_used = child.getMeasuredHeight() + 2 * inset_x;
        }

        setMeasuredDimension(width_used, height_used);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Dropping the cache makes the next dispatchDraw rebuild the clip for the new bounds.
        clipPath = null;
        final int width = r - l;
        final int height = b - t;
        int inset_x = (int) (density * inset());

        int right = width - inset_x;
        int left = inset_x;
        int top = inset_x;
        int bottom = height - inset_x;

        // When width is under twice the inset, right would fall left of left, so it is pushed
        // CORNER pixels past the inset to keep the child's width positive.
        if (right < inset_x) {
            right = inset_x + CORNER;
        }

        if (bottom < inset_x) {
            // Normally - this means the top and bottom are the same... so we
            // just need a little more pad on the bottom.
            bottom = inset_x + CORNER;
        }

        final int count = getChildCount();

        // Every visible child gets the same rectangle, so several children overlap.
        for (int index = 0; index < count; index++) {
            final View child = getChildAt(index);
            if (child.getVisibility() != View.GONE) {
                child.layout(left, top, right, bottom);
            }
        }
    }
}
