/*
 * Stacks its visible children top to bottom inside a horizontal inset, with 8 dp of spacing before
 * each one. Children flagged chatIconPosition are instead pinned as a 24 dp square near the
 * top-left corner and take no part in the stack. onMeasure narrows the width offered to children
 * by the same total inset that onLayout later applies, and sums the stacked heights. Children
 * flagged hasRatio get an exact height equal to the inner width times their ratio.
 */
package com.gartavex.gartavex.view.onboarding;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.RequiresApi;

import com.gartavex.gartavex.R;

public class OnboardingViewGroup extends ViewGroup {
    /**
     * In modal mode the inset is 16 dp on each side; otherwise it is 42 dp left and 8 dp right.
     */
    private boolean modalLayout = false;

    private float density;

    public OnboardingViewGroup(Context context) {
        super(context);
        commonInit();
    }

    public OnboardingViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public OnboardingViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public OnboardingViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    public boolean isModalLayout() {
        return modalLayout;
    }

    public void setModalLayout(boolean modalLayout) {
        this.modalLayout = modalLayout;
        // forceLayout only marks this view to be measured again on the next layout pass; it does
        // not schedule a pass by itself.
        forceLayout();
    }

    /**
     * Per-child flags are read from the OnboardingVariableInstance attributes. Any attribute
     * absent from XML keeps the default given here.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public boolean chatIconPosition = false;
        public boolean hasRatio = false;
        public float ratio = 0.75f;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OnboardingVariableInstance);
            chatIconPosition = a.getBoolean(R.styleable.OnboardingVariableInstance_chatIconPosition, chatIconPosition);
            hasRatio = a.getBoolean(R.styleable.OnboardingVariableInstance_hasRatio, hasRatio);
            ratio = a.getFloat(R.styleable.OnboardingVariableInstance_ratio, ratio);
            a.recycle();
        }

        /**
         * Only the source's width and height carry over, so margins are zero and the custom flags
         * keep their defaults.
         */
        public LayoutParams(ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams)
    {
        return new LayoutParams(layoutParams);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Params of any other class are rejected and rebuilt through generateLayoutParams, which
        // keeps the casts in onMeasure and onLayout valid.
        return layoutParams instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This equals the left plus right offsets used in onLayout: 42 + 8 = 50 dp normally, or 16
        // + 16 = 32 dp in modal mode.
        int sideMargin = (int)((modalLayout ? 32 : 50) * density);
        // The icon is measured against an exact 24 dp spec in both directions, matching the square
        // it gets in onLayout.
        int smallWidth = MeasureSpec.makeMeasureSpec((int)(24 * density), MeasureSpec.EXACTLY);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // The inset is removed from the offered width while its mode is kept. For example, at
        // density 2 with an exact 720 px width, sideMargin is 100 px, so stacked children are
        // offered 620 px.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - sideMargin;
        int requestedWidth = MeasureSpec.makeMeasureSpec(widthSize, widthMode);

        int count = getChildCount();
        int width = 0;
        int height = (int)(8 * density);
        int spacing = (int)(8 * density);
        int childState = 0;
        for(int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE)
                continue;
            LayoutParams params = (LayoutParams)child.getLayoutParams();
            if(params.chatIconPosition) {
                measureChildWithMargins(child, smallWidth, 0, smallWidth, 0);
            } else {
                // A ratio child's height is exact: with 620 px of width and the default ratio
                // 0.75, it gets 465 px.
                if (params.hasRatio)
                    measureChildWithMargins(child, requestedWidth, 0, MeasureSpec.makeMeasureSpec((int) (widthSize * params.ratio), MeasureSpec.EXACTLY), 0);
                else
                    measureChildWithMargins(child, requestedWidth, 0, heightMeasureSpec, 0);

                if (width < child.getMeasuredWidth())
                    width = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                // The running total starts at one spacing, and each stacked child adds its height,
                // its vertical margins and one more spacing.
                height += child.getMeasuredHeight() + spacing + params.topMargin + params.bottomMargin;
            }

            // Measured states from every child, the icon included, reach resolveSizeAndState, so a
            // too-small flag is passed to the parent.
            childState = combineMeasuredStates(childState, child.getMeasuredState());
        }

        // The inset is added back so the reported width covers the widest child plus the insets.
        width = Math.max(width + sideMargin, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, childState),
                resolveSizeAndState(height, heightMeasureSpec, childState));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int spacing = (int)(8 * density);
        int height = spacing;
        int x, x2;
        if(modalLayout) {
            x = (int)(16 * density);
            x2 = getWidth() - (int)(16 * density);
        } else {
            x = (int)(42 * density);
            x2 = getWidth() - (int)(8 * density);
        }
        for(int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE)
                continue;
            LayoutParams params = (LayoutParams)child.getLayoutParams();
            if(params.chatIconPosition) {
                int pad = (int)(10 * density);
                int y = (int)(12 * density);
                int s = (int)(24 * density);
                // The icon's square sits at (10 dp, 12 dp), and its margins shrink it inside that
                // square rather than moving it.
                child.layout(pad + params.leftMargin, y + params.topMargin, pad + s - params.rightMargin, y + s - params.bottomMargin);
            } else {
                int h = child.getMeasuredHeight();
                // Each child spans the inset width and its measured height, with its margins taken
                // from inside that slot. The next child starts one spacing below.
                child.layout(x + params.leftMargin, height + params.topMargin, x2 - params.rightMargin, height + h - params.bottomMargin);
                height += h + spacing;
            }
        }
    }
}
