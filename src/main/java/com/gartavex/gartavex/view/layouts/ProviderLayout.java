/*
 * Stacks its visible children in one column, each centred horizontally and separated by 8 dp, with
 * the whole column centred vertically. Measuring has two passes. The first measures every visible
 * child except child 0 at the width left after a 20 dp inset on each side, with unlimited height.
 * The second gives child 0 a square AT_MOST spec of 40% of a viewport side, limited by the height
 * the others leave. When both parent modes are UNSPECIFIED, child 0 is measured like the rest, and
 * onLayout only places children at the sizes onMeasure recorded.
 */
package com.gartavex.gartavex.view.layouts;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ProviderLayout extends ViewGroup {
    private float density;
    /**
     * Gap between children in pixels, 8 dp.
     */
    private int spacing;
    /**
     * Side margin in pixels, 20 dp, removed from each side of the width offered to children and
     * from the height left for child 0.
     */
    private int inset;

    public ProviderLayout(final Context context) {
        super(context);
        internalInit(context, null);
    }

    public ProviderLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        internalInit(context, attrs);
    }

    public ProviderLayout(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit(context, attrs);
    }

    public ProviderLayout(
            final Context context, final AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit(context, attrs);
    }

    private void internalInit(final Context context, final AttributeSet attrs) {
        Resources res = context.getResources();

        density = res.getDisplayMetrics().density;
        spacing = (int) (8f * density);
        inset = (int) (20f * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure the children...
        //
        int width_mode = MeasureSpec.getMode(widthMeasureSpec);
        int width_size = MeasureSpec.getSize(widthMeasureSpec);
        int height_mode = MeasureSpec.getMode(heightMeasureSpec);
        int height_size = MeasureSpec.getSize(heightMeasureSpec);

        int child_count = getChildCount();
        int target_width = 0;
        int target_height = 0;

        if (child_count == 0) {
            target_width = 0;
            target_height = 0;
        } else {
            // Free means neither width nor height is limited, so there is no viewport to take 40%
            // of.
            boolean is_free = (width_mode == MeasureSpec.UNSPECIFIED) && (height_mode == MeasureSpec.UNSPECIFIED);
            int inner_spec_mode = (width_mode == MeasureSpec.UNSPECIFIED) ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST;
            // Example: width 1000 at density 2 gives inset 40 and an inner width of 920 for the
            // children.
            int inner_size = (inner_spec_mode == MeasureSpec.UNSPECIFIED) ? 0 : width_size - inset * 2;
            int max_subview_width = 0;

            // Starting at 1 leaves child 0 for the viewport pass below, unless the layout is free.
            for (int subview_index = (is_free) ? 0 : 1; subview_index < child_count; subview_index++) {
                final View sub_view = getChildAt(subview_index);
                if (sub_view.getVisibility() != GONE) {
                    LayoutParams sub_params = sub_view.getLayoutParams();

                    // When the width is limited, MATCH_PARENT children fill the inner width
                    // exactly and other children may take up to it.
                    int sub_width_mode = (sub_params.width == LayoutParams.MATCH_PARENT && inner_spec_mode == MeasureSpec.AT_MOST) ?
                            MeasureSpec.EXACTLY :
                            inner_spec_mode;
                    int sub_width_size =
                            (sub_width_mode == MeasureSpec.UNSPECIFIED) ? 0 : inner_size;
                    int sub_width_spec =
                            MeasureSpec.makeMeasureSpec(sub_width_size, sub_width_mode);

                    // Height is never limited for these children, so they report their natural
                    // height.
                    int sub_height_mode = MeasureSpec.UNSPECIFIED;
                    int sub_height_size =
                            (sub_height_mode == MeasureSpec.UNSPECIFIED) ? 0 : height_size;
                    int sub_height_spec =
                            MeasureSpec.makeMeasureSpec(sub_height_size, sub_height_mode);

                    sub_view.measure(sub_width_spec, sub_height_spec);

                    int sub_width = sub_view.getMeasuredWidth();
                    int sub_height = sub_view.getMeasuredHeight();

                    if (max_subview_width < sub_width) {
                        max_subview_width = sub_width;
                    }

                    // Each visible child adds its height and one spacing, so the sum ends with a
                    // trailing spacing.
                    target_height += sub_height + spacing;
                }
            }

            // The first child takes 40% of the viewport, limited by the space the others leave
            View view = getChildAt(0);
            // When free or when child 0 is hidden, the width is the widest child and one trailing
            // spacing is removed.
            if (is_free || view.getVisibility() == GONE) {
                target_width = max_subview_width;
                target_height -= spacing;
            } else {

                int view_width = width_size;

                boolean is_height_limit = height_mode != MeasureSpec.UNSPECIFIED;
                int view_height_size = 0;
                if (is_height_limit) {
                    // Note: (height_size - total) is the remaining space IN VIEWPORT
                    view_height_size = Math.max(0, height_size - target_height - inset * 2);

                    // With a limited width the shorter of width and height is chosen; with
                    // unlimited width the height is used.
                    if (width_mode != MeasureSpec.UNSPECIFIED && height_size > width_size) {
                        view_width = width_size;
                    } else {
                        view_width = height_size;
                    }
                }

                // The 10 px floor gives child 0 at least 4 px before the height cap applies.
                if (view_width < 10) {
                    view_width = 10;
                }

                // 40% of viewport dims
                int view_size = (int) (view_width * 0.4);

                // Continuing the example: width 1000 gives 400, below the 1588 left, so child 0 is
                // measured AT_MOST 400 by 400.
                if (is_height_limit && view_size > view_height_size) {
                    view_size = view_height_size;
                }

                int view_spec = MeasureSpec.makeMeasureSpec(view_size, MeasureSpec.AT_MOST);
                view.measure(view_spec, view_spec);

                int view_width_result = view.getMeasuredWidth();
                int view_height_result = view.getMeasuredHeight();

                // Width is the wider of child 0 and the widest other child.
                target_width = (max_subview_width < view_width_result) ?
                        view_width_result :
                        max_subview_width;
                target_height += view_height_result + spacing;
            }
        }

        // The content size then yields to the parent: EXACTLY takes the offered size, AT_MOST caps
        // it and UNSPECIFIED keeps it.
        switch (width_mode) {
            case MeasureSpec.EXACTLY:
                target_width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                target_width = Math.min(target_width, MeasureSpec.getSize(widthMeasureSpec));
                break;
        }

        switch (height_mode) {
            case MeasureSpec.EXACTLY:
                target_height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                target_height = Math.min(target_height, MeasureSpec.getSize(heightMeasureSpec));
                break;
        }

        setMeasuredDimension(target_width, target_height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;

        final int count = getChildCount();

        int total = 0;
        for (int index = 0; index < count; index++) {
            final View sub_view = getChildAt(index);
            if (sub_view.getVisibility() != GONE) {
                int sub_height = sub_view.getMeasuredHeight();

                total += sub_height + spacing;
            }
        }

        // Subtracting one spacing gives the column height. For example, height 800 with children
        // 100 and 200 and spacing 16 gives total 332, column 316 and begin_y 242. A column taller
        // than the view makes begin_y negative and overflows top and bottom equally.
        int begin_y = (height - (total - spacing)) / 2;

        for (int index = 0; index < count; index++) {
            final View sub_view = getChildAt(index);
            if (sub_view.getVisibility() != GONE) {

                int sub_height = sub_view.getMeasuredHeight();
                int sub_width = sub_view.getMeasuredWidth();

                // Children keep their measured width and are centred; child 0, though measured
                // last, is placed first, at the top.
                int sub_left = (width - sub_width) / 2;

                sub_view.layout(sub_left, begin_y, sub_left + sub_width, begin_y + sub_height);

                begin_y += sub_height + spacing;
            }
        }
    }
}
