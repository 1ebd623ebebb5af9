package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.Call;
import com.gartavex.gartavex.utils.ConvexHull;

import java.util.ArrayList;

/**
 * Freehand lasso overlay: touch points are merged into a convex hull, and on release the hull is
 * simplified and handed to the callback.
 */
public class MapDrawingOverlay extends View {

    private Point                   last;
    private Paint                   paint;

    private float                   density;
    private ConvexHull              hull;

    private Call<Point []>          callback;

    public MapDrawingOverlay(Context context) {
        super(context);
        commonInit();
    }

    public MapDrawingOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public MapDrawingOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    public MapDrawingOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        paint = new Paint();
        // Pixels per density-independent pixel; at 320 dpi this is 2.0, so the 4-unit stroke in
        // onDraw becomes 8 px.
        density = (float) (getContext().getResources().getDisplayMetrics().densityDpi) / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    public Call<Point []> getCallback() {
        return callback;
    }
    public void setCallback(Call<Point []> callback) {
        this.callback = callback;
    }

    /**
     * True when the point lies within a 10 px radius of the last accepted point, so jitter during
     * a drag does not rebuild the hull.
     */
    private boolean pointNearLast(Point point) {

        /* If no previous point, return false */
        if(last == null) return false;

        int dx;
        int dy;

        dx = Math.abs(point.x - last.x);
        dy = Math.abs(point.y - last.y);

        /* If deltas are beyond bounds, then return false */
        if((dx > 10) || (dy > 10)) return false;


        /* If magnitude squared is less that 100, return true */
        return ((dx*dx) + (dy*dy)) < 100;

    }

    /**
     * Tests whether the vertex at idx adds nothing to the closed polygon. Indices wrap, so vertex
     * 0 is compared with the last vertex.
     */
    private static boolean pointCanReduce(ArrayList<Point> points, int idx) {

        int count = points.size();

        /* If count of points is less than 3 return false */
        if(count < 3) return false;

        int next = (idx < (count - 1)) ? idx + 1 : 0;
        int prev = (idx == 0) ? (count - 1) : idx - 1;

        /* If there is a contiguous point on each side */
        Point pprev = points.get(prev);
        Point cpoint = points.get(idx);
        Point pnext = points.get(next);

        /* Compute the deltas */
        int dx_a = pprev.x - cpoint.x;
        int dy_a = pprev.y - cpoint.y;
        int dx_b = pnext.x - cpoint.x;
        int dy_b = pnext.y - cpoint.y;

        /* Compute distance A and B */
        double distA = Math.sqrt(((double) dx_a * dx_a) + ((double) dy_a * dy_a));
        double distB = Math.sqrt(((double) dx_b * dx_b) + ((double) dy_b * dy_b));

        /* Return true if either distance is zero */
        if((distA == 0) || (distB == 0)) return true;
        /* Take normalized vector dot product. If dotProd < -0.965, return true, otherwise false */
        return (((double) dx_a * dx_b) + ((double) dy_a * dy_b)) / (distA * distB) < -0.965;

    }
    
    /**
     * Returns the hull with near-collinear vertices removed. Returns null when there is no hull or
     * when fewer than three vertices remain.
     */
    private Point [] getReduced() {

        /* Obtain a convex hull */
        if(hull == null) return null;
        Point [] points = hull.getPoints();
        if(points == null) return null;
        if(points.length < 3) return null;

        /* Create an arraylist of the points */
        ArrayList<Point> vertices = new ArrayList<Point>();
        for( Point point : points ) vertices.add(point);

        // After each removal the scan restarts from index 0, because removing a vertex changes
        // both of its neighbours' angles. The loop ends when a full pass removes nothing.
        mainReduce:
        while (true) {

            int count = vertices.size();
            for(int iter = 0; iter < count; iter++) {

                /* Remove any point that can be removed, re-run with removal */
                if(pointCanReduce(vertices, iter)) {
                    /* If point can be reduced, remove it and re-run reduction */
                    vertices.remove(iter);
                    continue mainReduce;
                }

            }

            if(vertices.size() < 3) return null;
            return vertices.toArray(new Point[vertices.size()]);

        }

    }

    /**
     * The hull is rebuilt from its current vertices plus the new point, so interior points from
     * earlier input never need to be kept.
     */
    private void append(Point nextPoint) {

        /* If the convex hull does not exist, then create it with only this point and return */
        if(hull == null) {
            ArrayList<Point> list = new ArrayList<Point>();
            list.add(nextPoint);
            hull = new ConvexHull(list);
            return;
        }

        /* Skip points already inside the convex hull */
        if(hull.contains(nextPoint)) return;

        ArrayList<Point> list = new ArrayList<Point>();
        Point [] points = hull.getPoints();
        for( Point point : points ) list.add(point);
        list.add(nextPoint);

        /* Create a new convex hull */
        hull = new ConvexHull(list);

    }
    
    @Override
    protected void onDraw(Canvas canvas) {

        /* If the points are null, do not draw */
        if(hull == null) return;
        Point [] points = hull.getPoints();
        if(points == null) return;

        Path path = new Path();
        // The path is not closed, so the stroke leaves out the edge from the last vertex back to
        // the first.
        path.moveTo(points[0].x, points[0].y);
        for(int iter = 1; iter < points.length; iter++) {
            path.lineTo(points[iter].x, points[iter].y);
        }

        paint.setStrokeWidth( (int) ( density * 4.0f ) );
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The colour is the negated resource id, used as an ARGB int.
        paint.setColor(-R.anim.abc_fade_in);
        canvas.drawPath(path, paint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        /* If the overlay is not enabled, then do not process touch events */
        if (!isEnabled()) return false;

        Point nextPoint = new Point(
                (int) motionEvent.getX(),
                (int) motionEvent.getY()
        );

        switch(motionEvent.getAction()) {

            case MotionEvent.ACTION_DOWN:
                last = nextPoint;
                append(nextPoint);
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Moves within 10 px of the last accepted point are consumed but ignored.
                if(!pointNearLast(nextPoint)) {
                    last = nextPoint;
                    append(nextPoint);
                    invalidate();
                }
                return true;

            // The release point is appended before finishDraw so it is part of the reduced
            // polygon.
            case MotionEvent.ACTION_UP:
                last = nextPoint;
                append(nextPoint);
                invalidate();
                finishDraw();
                return true;

            case MotionEvent.ACTION_CANCEL:
                doCancel();
                return true;

        }

        return false;

    }

    /**
     * The callback receives null when the stroke reduced to fewer than three vertices. State is
     * cleared afterwards, so the next ACTION_DOWN starts a new hull.
     */
    private void finishDraw() {

        /* If a callback exists, hand it the reduced polygon */
        if (callback != null) {

            /* Execute the callback with the resultant data */
            callback.invoke(getReduced());

        }

        /* Reset the last point and convex hull */
        last = null;
        hull = null;

    }

    /**
     * Cancel also notifies the callback with null, so listeners see the same result as for an
     * unusable shape.
     */
    private void doCancel() {
        last = null;
        hull = null;
        if(callback != null) callback.invoke(null);
    }

}
