/*
 * Draws a row of equal-width text segments inside one rounded outline and toggles segments on tap,
 * keeping the chosen indices in a set. In multi-select mode each tap flips one segment; otherwise
 * the set is cleared first, so the tapped segment ends up as the only one selected. calcRect gives
 * the shared geometry for drawing and hit testing. After each change the view redraws and, if a
 * listener is set, tells it, and the listener reads the state back through getSelect.
 */
package com.gartavex.gartavex.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.ApplicationScheme;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

import java.util.HashSet;

/**
 * Draws a multi-segment picker
 */

public class MultiSelectSegmentView extends View {
    /**
     * Defaults to true; when false, a tap leaves exactly the tapped index in the set.
     */
    private boolean multiSelect = true;
    private float density;
    private float scaleDensity;
    /**
     * Read from the layout attributes; when set, a thin line in the outline color is drawn along
     * the bottom edge.
     */
    private boolean drawBottomMargin;

    private String[] items = new String[0];
    private HashSet<Integer> select = new HashSet<>();
    /**
     * Width in pixels of the divider between segments: the density truncated to an int, but at
     * least 1.
     */
    private int onepix;

    private OnSelectListener onSelectListener;
    private TextPaint paint;

    public MultiSelectSegmentView(Context context) {
        super(context);
        commonInit();
    }

