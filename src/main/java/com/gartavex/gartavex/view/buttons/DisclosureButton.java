/*
 * A text button with a rounded-rectangle outline that can also show a right-pointing arrow near
 * its right edge. The arrow flag is read from the layout attributes at construction.
 * showDisclosure can change it later and triggers a redraw. drawContent paints the inherited text
 * content first, then the arrow on top, tinted with the button's current on-colour.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.drawable.ThemeVectorDrawable;

public class DisclosureButton extends AbstractTextButton {

    private ThemeVectorDrawable arrow;
    private boolean drawArrow;

    public DisclosureButton(Context context) {
        super(context);
        commonInit(context, null);
    }

    public DisclosureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context, attrs);
    }

    public DisclosureButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context, attrs);
    }

    public DisclosureButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit(context, attrs);
    }

    /**
     * Every constructor runs this after the superclass is built, so getResources and density are
     * ready. Without attributes the arrow stays hidden. The drawable is loaded in both cases, so a
     * later showDisclosure(true) has something to draw.
     */
    private void commonInit(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbstractButton);
            drawArrow = a.getBoolean(5, false);
            a.recycle();
        }
        arrow = ThemeVectorDrawable.create(getResources(), R.drawable.ic_right_arrow);
    }

    @Override
    public Path getButtonPath() {
        float inset = density / 2;
        // Corners are a fixed 8dp, unlike PillButton, where the radius follows the view size.
        float radius = 8 * density;
        Path p = new Path();
        p.addRoundRect(inset, inset, getWidth() - density, getHeight() - density, radius, radius, Path.Direction.CW);
        return p;
    }

    public void showDisclosure(boolean value) {
        drawArrow = value;
        invalidate();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);

        if (drawArrow) {

            int arrowWidth = arrow.getIntrinsicWidth();
            int arrowHeight = arrow.getIntrinsicHeight();

            // The arrow is right-aligned with a 12dp margin and centred vertically. For a 300 by
            // 48 px button at density 2 with a 24 px arrow, left is 252 and top is 12.
            int left = getWidth() - arrowWidth - (int) (12 * density);
            int top = (getHeight() - arrowHeight)/2;

            arrow.setBounds(left, top, left + arrowWidth, top + arrowHeight);
            arrow.setIconColor(onColor());
            arrow.draw(canvas);
        }

    }

}
