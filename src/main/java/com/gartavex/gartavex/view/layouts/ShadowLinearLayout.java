/*
 * Stacks its visible children top to bottom with no gaps inside a fixed 10 dp inset, on a
 * CardDrawable background with a shadow and no border, and clips the children to a rounded
 * rectangle. onMeasure shrinks the offered size by the inset on each side, measures each child
 * against it and adds the inset back. onLayout stacks the children from the top-left inset corner
 * at their measured sizes and drops the cached clip path. dispatchDraw rebuilds that path from the
 * current size on the next draw.
 */
package com.gartavex.gartavex.view.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.gartavex.gartavex.view.drawable.CardDrawable;

public class ShadowLinearLayout extends ViewGroup {
    /**
     * Inset in dp on every side; no attribute or flag changes it.
     */
    public static final int INSET = 10;
    /**
     * Corner radius in dp for the clip; the clamps also use it unscaled as a pixel floor.
     */
    public static final int CORNER = 10;
    private float density;
    /**
     * Cached clip; it is null after each layout so the next draw rebuilds it.
     */
    private Path clipPath;

    public ShadowLinearLayout(final Context context) {
        super(context);
        commonInit();
    }

    public ShadowLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ShadowLinearLayout(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public ShadowLinearLayout(
            final Context context, final AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        // Clears the flag that lets a ViewGroup skip its own drawing.
        setWillNotDraw(false);
        // Density as dpi over 160 in float, so 240 dpi gives 1.5.
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        // Theme state 0, shadow on, border off, with the inset in dp and density passed alongside.
        setBackground(new CardDrawable(density, 0, true, false, INSET, CORNER));
    }

    private Path findClipPath() {
        int width = getWidth();
        int height = getHeight();

        // Example: width 300, height 200, density 2 give inset 20 and a rounded rectangle
        // (20,20)-(280,180) with 20 px radii; an edge that would end below CORNER pixels is raised
        // to CORNER.
        int inset = (int) (density * INSET);
        int iwidth = width - inset;
        int iheight = height - inset;

        if (iwidth < CORNER) {
            iwidth = CORNER;
        }

        if (iheight < CORNER) {
            iheight = CORNER;
        }

        clipPath = new Path();
        clipPath.addRoundRect(inset, inset, iwidth, iheight, CORNER * density, CORNER * density,
                Path.Direction.CCW);

        return clipPath;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Built only on the first draw after a layout, when getWidth and getHeight hold the new
        // size.
        if (clipPath == null) {
            clipPath = findClipPath();
        }

        // Save and restore limit the clip to the children; View.draw has already drawn the
        // background.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Same mapping as in Card, but parentSize already has the inset (always INSET) taken off by
     * onMeasure, with no option to turn padding off.
     */
    private int getTargetMeasureSpec(int parentSize, int parentMeasureSpec, int childDimen) {
        // The CORNER pixel floor means a zero or negative remaining height still gives
        // WRAP_CONTENT and MATCH_PARENT children a small positive size under a limited parent.
        int contentSize = parentSize;
        if (contentSize < CORNER) {
            contentSize = CORNER;
        }

        int spec = MeasureSpec.EXACTLY;
        switch (parentMeasureSpec) {
            // Unlike Card, EXACTLY shares the AT_MOST mapping, so a WRAP_CONTENT child is measured
            // AT_MOST instead of being forced to the full height.
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                if (childDimen == LayoutParams.WRAP_CONTENT) {
                    spec = MeasureSpec.AT_MOST;
                    childDimen = contentSize;
                } else if (childDimen == LayoutParams.MATCH_PARENT) {
                    childDimen = contentSize;
                } else {
                    spec = MeasureSpec.AT_MOST;
                    if (childDimen > parentSize) {
                        childDimen = parentSize;
                    }
                }
                break;

            // With unlimited height, WRAP_CONTENT and MATCH_PARENT children are measured
            // UNSPECIFIED at 0, and a fixed height stays EXACTLY.
            case MeasureSpec.UNSPECIFIED:
                if (childDimen == LayoutParams.WRAP_CONTENT) {
                    spec = MeasureSpec.UNSPECIFIED;
                    childDimen = 0;
                } else if (childDimen == LayoutParams.MATCH_PARENT) {
                    spec = MeasureSpec.UNSPECIFIED;
                    childDimen = 0;
                } else {
                    // Undefined case, just run with the given value
                }
                break;
        }

        return MeasureSpec.makeMeasureSpec(childDimen, spec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] heightList = new int[getChildCount()];
        int indexValue = 0;
        int shadowInset = (int) (density * INSET);

        int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int parentWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int parentHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int targetWidthSize = 0;
        int targetHeightSize = 0;

        // Only a positive size is reduced, so an UNSPECIFIED size of 0 stays 0.
        if (parentWidthSize > 0) {
            parentWidthSize = parentWidthSize - shadowInset * 2;
        }

        if (parentHeightSize > 0) {
            parentHeightSize = parentHeightSize - shadowInset * 2;
        }

        // One width spec serves all children: the parent's mode with the reduced size, so the
        // children's own width params are not consulted.
        int childWidthSpec =
            MeasureSpec.makeMeasureSpec(parentWidthSize, parentWidthMode);
        int count = getChildCount();
        int contentHeight = 0;
        int contentWidth = 0;

        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != View.GONE) {
                LayoutParams childParams = child.getLayoutParams();
                // Each child's height spec comes from the full reduced height, not from what
                // earlier children left.
                int childHeightSpec =
                        getTargetMeasureSpec(parentHeightSize, parentHeightMode, childParams.height);

                child.measure(childWidthSpec, childHeightSpec);

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                heightList[indexValue++] = childHeight;
                // Heights add up because children are stacked, while the width is that of the
                // widest child.
                contentHeight += childHeight;

                if (contentWidth < childWidth) {
                    contentWidth = childWidth;
                }
            }
        }

        // Example: density 2 (inset 20) with children 300 and 250 wide and 100 and 150 high gives
        // content 340 by 290; under AT_MOST 400 the width becomes 340.
        contentWidth = contentWidth + shadowInset * 2;
        contentHeight = contentHeight + shadowInset * 2;

        switch (parentWidthMode) {
            case MeasureSpec.EXACTLY:
                targetWidthSize = MeasureSpec.getSize(widthMeasureSpec);
                break;

            case MeasureSpec.AT_MOST:
                targetWidthSize = Math.min(contentWidth, MeasureSpec.getSize(widthMeasureSpec));
                break;

            case MeasureSpec.UNSPECIFIED:
                targetWidthSize = contentWidth;
                break;
        }

        switch (parentHeightMode) {
            case MeasureSpec.EXACTLY:
                // Like the width case, EXACTLY height uses the size offered.
                targetHeightSize = MeasureSpec.getSize(heightMeasureSpec);
                break;

            case MeasureSpec.AT_MOST:
                targetHeightSize = Math.min(contentHeight, MeasureSpec.getSize(heightMeasureSpec));
                break;

            case MeasureSpec.UNSPECIFIED:
                targetHeightSize = contentHeight;
                break;
        }

        setMeasuredDimension(targetWidthSize, targetHeightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int shadowInset = (int) (density * INSET);

        // Drops the clip so the next draw rebuilds it for the new bounds.
        clipPath = null;

        int top = shadowInset;

        int count = getChildCount();
        int itemTop = top;

        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != View.GONE) {
                // Each child starts at the left inset with its measured width; right and bottom
                // are not clamped to the view.
                int childRight = child.getMeasuredWidth() + shadowInset;
                int childBottom = child.getMeasuredHeight() + itemTop;
                child.layout(shadowInset, itemTop, childRight, childBottom);
                // The next child starts right at this one's bottom, with no gap.
                itemTop = childBottom;
            }
        }
    }
}