    public MultiSelectSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    public MultiSelectSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    public MultiSelectSegmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
        extractAttributeSet(context, attrs);
    }

    private void commonInit() {
        // Forces software rendering for this view; onDraw relies on clipPath to round the outer
        // corners of the segments.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

        onepix = (int) density;
        if (onepix < 1) {
            onepix = 1;
        }
        paint = new TextPaint();

        if (!isInEditMode()) {
            Typeface tf = ResourcesCompat.getFont(getContext(), R.font.avenirbook);
            paint.setTypeface(tf);
        }
        paint.setTextSize(14 * scaleDensity);
        // In the layout editor, sample items and a two-index selection are preset.
        if (isInEditMode()) {
            items = new String[] {"First", "Second2", "Third"};
            select.add(0);
            select.add(1);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        // Changing the mode leaves the current selection as it is and only affects the next tap.
        this.multiSelect = multiSelect;
    }

    private void extractAttributeSet(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Reads index 8 of the SettingRowView styleable as the bottom-line flag, defaulting to
            // false; the TypedArray is recycled once read.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingRowView);
            drawBottomMargin = a.getBoolean(8, false);
            a.recycle();
        }
    }

    /**
     * Divides the padded width plus one divider into equal slots, then removes a divider width
     * from each slot's right, so neighbouring segments are separated by exactly onepix and the
     * last ends at the right padding. Example with padded left 0, right 299, onepix 1 and 3 items:
     * span 300, so segments are 0 to 99, 100 to 199 and 200 to 299, each with a one-pixel column
     * left before the next.
     */
    private Rect calcRect(int item) {
        int width = getWidth();
        int height = getHeight();
        int top = getPaddingTop();
        int bottom = height - getPaddingBottom();
        int left = getPaddingLeft();
        int right = width - getPaddingRight();

        // With no items the whole padded area is returned, which also avoids dividing by zero.
        if (items.length == 0) {
            return new Rect(left, top, right, bottom);
        }

        int span = right - left + onepix;
        int itemLeft = left + span * item / items.length;
        int itemRight = left + span * (item + 1) / items.length - onepix;
        return new Rect(itemLeft, top, itemRight, bottom);
    }

    public String[] getItems() {
        return items;
    }

    public void setItems(String[] items) {
        this.items = items;
        invalidate();
    }

    public HashSet<Integer> getSelect() {
        return select;
    }

    public void setSelect(HashSet<Integer> select) {
        // The set is stored as given, not copied, so changes the caller later makes to it, or
        // makes through getSelect, act on the view's selection.
        this.select = select;
        invalidate();
    }

    public interface OnSelectListener {
        void onUpdateMultiSelect(MultiSelectSegmentView view);
    }

    public OnSelectListener getOnSelectListener() {
        return onSelectListener;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn in the layout editor preview.
        if (isInEditMode()) {
            return;
        }
        Theme scheme = ThemeStore.shared.getCurrentTheme();

        ApplicationScheme.ButtonColors colors = scheme.color.buttonColors[Theme.BUTTON_PRIMARY];
        int outlineColor = colors.select;

        int selectedFill = colors.select;

        int selectedText = colors.onSelect;
        int normalFill = colors.normal;
        int normalText = colors.onNormal;

        int disabledFill = colors.disabled;
        int disabledText = colors.onDisabled;

        int width = getWidth();
        int height = getHeight();

        // The bottom line is half a density unit thick, at least 1 pixel, and is drawn before the
        // rounded clip is applied.
        if (drawBottomMargin) {
            int s = (int) (density / 2.0f);
            if (s < 1) {
                s = 1;
            }
            Rect r = new Rect(getPaddingLeft(), height - s, width - getPaddingRight(), height);
            paint.setColor(outlineColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(r, paint);
        }

        int top = getPaddingTop();
        int bottom = height - getPaddingBottom();
        int left = getPaddingLeft();
        int right = width - getPaddingRight();
        int rad = (int) (6 * density);

        // Clipping to the rounded outline trims the square segment fills so the end segments
        // follow the rounded corners.
        canvas.save();
        Path path = new Path();
        path.addRoundRect(left, top, right, bottom, rad, rad, Path.Direction.CW);
        canvas.clipPath(path);

        for (int i = 0; i < items.length; i++) {
            Rect rc = calcRect(i);

            paint.setStyle(Paint.Style.FILL);
            // Each segment after the first paints the onepix divider column just to its left in
            // the outline color.
            if (i > 0) {
                Rect r = new Rect(rc.left - onepix, rc.top, rc.left, rc.bottom);
                paint.setColor(outlineColor);
                canvas.drawRect(r, paint);
            }

            // Selected segments keep the selected fill even while disabled; only unselected ones
            // switch to the disabled fill.
            if (select.contains(i)) {
                paint.setColor(selectedFill);
            } else {
                int fillColor = normalFill;
                if (!isEnabled()) {
                    fillColor = disabledFill;
                }
                paint.setColor(fillColor);
            }
            canvas.drawRect(rc, paint);

            int w = rc.right - rc.left;
            String text = items[i];

            Layout layout;
            // Short single-line labels use BoringLayout, others StaticLayout; both are limited to
            // the segment width and ellipsized at the end.
            BoringLayout.Metrics boring = BoringLayout.isBoring(text, paint);
            if (boring != null) {
                layout = new BoringLayout(text, paint, w,
                        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f,
                        boring, true, TextUtils.TruncateAt.END, w);
            } else {
                layout = new StaticLayout(text, 0, text.length(), paint, w,
                        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true, TextUtils.TruncateAt.END, w);
            }
            // Offsets that center the laid-out text block within the segment.
            int t = (rc.bottom + rc.top - layout.getHeight()) / 2;
            int l = (rc.left + rc.right - layout.getWidth()) / 2;

            // When disabled, selected and unselected labels alike use the disabled text color.
            if (select.contains(i)) {
                int textColor = selectedText;
                if (!isEnabled()) {
                    textColor = disabledText;
                }
                paint.setColor(textColor);
            } else {
                int textColor = normalText;
                if (!isEnabled()) {
                    textColor = disabledText;
                }
                paint.setColor(textColor);
            }

            canvas.save();
            canvas.translate(l, t);
            layout.draw(canvas);
            canvas.restore();
        }

        // Restoring removes the clip before the outline is stroked, so the stroke, which is
        // centered on the path, is not half cut away.
        canvas.restore();

        paint.setColor(outlineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        canvas.drawPath(path, paint);
    }

    /**
     * The set is updated before the redraw and the listener call, so the listener always sees the
     * new selection.
     */
    private void updateSelection(int item) {
        if (!multiSelect) {
            select.clear();
        }
        if (select.contains(item)) {
            select.remove(item);
        } else {
            select.add(item);
        }

        invalidate();

        if (onSelectListener != null) {
            onSelectListener.onUpdateMultiSelect(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A disabled view falls back to default View handling and never changes the selection.
        if (!isEnabled()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event is needed to receive the matching up event.
                return true;

            case MotionEvent.ACTION_UP:
                int x = (int) ev.getX();

                for (int i = 0; i < items.length; i++) {
                    Rect r = calcRect(i);
                    // Only the x coordinate is tested, with strict bounds, so a tap on a divider
                    // column or on a segment's leftmost pixel selects nothing; the first match
                    // changes the selection and ends the search.
                    if (r.left < x && x < r.right) {
                        updateSelection(i);
                        return true;
                    }
                }

                // Taps outside every segment are still consumed.
                return true;
            default:
                break;
        }

        return super.onTouchEvent(ev);
    }
}
