/*
 * Subclasses the Google Maps MapView, passing each constructor's arguments straight to the
 * superclass and then running a shared init hook; touch events go to the base map handling.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class GartavexMapView  extends MapView {

    public GartavexMapView(Context context) {
        super(context);
        internalInit();
    }

    public GartavexMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalInit();
    }

    public GartavexMapView(Context context, GoogleMapOptions options) {
        super(context, options);
        internalInit();
    }

    public GartavexMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalInit();
    }

    /**
     * Returns whatever the base map reports for the event, so gesture handling behaves exactly as
     * in MapView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Runs after the superclass constructor on every constructor path; its body is empty.
     */
    private void internalInit() {

    }

}
