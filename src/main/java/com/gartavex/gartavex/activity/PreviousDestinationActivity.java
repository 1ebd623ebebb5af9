/*
 * Displays one past work order: the destination name, a map centred on the destination point, the
 * host's name, and rows to rate the host or explore the destination on a full map. The work order
 * ID and whether to show the profile button come from the intent extras. A view model supplies the
 * work order and user profile through LiveData, and its observers fill the labels. When both the
 * map and the work order are available, the camera moves to the destination. A separate feature
 * lookup decides whether the host row stays visible, and it reveals the detail box in both its
 * success and failure cases. The embedded MapView receives each activity lifecycle callback.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.PreviousDestinationViewModel;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.buttons.RoundTextButton;
import com.gartavex.gartavex.view.layouts.ShadowLinearLayout;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.SettingRowView;
import com.segment.analytics.Properties;

public class PreviousDestinationActivity extends BaseNetworkActivity {
    private ShadowLinearLayout box;
    private LabelView destinationLabel;
    private MapView mapImageView;
    private View mapViewClicker;
    private ProgressBar progressBar;
    private RoundTextButton profileButton;

    private SettingRowView hostRow;
    private SettingRowView ratingsRow;
    private SettingRowView explore;

    private PreviousDestinationViewModel model;
    /**
     * Stays null until getMapAsync delivers the map; updateMapDetails skips camera moves while it
     * is null.
     */
    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_previousdestination);
        destinationLabel = (LabelView) findViewById(R.id.destinationLabel);
        // A single space is shown until the work order supplies the destination name.
        destinationLabel.setText(" ");
        mapImageView = (MapView) findViewById(R.id.mapImageView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        box = (ShadowLinearLayout) findViewById(R.id.box1);
        hostRow = (SettingRowView) findViewById(R.id.hostRow);
        ratingsRow = (SettingRowView) findViewById(R.id.ratingsRow);
        explore = (SettingRowView) findViewById(R.id.exploreRow);
        mapViewClicker = findViewById(R.id.mapViewClicker);
        profileButton = (RoundTextButton) findViewById(R.id.profileButton);

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });

        explore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        mapViewClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        ratingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rating is offered only to client profiles; for other profiles the tap does
                // nothing.
                if (!ProfileStore.shared.isClient()) {
                    return;
                }
                // Does nothing if the work order has not been loaded yet.
                WorkOrderDetail detail = model.getWorkOrderLiveData().getValue();
                if (detail != null) {
                    String hostIDString = detail.getHost().getId();
                    Properties properties = new Properties();
                    properties.put("host_id", hostIDString);
                    analyticsTrack("Rate Host", properties);

                    Intent intent = new Intent(PreviousDestinationActivity.this, RatingsActivity.class);
                    Bundle bundle = new Bundle();
                    // RatingsActivity reads this extra as a string and parses it back to an int,
                    // so the ID is passed as text here.
                    bundle.putString("work_order_id", Integer.toString(detail.getId()));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        // MapView must receive onCreate before it is used; passing null restores no saved map
        // state.
        mapImageView.onCreate(null);
        mapImageView.setClickable(false);

        // The camera is moved both here and in updateWorkOrderDetails, so whichever of the map and
        // the work order arrives second triggers the move.
        mapImageView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                updateMapDetails(model.getWorkOrderLiveData().getValue());
            }
        });

        model = new ViewModelProvider(this).get(PreviousDestinationViewModel.class);
        addFailureObserver(model);

        model.getWorkOrderLiveData().observe(this, new Observer<WorkOrderDetail>() {
            @Override
            public void onChanged(WorkOrderDetail detail) {
                updateWorkOrderDetails(detail);
            }
        });
        // Applies the value already held by the view model right away. updateWorkOrderDetails
        // ignores null, so this has no effect before loading.
        updateWorkOrderDetails(model.getWorkOrderLiveData().getValue());

        model.getUserProfileLiveData().observe(this, new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile profile) {
                setUserProfile(profile);
            }
        });
        setUserProfile(model.getUserProfileLiveData().getValue());

        Bundle bundle = getIntent().getExtras();
        // getInt returns 0 when the key is absent.
        int workOrderID = bundle.getInt("workOrderID");
        boolean showProfile = bundle.getBoolean("showUserProfile");

        // The ID is handed to the view model only after both observers are attached.
        model.setWorkOrderID(workOrderID);

        if (showProfile) {
            profileButton.setVisibility(View.VISIBLE);
        } else {
            profileButton.setVisibility(View.GONE);
        }

        //
        // Keep the box hidden until the work order features have been loaded.
        //
        box.setVisibility(View.GONE);

        // While the lookup runs, the box stays hidden. On failure, the whole box is shown,
        // including the host row. On success, only bit 0 of the feature set decides the host row.
        // For example, flags 6 (binary 110) hide it and flags 5 (binary 101) keep it.
        FeatureStore.shared.getFeatures(workOrderID, new com.gartavex.gartavex.utils.Callback<WorkOrderPolicy>() {
            @Override
            public void failure(NetworkError error) {
                // Something failed. Let's show everything...
                box.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(WorkOrderPolicy result) {
                long flags = result.getFeatureSet();

                // Bit 0 of the feature set: the work order has a host
                if (0 == (flags & 1L)) {
                    hostRow.setVisibility(View.GONE);
                }

                box.setVisibility(View.VISIBLE);
            }
        });

        // If ClientMainActivity holds a pending launch URL, it is dispatched one second later on
        // the main thread, with this activity as the context.
        String launchURL = ClientMainActivity.getPendingLaunchURL();
        if (launchURL != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(()-> {
                URLDispatcher.shared.openURL(launchURL, this);
            }, 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // MapView receives start and resume after the activity's own handling.
        mapImageView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapImageView.onResume();
    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy reach MapView before the activity's own handling, the reverse of
        // start and resume.
        mapImageView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapImageView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mapImageView.onDestroy();
        super.onDestroy();
    }

    /**
     * Opens the client profile with bookings and timeline hidden; for non-client profiles it does
     * nothing.
     */
    private void openProfile() {
        if (!ProfileStore.shared.isClient()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("hideBookings", true);
        bundle.putBoolean("hideTimeline", true);
        analyticsTrack("Open User Profile");
        Intent intent = new Intent(PreviousDestinationActivity.this, ClientProfileActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void setUserProfile(UserProfile profile) {
        if (profile == null) {
            return;
        }
        String abbreviation = profile.getAbbreviation();
        if (abbreviation == null) {
            // Falls back to "Pr" when the profile has no abbreviation.
            abbreviation = "Pr";
        }
        profileButton.setText(abbreviation);
    }

    private void updateWorkOrderDetails(WorkOrderDetail detail) {
        if (detail == null) {
            return;
        }
        // The first non-null work order hides the loading spinner.
        progressBar.setVisibility(View.GONE);
        updateMapDetails(detail);
        destinationLabel.setText(detail.getClientDestination());
        hostRow.setLabelValue(detail.getHost().getName());

        String orig = getResources().getString(R.string.label_explore);
        // The explore label is the localized label_explore text, a space, and the destination
        // name.
        explore.setLabelText(orig + " " + detail.getClientDestination());
    }

    /**
     * Centres the map on the destination point at zoom 13. moveCamera jumps there without
     * animation.
     */
    private void updateMapDetails(WorkOrderDetail detail) {
        if (detail == null || googleMap == null) {
            return;
        }

        GSPosition position = detail.getDestinationPoint();
        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.zoom(13);
        builder.target(latLng);
        CameraPosition camera = builder.build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
    }

    private void openMap() {
        WorkOrderDetail detail = model.getWorkOrderLiveData().getValue();
        if (detail == null) {
            return;
        }

        Bundle b = new Bundle();
        // ExploreActivity receives the work order ID as mapIdent, plus flags marking a non-host,
        // previous-destination view.
        b.putInt("mapIdent", detail.getId());
        b.putBoolean("host", false);
        b.putBoolean("previousDestination", true);
        analyticsTrack("Explore Map");
        Intent i = new Intent(this, ExploreActivity.class);
        i.putExtras(b);
        startActivity(i);
    }
}
