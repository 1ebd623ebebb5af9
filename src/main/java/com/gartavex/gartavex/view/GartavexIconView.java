/*
 * Draws one fixed drawable resource stretched over the view's full width and height, with the
 * drawable loaded once when the view is constructed.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.gartavex.gartavex.R;

public class GartavexIconView extends View {

    private Drawable        icon;
    private Paint           paint;


    public GartavexIconView(Context context) {
        super(context);
        commonInit();
    }

    public GartavexIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public GartavexIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public GartavexIconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    /**
     * Every constructor ends here, so icon is set before onDraw can run.
     */
    private void commonInit() {
        paint = new Paint();
        icon = getResources().getDrawable(R.drawable.ic_system_user);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Bounds are set again from the current size on each draw, so the icon follows resizes,
        // but its aspect ratio is not kept: a square icon in a 200x100 view is drawn 200x100.
        icon.setBounds(0, 0, getWidth(), getHeight());
        icon.draw(canvas);

    }

}
