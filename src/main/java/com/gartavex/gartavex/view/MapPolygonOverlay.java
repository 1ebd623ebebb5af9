/*
 * A transparent overlay that shows either a filled polygon or a destination icon at one point,
 * never both, because each setter clears the other value before it invalidates. onDraw checks the
 * polygon first and fills it in translucent red; otherwise it draws the icon with its bottom
 * centre on the point. clearOverlay removes both.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.R;

public class MapPolygonOverlay extends View {

    private Point           point;
    private Point[]         polygon;
    private Drawable        icon;
    private Paint           paint;
    private float           density;


    public MapPolygonOverlay(Context context) {
        super(context);
        internalInit();
    }

    public MapPolygonOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public MapPolygonOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        internalInit();
    }

    public MapPolygonOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        internalInit();
    }

    private void internalInit() {
        paint = new Paint();
        setBackgroundColor(Color.TRANSPARENT);
        icon = getResources().getDrawable(R.drawable.gartavex_destination);
        density = (float) getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    public Point[] getPolygon() {
        return polygon;
    }
    /**
     * The array reference is stored, not copied. Its points are in this view's pixel coordinates.
     */
    public void setPolygon(Point[] polygon) {
        this.polygon = polygon;
        this.point = null;
        invalidate();
    }

    public Point getPoint() {
        return point;
    }
    public void setPoint(Point point) {
        this.polygon = null;
        this.point = point;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(polygon != null) {

            boolean first = true;
            Path path = new Path();
            // The first vertex starts the path and the rest join in order; the fill closes the
            // outline implicitly, and an empty array draws nothing.
            for( Point point : polygon ) {
                if(first) path.moveTo(point.x, point.y);
                else path.lineTo(point.x, point.y);
                first = false;
            }

            // WINDING fills a self-crossing outline completely instead of leaving alternate
            // regions empty.
            path.setFillType(Path.FillType.WINDING);

            // ARGB value: red at alpha 0x33, about 20% opacity.
            paint.setColor(0x33ff0000);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);

        } else if(this.point != null) {

            // The icon is 32 dp square. At density 2.0 it is 64 px, spanning point.x-32 to
            // point.x+32 and point.y-64 to point.y, so its bottom edge sits on the point.
            int iconSize = (int) (32.0f * density);
            icon.setBounds(
                    point.x - (iconSize / 2),
                    point.y - iconSize,
                    point.x + (iconSize / 2),
                    point.y
            );
            icon.draw(canvas);

        }


    }

    public void clearOverlay() {
        polygon = null;
        point = null;
        invalidate();
    }

}
