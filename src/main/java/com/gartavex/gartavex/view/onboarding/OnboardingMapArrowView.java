/*
 * Draws a curved black arrow between two geographic positions as a transparent overlay on a map.
 * setMap hands a callback to an OnboardingMapView; when the GoogleMap is available, the callback
 * stores it, drops the cached path and redraws. onDraw builds the path at most once per reset,
 * projecting both positions to screen points with the map's projection and caching the result.
 * This view keeps a callback on only one map view at a time.
 */
package com.gartavex.gartavex.view.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.utils.Finish;

public class OnboardingMapArrowView extends View {

    private GoogleMap googleMap;
    private GSPosition fromCoord;
    private GSPosition toCoord;
    /**
     * Marks the cached path as current even when it is null, so missing input is not retried until
     * setMap or the map callback clears this flag.
     */
    private boolean hasArrow;
    private Path arrow;
    private Paint paint;
    private float density;

    private OnboardingMapView mapView;

    public OnboardingMapArrowView(Context context) {
        super(context);
        commonInit();
    }

    public OnboardingMapArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public OnboardingMapArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnboardingMapArrowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {

        density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Stroke is 2 dp wide, for example 6 px at density 3.
        paint.setStrokeWidth(2.0f * density);

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setMap(OnboardingMapView mapView, GSPosition fromCoord, GSPosition toCoord) {
        // Detaches from the previous map view so that its ready callback can no longer replace
        // googleMap.
        if (this.mapView != null) {
            this.mapView.setCallback(null);
        }
        this.fromCoord = fromCoord;
        this.toCoord = toCoord;
        this.mapView = mapView;
        googleMap = null;
        hasArrow = false;
        // OnboardingMapView.setCallback calls success at once if its map is already ready, so the
        // cache reset may happen inside this call rather than later.
        mapView.setCallback(new Finish<GoogleMap>() {
            @Override
            public void success(GoogleMap value) {
                googleMap = value;
                hasArrow = false;
                OnboardingMapArrowView.this.invalidate();
            }
        });
        this.invalidate();
    }

    private Path constructArrow() {
        if (hasArrow) {
            return arrow;
        }
        // Set before the input check so that a failed build is cached as well.
        hasArrow = true;
        if (fromCoord == null || toCoord == null || googleMap == null) {
            arrow = null;
            return null;
        }
        Projection projection = googleMap.getProjection();
        Point fromP = projection.toScreenLocation(new LatLng(fromCoord.getLatitude(), fromCoord.getLongitude()));
        Point toP = projection.toScreenLocation(new LatLng(toCoord.getLatitude(), toCoord.getLongitude()));
        int dX = toP.x - fromP.x;
        int dY = toP.y - fromP.y;
        // Midpoint, using integer division: from (0,0) to (101,0) gives midX 50.
        int midX = fromP.x + (dX / 2);
        int midY = fromP.y + (dY / 2);
        int curveX;
        int curveY;
        // offset the control point perpendicular to the line, on a side chosen by horizontal direction
        if (dX < 0) {
            // From (0,0) to (100,0), dX = 100 takes the else branch, so the control point is (50,
            // -25); from (100,0) to (0,0), dX = -100 also gives (50, -25). A horizontal arrow
            // therefore bends upward in either direction.
            midY += dX / 4;
            midX -= dY / 4;
            curveX = midX;
            curveY = midY;
        } else {
            midY -= dX / 4;
            midX += dY / 4;
            curveX = midX;
            curveY = midY;
        }
        arrow = new Path();
        arrow.moveTo(fromP.x, fromP.y);
        arrow.quadTo(curveX, curveY, toP.x, toP.y);

        // Unit vector from the tip back toward the control point, which is the curve's direction
        // at its end.
        float curveDx = curveX - toP.x;
        float curveDy = curveY - toP.y;
        float d = (float) Math.sqrt(curveDx * curveDx + curveDy * curveDy);
        curveDx /= d;
        curveDy /= d;

        // Each barb ends 10 dp back along that direction and 3 dp to one side: with density 1 and
        // direction (1,0), the barbs sit at tip + (10,-3) and tip + (10,3).
        int p1X = (int) (10 * curveDx * density + 3 * curveDy * density) + toP.x;
        int p1Y = (int) (10 * curveDy * density - 3 * curveDx * density) + toP.y;

        int p2X = (int) (10 * curveDx * density - 3 * curveDy * density) + toP.x;
        int p2Y = (int) (10 * curveDy * density + 3 * curveDx * density) + toP.y;

        arrow.moveTo(p1X, p1Y);
        arrow.lineTo(toP.x, toP.y);
        arrow.lineTo(p2X, p2Y);

        return arrow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path arrow = constructArrow();
        if (arrow != null) {
            canvas.drawPath(arrow, paint);
        }
    }
}
