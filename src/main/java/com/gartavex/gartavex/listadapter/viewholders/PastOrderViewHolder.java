/*
 * Shows a past work order as a small map centered on its destination, with the destination text
 * beside it. The map loads asynchronously, so the holder keeps both the latest work order and the
 * GoogleMap once it is ready. Whichever of the two arrives second calls update, which moves the
 * camera. In either order the camera ends at the current order's destination.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.view.text.LabelView;

public class PastOrderViewHolder extends RecyclerView.ViewHolder {
    private MapView mapImageView;
    private LabelView destinationLabel;
    private WorkOrderSearch workOrder;
    private GoogleMap googleMap;

    public PastOrderViewHolder(@NonNull View itemView) {
        super(itemView);
        this.destinationLabel = itemView.findViewById(R.id.destinationLabel);
        this.mapImageView = itemView.findViewById(R.id.mapImageView);

        // MapView needs its onCreate lifecycle call before getMapAsync. Passing null restores no
        // saved state.
        mapImageView.onCreate(null);
        mapImageView.setClickable(false);

        mapImageView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                if (workOrder != null) {
                    update();
                }
            }
        });
    }

    /**
     * Precondition: both workOrder and googleMap are non-null. Each caller checks the one it did
     * not just set.
     */
    private void update() {
        GSPosition coordinate = workOrder.getDestinationPoint();

        LatLng latLng = new LatLng(
                coordinate.getLatitude(),
                coordinate.getLongitude());

        CameraPosition.Builder builder = new CameraPosition.Builder();
        // The zoom level is fixed at 13. moveCamera jumps without animation, so a recycled row
        // shows its new destination at once.
        float zoom = 13f;
        builder.zoom(zoom);
        builder.target(latLng);
        CameraPosition cameraPosition = builder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        googleMap.moveCamera(cameraUpdate);
    }

    public void setWorkOrder(WorkOrderSearch workOrder) {
        this.workOrder = workOrder;
        // The label is set immediately, whether or not the map is ready yet.
        this.destinationLabel.setText(workOrder.getClientDestination());
        if (googleMap != null) {
            update();
        }
    }
}
