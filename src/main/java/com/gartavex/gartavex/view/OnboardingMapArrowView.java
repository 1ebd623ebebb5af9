/*
 * A transparent overlay that draws a curved black arrow between two geographic positions on an
 * OnboardingMapView. setMap registers a callback that delivers the GoogleMap later. The path is
 * built lazily in onDraw using the map's projection to convert latitude and longitude to screen
 * pixels, then cached in arrow until hasArrow is cleared.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.utils.Finish;

public class OnboardingMapArrowView extends View {
    private OnboardingMapView mapView;
    private GoogleMap googleMap;
    private GSPosition fromCoord;
    private GSPosition toCoord;

    private Path arrow;
    private Paint paint;
    private boolean hasArrow;
    private float density;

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

    public OnboardingMapArrowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        Resources res = getResources();
        // Density is dpi divided by 160; for example, 480 dpi gives 3.0, so the 2-unit stroke
        // becomes 6 px.
        density = res.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2.0f * density);

        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setMap(OnboardingMapView mapView, GSPosition fromCoord, GSPosition toCoord) {
        // Detaching the old map's callback stops a late map delivery from that view from
        // overwriting this one's state.
        OnboardingMapView oldMapView = this.mapView;
        if (oldMapView != null) {
            oldMapView.setCallback(null);
        }

        this.fromCoord = fromCoord;
        this.toCoord = toCoord;
        this.mapView = mapView;
        // Clearing the map means nothing is drawn until the new map's callback supplies a
        // projection.
        googleMap = null;
        hasArrow = false;

        mapView.setCallback(new Finish<GoogleMap>() {
            @Override
            public void success(GoogleMap googleMap) {
                OnboardingMapArrowView.this.googleMap = googleMap;
                // Forces the path to be rebuilt with the newly available projection on the next
                // draw.
                hasArrow = false;
                invalidate();
            }
        });

        invalidate();
    }

    private Path constructArrow() {
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        float len;
        float k1;
        float k2;

        // The cached path, possibly null, is reused until setMap or the map callback clears
        // hasArrow.
        if (hasArrow) {
            return arrow;
        }

        // Set before the input check so that missing coordinates or map are also cached, as a null
        // path.
        hasArrow = true;
        if (fromCoord == null || toCoord == null || googleMap == null) {
            arrow = null;
            return null;
        }

        Projection projection = googleMap.getProjection();
        Point fromPt = projection.toScreenLocation(new LatLng(fromCoord.getLatitude(), fromCoord.getLongitude()));
        Point toPt = projection.toScreenLocation(new LatLng(toCoord.getLatitude(), toCoord.getLongitude()));

        int dx = (int)(toPt.x - fromPt.x);
        int dy = (int)(toPt.y - fromPt.y);
        // Midpoint of the two screen points, using integer division.
        int cx = (int)(fromPt.x + dx / 2);
        int cy = (int)(fromPt.y + dy / 2);

        // The control point sits a quarter of the length off the midpoint, at right angles to the
        // line. Flipping the sign for dx < 0 keeps the bulge on the same screen side. For example,
        // from (0,0) to (100,0) gives control point (50,-25), and from (100,0) to (0,0) also gives
        // (50,-25).
        if (dx < 0) {
            x1 = (int)(cx - dy / 4);
            y1 = (int)(cy + dx / 4);
        } else {
            x1 = (int)(cx + dy / 4);
            y1 = (int)(cy - dx / 4);
        }

        arrow = new Path();
        arrow.moveTo(fromPt.x, fromPt.y);
        arrow.quadTo(x1, y1, toPt.x, toPt.y);

        //Draw the arrow head manually
        float hx = x1 - toPt.x;
        // (hx, hy) points from the tip back toward the control point, which is the curve's
        // direction at its end; k1 and k2 are its unit components.
        float hy = y1 - toPt.y;

        len = (float)Math.sqrt(hx * hx + hy * hy);

        k1 = hx / len;
        k2 = hy / len;

        // Each head corner sits 10 density units back along that direction and 3 units to either
        // side. With direction (1,0) and density 1, the corners are the tip plus (10,-3) and
        // (10,3).
        x2 = (int)(10.0f * k1 * density + 3.0f * k2 * density) + toPt.x;
        y2 = (int)(10.0f * k2 * density - 3.0f * k1 * density) + toPt.y;
        x3 = (int)(10.0f * k1 * density - 3.0f * k2 * density) + toPt.x;
        y3 = (int)(10.0f * k2 * density + 3.0f * k1 * density) + toPt.y;

        // moveTo starts a new subpath so the head strokes are not joined to the end of the curve.
        arrow.moveTo(x2, y2);
        arrow.lineTo(toPt.x, toPt.y);
        arrow.lineTo(x3, y3);

        return arrow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilds the path only when it has been invalidated; otherwise the cached one is drawn.
        Path arrow = constructArrow();
        if (arrow != null) {
            canvas.drawPath(arrow, paint);
        }
    }
}
