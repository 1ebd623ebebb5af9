/*
 * Shows a work-order map on a Google map and keeps its point markers and commute polygons in step
 * with the map model's layers. onCreateView wires the controls and waits for the map
 * asynchronously, while obtainMapModel turns model events into calls to reloadHorizontal,
 * reloadControls and reloadLayers. Centering needs both googleMap and loaded model data, whichever
 * comes last. Requests arriving by notification wait in mapActionQueue until loading finishes.
 * Marker taps fill a card pager, and the flags inRabbitHole, inOtherRabbitHole and
 * ignoreNextSelect stop pager, camera and info-window callbacks from re-triggering each other.
 */
package com.gartavex.gartavex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.gartavex.gartavex.Constants;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ExploreViewModel;
import com.gartavex.gartavex.actionsheet.ExploreSheetFragment;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.ExploreDetailActivity;
import com.gartavex.gartavex.activity.ExploreGalleryActivity;
import com.gartavex.gartavex.activity.ExploreLayersActivity;
import com.gartavex.gartavex.activity.ExploreWebViewActivity;
import com.gartavex.gartavex.activity.FilterCommuteActivity;
import com.gartavex.gartavex.activity.FilterDataContentActivity;
import com.gartavex.gartavex.activity.SearchActivity;
import com.gartavex.gartavex.components.explore.ExploreMarkerTag;
import com.gartavex.gartavex.components.explore.ExplorePagerAdapter2;
import com.gartavex.gartavex.components.homepage.impl.ResultDispatch;
import com.gartavex.gartavex.data.FontAwesomeIcon;
import com.gartavex.gartavex.data.geojson.GSBoundary;
import com.gartavex.gartavex.data.geojson.GSFeature;
import com.gartavex.gartavex.data.geojson.GSPoint;
import com.gartavex.gartavex.data.geojson.GSPolygon;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.geojson.GeoJSON;
import com.gartavex.gartavex.data.homesupport.Result;
import com.gartavex.gartavex.data.map.MapLayer;
import com.gartavex.gartavex.data.map.POICategories;
import com.gartavex.gartavex.data.map.POICategory;
import com.gartavex.gartavex.data.map.POIGuides;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.models.explore.ExploreCategoryLayer;
import com.gartavex.gartavex.models.explore.ExploreLayer;
import com.gartavex.gartavex.models.explore.ExploreMapLayer;
import com.gartavex.gartavex.models.explore.ExploreMapModel;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.ActionQueue;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.MapIconUtil;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.PinFactory;
import com.gartavex.gartavex.utils.PinFactoryCache;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.utils.Trigger;
import com.gartavex.gartavex.view.ExploreHorizontalPickerView;
import com.gartavex.gartavex.view.GartavexMapView;
import com.gartavex.gartavex.view.StartCardView;
import com.gartavex.gartavex.view.SwipeToRefresh;
import com.gartavex.gartavex.view.buttons.DrawableButton;
import com.gartavex.gartavex.view.buttons.RoundImageButton;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.text.ToastView;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

public class ExploreFragment extends BaseFragment {

    /**
     * The userinfo of this notification is a HashMap of strings read under "layer_id",
     * "layer_name", "place_id" and "data_content_record_id". A non-null place_id selects a single
     * point. Otherwise a layer id or name selects that layer alone.
     */
    public final static String NOTIFICATION_SELECTLAYER = "NOTIFICATION_SELECTLAYER";
    /**
     * Posting this makes the model reload its work order. The MAPWORKORDERRELOADED event that
     * follows redraws the markers.
     */
    public final static String NOTIFICATION_UPDATEWORKORDER = "NOTIFICATION_UPDATEWORKORDER";

    /**
     * Taken from the "mapIdent" argument. It stays 0 when there are no arguments, and
     * obtainMapModel then asks the factory for its default model.
     */
    private int exploreMapModelID = 0;

    /**
     * Screen dpi divided by the default 160 dpi, so 2.0 on a 320 dpi screen. showPolygonDetails
     * uses it as the stroke width of a tapped polygon.
     */
    private float density;
    private boolean isHost;

    private ExploreHorizontalPickerView pickerView;
    private ViewPager2 detailsPager;
    private ViewGroup detailsContainer;
    private GartavexMapView mapView;
    private GoogleMap googleMap;
    /**
     * Written only in onDestroyView. While it is non-null, centerMap restores the camera saved in
     * it instead of animating to the model centre.
     */
    private Bundle savedState;

    /**
     * Ids of the point layers that were selected when a POI category was picked from the drawer.
     * They are restored when that category is closed. Every manual layer change sets this to null,
     * so an outdated selection is never restored.
     */
    private HashSet<String> selectedStore;

    /**
     * Lets startMapCentering position the camera once per view. onDestroyView resets it.
     */
    private boolean wasMapCentered = false;
    /**
     * Set only by centerMap's animate path. Until then, camera idle events do not ask the model
     * for layers within the visible bounds.
     */
    private boolean isBoundingValid = false;
    /**
     * True after MAPDATALOADED, or straight away in obtainMapModel when the model is already
     * loaded. startMapCentering needs this flag and a non-null googleMap.
     */
    private boolean isMapDataLoaded = false;
    /**
     * Set on MAPLOADINGDONE. Marker taps are ignored until then.
     */
    private boolean isMapLoaded = false;
    /**
     * Drawn point markers keyed by feature unique id. reloadLayers reuses an entry when the same
     * feature is still visible, and removes markers whose ids dropped out. Null until the first
     * reload and again after onDestroyView.
     */
    private HashMap<Integer, Marker> pointMarkers;
    /**
     * Same caching as pointMarkers, for commute_radius polygons.
     */
    private HashMap<Integer, Polygon> polygonMarkers;
    /**
     * Point markers per layer id, rebuilt on every reloadLayers. selectDeferredPointByID searches
     * it for a place or record id.
     */
    private HashMap<String, Marker[]> layerMarkers = new HashMap<>();
    /**
     * Every point marker from the last reloadLayers, in layer order. openSelected filters it to
     * the visible region to fill the card pager.
     */
    private Marker[] allMarkers = new Marker[0];
    private ExploreMapModel exploreMapModel;
    private ExploreSheetFragment exploreSheetFragment;


    /**
     * The layer doFilterInternal opens a filter for. It is either the only candidate or the one
     * picked in the dialog.
     */
    private ExploreMapLayer selectedLayer = null;


    private SubmitButton selectAllButton;
    private RoundImageButton layersButton;
    private RoundImageButton filterButton;
    private RoundImageButton drawerButton;
    private DrawableButton searchButton;
    private DrawableButton shareButton;
    private SwipeToRefresh swipeToRefresh;


    /**
     * Destination pin, created once per view in reloadLayers and never moved.
     */
    private Marker youAreHere;
    /**
     * Personal-address pin. reloadLayers removes and recreates it when the address changes or
     * disappears.
     */
    private Marker permanentAddress;

    /**
     * Shows the "N of M records" note that handleExploreCount writes.
     */
    private ToastView toastLikeView;
    /**
     * Pending hide of the record toast. It is cancelled and replaced on each new count, so the
     * toast stays up for 2 s after the latest update.
     */
    private TimerTask toastTimer;


    private ExplorePagerAdapter2 detailsAdapter;
    /**
     * Mirrors the visibility of detailsContainer. The camera idle listener uses it to choose
     * between loading layers for the new bounds and closing the pager when its current marker
     * leaves the screen.
     */
    private boolean detailsContainerVisible = false;
    /**
     * Set by setSelected so the next page-selected callback is swallowed rather than moving the
     * camera. It also stops camera idle from closing the pager while the delayed scroll to the
     * tapped card is pending.
     */
    private boolean ignoreNextSelect;
    /**
     * True while this class itself changes the pager's contents or position. selectMarkerAtIndex
     * then returns at once, so programmatic scrolls do not pan the map.
     */
    private boolean inRabbitHole;
    /**
     * True while this class shows or hides an info window itself. closeMarker then skips
     * scheduling a pager close for the resulting window-close event.
     */
    private boolean inOtherRabbitHole;
    /**
     * Pending 250 ms close of the card pager after an info window closes. openSelected and
     * closeAllMarkers cancel it.
     */
    private TimerTask closeTimer;
    private Trigger sendEvent = new Trigger();
    /**
     * Holds layer and point selections that arrive by notification. It is stopped before each
     * model load and started on MAPLOADINGDONE, or at once when the model was already loaded, so
     * the queued work finds layers and markers in place.
     */
    private ActionQueue mapActionQueue = new ActionQueue();

    private ExploreViewModel exploreViewModel;
    private LabelView mapSubtitle;
    /**
     * Non-null while a provider card dispatch is running. openProviderCard ignores new requests
     * until the Caller's done clears it.
     */
    private ResultDispatch resultDispatch;

    /**
     * Bundle key under which onDestroyView stores the camera position and centerMap reads it back.
     */
    private static final String KEY_CAMERA_POSITION = "camera_position";

    /**
     * Builds the explore map view and connects its controls.
     *
     * @param inflater            inflator for the view
     * @param container           Viewgroup of fragment
     * @param saved_instance_data bundle of saved state for this fragment
     * @return view with everything in
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_data) {
        // inflate the explore map
        View view = inflater.inflate(R.layout.fragment_explore, null);

        // store to cache machine dpi
        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        // Hidden until handleExploreCount has a count to show.
        toastLikeView = (ToastView) view.findViewById(R.id.toasty);
        toastLikeView.setVisibility(View.GONE);

        layersButton = (RoundImageButton) view.findViewById(R.id.layers);
        // Stays disabled until updateLayersButton finds a polygon layer.
        layersButton.setEnabled(false);
        layersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Edit Layers");
                doSelectLayers();
            }
        });
        filterButton = (RoundImageButton) view.findViewById(R.id.edit);
        // reloadControls shows this only while some editable point layer is in view.
        filterButton.setVisibility(View.GONE);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Filter Layer");
                doFilterLayer();
            }
        });
        // Pull-to-refresh reloads both the map model and the view model's drawer data.
        swipeToRefresh = (SwipeToRefresh) view.findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (exploreMapModel != null) {
                            // Stopping the queue makes selections requested during the reload wait
                            // for its MAPLOADINGDONE.
                            mapActionQueue.stop();
                            exploreMapModel.load();
                        }
                        exploreViewModel.runNetworkRequest();
                        // The spinner is dismissed after 250 ms whether or not the loads have
                        // finished.
                        TimeService2.shared.delay(250, () -> {
                            swipeToRefresh.setRefreshing(false);
                        });
                    }
                }
        );

        shareButton = (DrawableButton) view.findViewById(R.id.shareButton);
        // centerMap enables sharing once the model is loaded, even on its early-return paths.
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Share Map Link");
                doShare();
            }
        });

        drawerButton = (RoundImageButton) view.findViewById(R.id.drawerButton);
        // Shown only when hasDrawerData emits true.
        drawerButton.setVisibility(View.GONE);
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsTrack("Open Drawer");
                doOpenDrawer();
            }
        });

        selectAllButton = (SubmitButton) view.findViewById(R.id.selectAll);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until layers are loaded, because the loop below reads the layer list.
                if (!exploreMapModel.areLayersLoaded()) {
                    return;
                }
                List<ExploreMapLayer> allLayers = exploreMapModel.getAllMapLayers();
                // turn everything on
                for (ExploreMapLayer eml : allLayers) {
                    // Polygon layers are left out here, as in the other selection loops of this
                    // class. They are chosen through the layers button instead.
                    if (eml.layer.isPolygon()) {
                        continue;
                    }
                    eml.isSelected = true;
                }
                // Dropping the saved selection stops doOpenDrawer from restoring an older one when
                // a POI category is closed.
                selectedStore = null;

                // Refreshes the picker highlight, the select-all and filter buttons, the markers,
                // and the record-count toast, in that order.
                reloadHorizontalSelection();
                reloadControls();
                reloadLayers();
                exploreMapModel.showLoadedCount();
            }
        });

        searchButton = (DrawableButton) view.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-client profiles get no response from the search button.
                if (!ProfileStore.shared.isClient()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // connect the layer picker
        pickerView = (ExploreHorizontalPickerView) view.findViewById(R.id.pickerView);
        pickerView.setOnSelectNotification(
                new ExploreHorizontalPickerView.OnSelectNotification() {
                    @Override
                    public void onChange(String id) {
                        // check if all is on, and if so, turn it off
                        boolean alllayers = true;
                        // If every point layer is on, the loop below turns all of them off first,
                        // so a tap isolates one layer. For example, with A, B and C all on,
                        // tapping B leaves only B on. With only A on, tapping B toggles B, leaving
                        // A and B on.
                        for (ExploreMapLayer eml : exploreMapModel.getAllMapLayers()) {
                            if (eml.layer.isPolygon()) {
                                continue;
                            }
                            // if ANY is false, then not all layers are on
                            alllayers &= eml.isSelected;
                        }
                        if (alllayers) {
                            for (ExploreMapLayer eml : exploreMapModel.getAllMapLayers()) {
                                if (eml.layer.isPolygon()) {
                                    continue;
                                }
                                eml.isSelected = false;
                            }
                        }

                        // An unknown id toggles nothing, although the all-off step above may
                        // already have run.
                        ExploreMapLayer exploreMapLayer = exploreMapModel.getLayerByID(id);
                        if (exploreMapLayer != null) {
                            exploreMapLayer.isSelected = !exploreMapLayer.isSelected;
                        }
                        // A manual change discards the selection saved when the drawer category
                        // was opened.
                        selectedStore = null;

                        reloadHorizontalSelection();
                        reloadControls();
                        reloadLayers();
                        exploreMapModel.showLoadedCount();
                    }
                }
        );

        detailsContainer = (ViewGroup) view.findViewById(R.id.details);

        detailsPager = (ViewPager2) view.findViewById(R.id.detailsPager);
        //not clipping page
        detailsPager.setClipToPadding(false);
        // With padding and no clipping, the neighbouring cards show at the pager edges.
        detailsPager.setClipChildren(false);
        // Keeps up to three pages on each side laid out.
        detailsPager.setOffscreenPageLimit(3);
        // 15 dp converted to pixels, so 45 px at a density of 3.0.
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        detailsPager.setPadding(padding, 0, padding, 0);

        detailsAdapter = new ExplorePagerAdapter2();
        detailsPager.setAdapter(detailsAdapter);

        // The pager starts hidden, and detailsContainerVisible must stay in step with it.
        detailsContainer.setVisibility(View.GONE);
        detailsContainerVisible = false;

        detailsPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Eats the callback caused by setSelected's adapter reset. Without this, a new
                // card list would pan the camera to whatever page the reset landed on.
                if (ignoreNextSelect) {
                    ignoreNextSelect = false;
                    return;
                }
                selectMarkerAtIndex(position);
            }
        });

        // Tapping a card opens the detail screen for that card's marker.
        detailsAdapter.setCallback(marker -> openSummaryDetail((ExploreMarkerTag) marker.getTag()));

        // Toggling a card's favourite swaps the pin icon and records the change in the model.
        detailsAdapter.setFavoritesCallback((marker, added) -> favoriteDetail(marker, added));

        // connect the map view
        mapView = (GartavexMapView) view.findViewById(R.id.mapView);
        // The MapView's own state sits in a nested bundle under "mapViewSaveState", which
        // onSaveInstanceState writes.
        Bundle mapViewSaveState = (saved_instance_data != null) ? saved_instance_data.getBundle("mapViewSaveState") : null;
        mapView.onCreate(mapViewSaveState);

        // add a subtitle to the map fragment
        mapSubtitle = view.findViewById(R.id.nameSubtitle);

        // The map arrives after onCreateView has returned, so every method that uses googleMap
        // checks it for null or runs only after this point.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                ExploreFragment.this.googleMap = googleMap;

                ExploreFragment.this.googleMap.setOnMarkerClickListener(
                        new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                // Returning false keeps the map's default click behaviour, which
                                // shows the info window and moves the camera to the marker.
                                if (!isMapLoaded) {
                                    return false;
                                }
                                ExploreMarkerTag emt = (ExploreMarkerTag) marker.getTag();
                                // Only the destination and address pins carry no tag.
                                if (emt == null) {
                                    // "You are here"
                                    return false;
                                }
                                openSelected(marker);

                                return false;
                            }
                        }
                );

                // Closing an info window schedules the delayed pager close. A tap on another
                // marker within 250 ms cancels it.
                ExploreFragment.this.googleMap.setOnInfoWindowCloseListener(
                        new GoogleMap.OnInfoWindowCloseListener() {
                            @Override
                            public void onInfoWindowClose(Marker marker) {
                                closeMarker();
                            }
                        }
                );

                ExploreFragment.this.googleMap.setOnPolygonClickListener(
                        new GoogleMap.OnPolygonClickListener() {

                            @Override
                            public void onPolygonClick(Polygon polygon) {
                                showPolygonDetails(polygon);
                            }
                        }
                );

                ExploreFragment.this.googleMap.setOnCameraIdleListener(
                        new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {
                                // While the pager is hidden, an idle camera asks the model for
                                // layers inside the visible bounds, but only after centerMap has
                                // set isBoundingValid.
                                if (!detailsContainerVisible) {
                                    VisibleRegion vr = ExploreFragment.this.googleMap.getProjection().getVisibleRegion();
                                    LatLngBounds bounds = vr.latLngBounds;

                                    if (exploreMapModel != null && isBoundingValid) {
                                        exploreMapModel.loadLayers(bounds);
                                    }
                                } else {
                                    // With the pager open, panning closes it once the current
                                    // card's marker leaves the screen, except while setSelected's
                                    // delayed scroll is pending.
                                    if (!ignoreNextSelect) {
                                        closeAllMarkersIfOutOfBounds();
                                    }
                                }
                            }
                        }
                );


                // These also run from MAPDATALOADED, and each returns early if the map or the data
                // is still missing. Whichever arrives last does the drawing.
                startMapCentering();
                reloadHorizontal();
                reloadControls();
                reloadLayers();
            }
        });


        // connect up the data to explore
        Bundle arguments = getArguments();
        // Without arguments, the id stays 0 and isHost stays false.
        if (arguments != null) {
            exploreMapModelID = arguments.getInt("mapIdent");
            isHost = arguments.getBoolean("host");
        }
        // Must run before the view model setup below, which reads the work order id from
        // exploreMapModel.
        obtainMapModel(exploreMapModelID);


        // watch for messages from the map!
        NotificationCenter.shared.addObserver(this, NOTIFICATION_SELECTLAYER, n -> {
            // A place id takes precedence. Otherwise a layer id or name, if either is present,
            // selects that layer.
            HashMap<String, String> payload = (HashMap<String, String>) n.getUserinfo();

            String layerID = payload.get("layer_id");
            String layerName = payload.get("layer_name");
            String placeID = payload.get("place_id");
            String data_content_record_id = payload.get("data_content_record_id");
            if (placeID != null) {
                selectPointByID(layerID, placeID, data_content_record_id);
            } else if ((layerID != null) || (layerName != null)) {
                selectLayerByIDOrName(layerID, layerName);
            }
        });

        // The work order reload produces MAPWORKORDERRELOADED, which redraws the markers.
        NotificationCenter.shared.addObserver(this, NOTIFICATION_UPDATEWORKORDER, n -> {
            exploreMapModel.reloadWorkOrder();
        });

        // connect to the data reloads
        exploreViewModel = new ViewModelProvider(this).get(ExploreViewModel.class);
        // The view model loads drawer data for the same work order as the map model.
        exploreViewModel.setWorkOrderID(exploreMapModel.getWorkOrderID());
        addFailureObserver(exploreViewModel);
        exploreViewModel.runNetworkRequest();

        // turn on the drawer
        exploreViewModel.getHasDrawerData().observe(getViewLifecycleOwner(), aBoolean -> {
            // The observer is tied to the view lifecycle, so it stops with this view.
            showHideDrawerButton(aBoolean);
        });
        // call it once in case the data is already loaded
        showHideDrawerButton(exploreViewModel.getHasDrawerData().getValue());

        // Layer visibility changes made on other screens redraw the markers and rebuild the
        // picker.
        NotificationCenter.shared.addObserver(this,
                "Notification.LayersVisibilityChanged",
                notification -> {
                    setSelectedLayers();
                });

        return view;
    }


    /**
     * Reuses the current model unless it is missing or failed to initialise; an id of 0 takes the
     * factory's default model. Registers an observer that turns model events into UI refreshes.
     * Then it either applies an already-loaded model straight away or starts loading, with
     * mapActionQueue held until loading finishes.
     */
    private void obtainMapModel(int exploreMapModelID) {
        // allocate the model
        if ((exploreMapModel == null) || exploreMapModel.mapInitializationError()) {
            if (exploreMapModelID == 0) {
                exploreMapModel = ExploreMapModelFactory.shared.get();
            } else {
                exploreMapModel = ExploreMapModelFactory.shared.get(exploreMapModelID);
            }
        }

        exploreMapModel.addObserver(this, new ExploreMapModel.ExploreCallback() {
            @Override
            public void handleExploreEvent(ExploreMapModel emm,
                                           ExploreMapModel.EventID id,
                                           Object info) {
                switch (id) {
                    case MAPDATALOADED: {
                        isMapDataLoaded = true;
                        // Whether any polygon layer exists is known only once the data has
                        // arrived.
                        updateLayersButton();
                        mapSubtitle.setText(exploreMapModel.getClientDestination());
                        // Centres here if the map is already ready. Otherwise onMapReady does it,
                        // since isMapDataLoaded is now set.
                        startMapCentering();
                        reloadHorizontal();
                        reloadControls();
                        reloadLayers();
                    }
                    break;

                    case MAPLOADINGDONE: {
                        isMapLoaded = true;
                        // Queued notification selections run now that layers and markers exist.
                        mapActionQueue.start();
                    }
                    break;

                    // Toggling a category and reloading a layer both fall through: the layer's old
                    // markers are removed first, so the id-keyed cache cannot keep stale pins.
                    // Then the MAPLAYERLOADED refresh runs for all three cases.
                    case MAPCATEGORYTOGGLED:
                    // do NOT break here
                    case MAPLAYERRELOADED: {
                        // this is called to remove markers
                        ExploreMapLayer toReload = (ExploreMapLayer) info;
                        flushLayerForReload(toReload);
                    }
                    // do NOT break here
                    case MAPLAYERLOADED: {
                        reloadHorizontal();
                        reloadControls();
                        reloadLayers();
                    }
                    break;

                    case MAPWORKORDERRELOADED: {
                        // Only the markers need redrawing after a work order reload.
                        reloadLayers();
                    }
                    break;

                    case MAPINITERROR: {
                        // A null info means a failure with no network error: a fatal alert with
                        // only an OK button is shown and no retry is offered.
                        if (info == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.error_title);
                            builder.setCancelable(false);
                            builder.setMessage(R.string.error_fatal_map_init_error);
                            builder.setNegativeButton(R.string.button_ok, null);
                            builder.show();
                            return;
                        }
                        NetworkError networkError = (NetworkError) info;
                        // For network errors, handleNetworkError is given a retry that drops the
                        // model so that obtainMapModel fetches it again.
                        handleNetworkError(
                                networkError,
                                () -> {
                                    // try it again
                                    exploreMapModel = null;
                                    obtainMapModel(exploreMapModelID);
                                }
                        );
                    }
                    break;

                    default: {
                    }
                    break;
                }
            }

            @Override
            public void handleExploreCount(ExploreMapModel emm, int loadedCount, int totalCount) {
                // A total of zero shows nothing.
                if (totalCount == 0) {
                    return;
                }

                String recordNote;
                // For example, loaded 40 of 120 gives "40 of 120 records.", loaded 1 of 1 gives "1
                // record.", and any loaded count that reaches the total shows just the total.
                if (loadedCount < totalCount) {
                    if (totalCount == 1) {
                        recordNote = loadedCount + " of " + totalCount + " record.";
                    } else {
                        recordNote = loadedCount + " of " + totalCount + " records.";
                    }
                } else {
                    if (totalCount == 1) {
                        recordNote = totalCount + " record.";
                    } else {
                        recordNote = totalCount + " records.";
                    }
                }
                toastLikeView.setText(recordNote);
                toastLikeView.setVisibility(View.VISIBLE);

                // Cancelling the earlier hide keeps the toast visible for 2 s after the most
                // recent count.
                if (toastTimer != null) {
                    toastTimer.cancel();
                }
                toastTimer = TimeService2.shared.delay(2000, () -> {
                    toastTimer = null;
                    toastLikeView.setVisibility(View.GONE);
                });
            }
        });


        // trigger loading
        if (exploreMapModel.areLayersLoaded()) {
            // No MAPDATALOADED follows for a model that is already loaded, so onMapReady must
            // find the data marked as loaded to centre the map.
            isMapDataLoaded = true;
            updateLayersButton();
            layersButton.setEnabled(true);
            mapSubtitle.setText(exploreMapModel.getClientDestination());
            // centerMap does nothing while googleMap is null. onMapReady then centres through
            // startMapCentering, because isMapDataLoaded is already true.
            centerMap();

            reloadHorizontal();
            reloadControls();
            reloadLayers();

            // Started directly, matching the MAPLOADINGDONE handling for a model that still had to
            // load.
            mapActionQueue.start();
        } else {
            // Stopped before load so that selections arriving meanwhile wait for MAPLOADINGDONE.
            mapActionQueue.stop();
            exploreMapModel.load();
        }
    }

    /**
     * Enables the layers button when any layer is a polygon layer. Otherwise it disables and hides
     * the button, and this method never makes it visible again.
     */
    private void updateLayersButton() {
        // hide layers button if there are no polygons
        List<ExploreMapLayer> allLayers = exploreMapModel.getAllMapLayers();
        boolean hasPolygonLayer = false;
        for (ExploreMapLayer eml : allLayers) {
            if (eml.layer.isPolygon()) {
                hasPolygonLayer = true;
                break;
            }
        }
        if (hasPolygonLayer) {
            // must turn on
            layersButton.setEnabled(true);
        } else {
            // must turn off
            layersButton.setEnabled(false);
            layersButton.setVisibility(View.GONE);
        }
    }


    /**
     * A null value, meaning the drawer data has not loaded yet, leaves the button as it is.
     */
    private void showHideDrawerButton(Boolean result) {
        if (result == null) {
            return;
        }

        if (result) {
            drawerButton.setVisibility(View.VISIBLE);
        } else {
            drawerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the POI drawer. With a category loaded, it clears the category, resets the icon and
     * restores the saved layer selection. Otherwise it opens the sheet and wires its three
     * callbacks. Both POI data sets must be loaded.
     */
    private void doOpenDrawer() {
        POICategories poiCategories = exploreViewModel.getPoiCategoriesData().getValue();
        if (poiCategories == null) {
            return;
        }

        POIGuides poiGuides = exploreViewModel.getPoiGuidesData().getValue();
        if (poiGuides == null) {
            return;
        }

        // The drawer button doubles as a close button while a category is shown.
        if (exploreMapModel.hasLoadedCategory()) {
            Properties exitAnalytics = new Properties();
            exitAnalytics.put("work_order_id", exploreMapModel.getWorkOrderID());
            analyticsTrack("Map State POI Exit", exitAnalytics);

            // if already loaded, then unload
            exploreMapModel.clearCategory();
            // reset the button
            drawerButton.setDrawableID(R.drawable.ic_map_telescope);

            // restore selection
            if (selectedStore != null) {
                // For example, a saved set {A} with point layers A and B turns A on and B off.
                for (ExploreMapLayer eml : exploreMapModel.getAllMapLayers()) {
                    if (eml.layer.isPolygon()) {
                        continue;
                    }
                    eml.isSelected = selectedStore.contains(eml.getId());
                }
            }

        } else {
            Properties openAnalytics = new Properties();
            openAnalytics.put("work_order_id", exploreMapModel.getWorkOrderID());
            analyticsTrack("Map Drawer Open", openAnalytics);

            // The sheet is sized from this fragment's view height. If openSheet returns null, no
            // listeners are attached.
            exploreSheetFragment = ExploreSheetFragment.openSheet(
                    getView().getHeight(),
                    poiCategories,
                    poiGuides,
                    getParentFragmentManager());
            if (exploreSheetFragment == null) {
                return;
            }

            // Picking a category switches the icon to close, loads the category, saves the current
            // selection and turns all point layers off, so only the category shows.
            exploreSheetFragment.setCategoryListener(
                    new Finish<POICategory>() {
                        @Override
                        public void success(POICategory cat) {
                            // change to the close icon
                            drawerButton.setDrawableID(R.drawable.ic_close_x_button);

                            Properties exitAnalytics = new Properties();
                            exitAnalytics.put("work_order_id", exploreMapModel.getWorkOrderID());
                            exitAnalytics.put("category", cat.title);
                            exitAnalytics.put("category_id", cat.id);
                            analyticsTrack("Map State POI Exit", exitAnalytics);

                            // load this
                            exploreMapModel.loadCategory(cat);
                            // Cleared once the sheet has reported, so onDestroyView dismisses only
                            // a sheet that is still open.
                            exploreSheetFragment = null;

                            // save selection
                            selectedStore = new HashSet<>();
                            // Saved before the layers are turned off. For example, A on and B off
                            // store {A}, then both are off.
                            for (ExploreMapLayer eml : exploreMapModel.getAllMapLayers()) {
                                if (eml.layer.isPolygon()) {
                                    continue;
                                }
                                if (eml.isSelected) {
                                    selectedStore.add(eml.getId());
                                }
                                // turn everything off
                                eml.isSelected = false;
                            }
                        }
                    }
            );
            exploreSheetFragment.setGuideListener(
                    new Finish<DataResult>() {
                        @Override
                        public void success(DataResult dataResult) {
                            // openProviderCard ignores this if a card dispatch is already running.
                            openProviderCard(dataResult, null);
                            exploreSheetFragment = null;
                        }
                    }
            );
            // Closing the sheet without a choice only resets the icon and the reference.
            exploreSheetFragment.setCloseListener(
                    new Runnable() {
                        public void run() {
                            drawerButton.setDrawableID(R.drawable.ic_map_telescope);
                            exploreSheetFragment = null;
                        }
                    }
            );
        }
    }

    /**
     * Centres the camera once per map view, after both the map and the model data are
     * available.
     */
    private void startMapCentering() {
        if (!isMapDataLoaded || (googleMap == null)) {
            return;
        }
        if (wasMapCentered) {
            return;
        }
        // Set before the camera moves, so the calls from both MAPDATALOADED and onMapReady
        // position it only once.
        wasMapCentered = true;

        // setup the most basic camera as possible
        setInitialMapCenter();

        // center now
        centerMap();
    }

    /**
     * Jumps the camera without animation to a boundary built around the origin point, or around
     * the map centre if there is no origin. Nothing happens if both are null. centerMap then
     * animates from this view.
     */
    private void setInitialMapCenter() {
        GSPosition pos = exploreMapModel.getOriginPoint();
        if (pos == null) {
            pos = exploreMapModel.getMapCenter();
        }
        if (pos == null) {
            return;
        }
        GSBoundary bounds = new GSBoundary(pos, 20, 20);
        // The box fills the map view with a padding of 0.
        CameraUpdate camUpdate = CameraUpdateFactory.newLatLngBounds(bounds.getLatLngBounds(), 0);
        googleMap.moveCamera(camUpdate);
    }

    /**
     * Deferred through the queue so that the layer list exists. The camera is framed on the layer.
     */
    private void selectLayerByIDOrName(String layerID, String layerName) {
        // selects the layer once the map has loaded
        mapActionQueue.runLater(
                () -> {
                    selectDeferredLayerByIDOrName(layerID, layerName, true);
                }
        );
    }

    /**
     * Selects the layer without framing it, then finds and opens the point, which animates the
     * camera itself. Stops if no layer matches.
     */
    private void selectPointByID(String layerID, String placeID, String dcrID) {
        // selects the layer, then the point, once the map has loaded
        mapActionQueue.runLater(
                () -> {
                    String foundLayerID = selectDeferredLayerByIDOrName(layerID, null, false);
                    if (foundLayerID == null) {
                        return;
                    }

                    selectDeferredPointByID(foundLayerID, placeID, dcrID);
                }
        );
    }

    /**
     * Compares two strings case-insensitively while skipping every character that is not a letter
     * or digit. For example, "Coffee & Tea" matches "coffee-tea", but "Cafe" does not match
     * "Cafes". Returns false if either string is null. Two strings with no letters or digits, such
     * as "" and "--", match.
     */
    private static boolean similar(String s1, String s2) {
        if ((s1 == null) || (s2 == null)) {
            return false;
        }

        int len1 = s1.length(), len2 = s2.length();
        int i1 = 0, i2 = 0;

        char c1 = 0, c2 = 0;
        while (true) {
            // The loop condition assigns c1, so when it stops inside the string, c1 holds the next
            // letter or digit.
            while ((i1 < len1) && !Character.isLetterOrDigit((c1 = s1.charAt(i1)))) {
                ++i1;
            }
            while ((i2 < len2) && !Character.isLetterOrDigit((c2 = s2.charAt(i2)))) {
                ++i2;
            }
            // Trailing symbols have already been skipped, so stopping here means at least one
            // string is fully consumed.
            if ((i1 >= len1) || (i2 >= len2)) {
                break;
            }
            // Compares one letter or digit from each string after lowercasing. The first mismatch
            // ends the comparison.
            char lc1 = Character.toLowerCase(c1), lc2 = Character.toLowerCase(c2);
            if (lc1 != lc2) {
                return false;
            }
            ++i1;
            ++i2;
        }

        // For example, "Cafe!" against "Cafe" ends with both indexes at their lengths and is true.
        // "Cafe" against "Cafes" ends with i2 at 4 of 5 and is false.
        return (i1 == len1) && (i2 == len2);
    }

    /**
     * Selects the first point layer whose id matches layerID, ignoring case, or, when layerID is
     * null, whose name is similar to layerName. It turns every other point layer off. When
     * scrollTo is set, it animates to the layer's bounding box joined with a small boundary around
     * the map centre. Returns the matched layer's id, or null if none matched.
     */
    private String selectDeferredLayerByIDOrName(String layerID, String layerName, boolean scrollTo) {
        // do we have the id?
        List<ExploreMapLayer> allLayers = exploreMapModel.getAllMapLayers();

        ExploreMapLayer layer = null;
        for (ExploreMapLayer eml : allLayers) {
            if (eml.layer.isPolygon()) {
                // skip shape layers
                continue;
            }
            // When both are given, the id wins and the name is ignored.
            if (layerID != null) {
                if (!eml.layer.getId().equalsIgnoreCase(layerID)) {
                    continue;
                }
            } else {
                if (!similar(eml.layer.getName(), layerName)) {
                    continue;
                }
            }

            // match found!
            layer = eml;
            break;
        }

        if (layer == null) {
            return null;
        }

        // found it, deselect the rest
        for (ExploreMapLayer eml : exploreMapModel.getAllMapLayers()) {
            // All point layers are cleared first, then only the match is turned on.
            if (eml.layer.isPolygon()) {
                continue;
            }
            eml.isSelected = false;
        }

        // select the one
        layer.isSelected = true;
        // A selection made this way discards the drawer's saved selection.
        selectedStore = null;

        reloadHorizontalSelection();
        // make sure it shows
        showHorizontalSelection();
        reloadControls();
        reloadLayers();
        exploreMapModel.showLoadedCount();

        if (scrollTo) {
            // data_content layers are selected without moving the camera.
            if (!layer.layer.getType().contentEquals("data_content")) {
                GSBoundary bounds = layer.boundingBox();
                if (bounds != null) {
                    GSPosition inTheMiddle = exploreMapModel.getMapCenter();
                    if (inTheMiddle != null) {
                        // Joining a small boundary around the map centre makes the framed area
                        // include the centre as well as the layer.
                        GSBoundary more = new GSBoundary(inTheMiddle, 0.01, 0.01);
                        bounds.union(more);
                    }

                    CameraUpdate camUpdate = CameraUpdateFactory.newLatLngBounds(bounds.getLatLngBounds(), 0);
                    googleMap.animateCamera(camUpdate);
                }
            }
        }
        // This is the key used in layerMarkers, which selectDeferredPointByID needs.
        return layer.layer.getId();
    }

    /**
     * Looks up the layer's markers from the last reloadLayers. If the layer has not been drawn,
     * nothing happens.
     */
    private void selectDeferredPointByID(String layerID, String placeID, String dcrID) {
        Marker[] layerMarkerList = layerMarkers.get(layerID);
        if (layerMarkerList == null) {
            return;
        }

        Marker marker;
        marker = null;

        // A place id is matched against the tag id. Only without one is the data content record id
        // tried.
        if (placeID != null) {
            // try find marker using placeID
            for (Marker m : layerMarkerList) {
                ExploreMarkerTag emt = (ExploreMarkerTag) m.getTag();
                if (emt == null) {
                    continue;
                }

                if (emt.getID().contentEquals(placeID)) {
                    marker = m;
                    break;
                }
            }


        } else if (dcrID != null) {
            // try find marker using dcrID
            for (Marker m : layerMarkerList) {
                ExploreMarkerTag emt = (ExploreMarkerTag) m.getTag();
                if (emt == null) {
                    continue;
                }

                if (emt.getDCRID().contentEquals(dcrID)) {
                    marker = m;
                    break;
                }
            }
        }

        // An unmatched id leaves the map untouched.
        if (marker == null) {
            return;
        }

        // Only a visible marker gets its info window and card pager. The camera moves either way.
        if (marker.isVisible()) {
            // this pops up the info window
            marker.showInfoWindow();
            openSelected(marker);
        }

        LatLng loc = marker.getPosition();
        CameraPosition.Builder cp = new CameraPosition.Builder();
        cp.target(loc);
        // Zooms to 17 with no tilt and north up, centred on the marker.
        cp.zoom(17);
        cp.tilt(0);
        cp.bearing(0);
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp.build()));
    }

    private void centerMap() {
        // Sharing becomes available even when the method returns early below.
        shareButton.setEnabled(true);

        // savedState is set only in onDestroyView, so a recreated view gets its saved camera back
        // instead of centering again.
        if (savedState != null) {
            // A recreated view gets its saved camera back instead of being recentred. This path
            // returns before isBoundingValid is set.
            CameraPosition saved = savedState.getParcelable(KEY_CAMERA_POSITION);
            if ((saved != null) && (googleMap != null)) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(saved));
            }
            return;
        }
        // Needs both loaded data and the map. onMapReady and MAPDATALOADED call this again through
        // startMapCentering.
        if (!exploreMapModel.areLayersLoaded()) {
            return;
        }
        if (googleMap == null) {
            return;
        }

        GSPosition loc = exploreMapModel.getMapCenter();
        if (loc == null) {
            return;
        }
        // City-level zoom 13, flat and north up.
        CameraPosition.Builder cp = new CameraPosition.Builder();
        cp.target(new LatLng(loc.getLatitude(), loc.getLongitude()));
        cp.zoom(13);
        cp.tilt(0);
        cp.bearing(0);

        // From here on, camera idle events load layers for the visible bounds.
        isBoundingValid = true;
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp.build()));
    }


    /**
     * Turns GeoJSON polygon rings into map polygon options. The first ring is the outer boundary
     * and every later ring is added as a hole. An empty ring array yields options with no points.
     */
    private static PolygonOptions buildPolygon(GSPosition[][] rings) {
        PolygonOptions options = new PolygonOptions();

        boolean isExtern = true;
        for (GSPosition[] ring : rings) {
            ArrayList<LatLng> latLngRing = new ArrayList<>();
            for (GSPosition pos : ring) {
                LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());
                latLngRing.add(latLng);
            }

            if (isExtern) {
                options.addAll(latLngRing);
                isExtern = false;
            } else {
                options.addHole(latLngRing);
            }
        }

        return options;
    }

    private static int parseFillColor(JSONObject jobj) {
        String colorName = JSONUtils.getStringWithNull(jobj, "color", "#FF0000");
        // The colour defaults to "#FF0000". The fill alpha comes from "fill_opacity", defaulting
        // to 1.
        double alpha = jobj.optDouble("fill_opacity", 1);
        return ColorUtils.parseColor(colorName, alpha);
    }

    /**
     * Same colour key and default as the fill, but fully opaque.
     */
    private static int parseStrokeColor(JSONObject jobj) {
        String colorName = JSONUtils.getStringWithNull(jobj, "color", "#FF0000");
        return ColorUtils.parseColor(colorName, 1);
    }

    /**
     * Decides whether the select-all button is hidden and whether the filter button shows. Without
     * a category loaded, all point layers on or all off counts as everything shown. With a
     * category loaded, only all on counts. For example, A on and B off gives allOn false, so
     * select-all appears.
     */
    private void reloadControls() {
        if (exploreMapModel == null) {
            return;
        }

        if (!exploreMapModel.areLayersLoaded()) {
            return;
        }

        // With no point layers, both flags stay true.
        boolean allOn = true;
        boolean allOff = true;
        if (!exploreMapModel.hasLoadedCategory()) {
            for (ExploreMapLayer eml : exploreMapModel.getAllMapLayers()) {
                if (eml.layer.isPolygon()) {
                    continue;
                }
                allOn = allOn & eml.isSelected;
                allOff = allOff & !eml.isSelected;
            }

            // all is ON if there are either all ON, or all OFF
            allOn = allOn | allOff;
        } else {
            // with POIs loaded, only all ON counts
            for (ExploreMapLayer eml : exploreMapModel.getAllMapLayers()) {
                if (eml.layer.isPolygon()) {
                    continue;
                }
                allOn = allOn & eml.isSelected;
            }
        }

        // is the "there is an editable" layer selected?
        boolean anyEditableOn = false;
        for (ExploreMapLayer eml : exploreMapModel.getAllMapLayers()) {
            if (eml.layer.isPolygon()) {
                continue;
            }
            // When allOn is true, every point layer counts as in view whether or not it is
            // selected.
            if (!(eml.isSelected || allOn)) {
                continue;
            }
            if (eml.layer.isEditable()) {
                anyEditableOn = true;
            }
        }
        // Select-all is offered only while some but not all point layers are selected, or while a
        // category is loaded and not all are on.
        selectAllButton.setVisibility(allOn ? View.GONE : View.VISIBLE);
        filterButton.setVisibility(anyEditableOn ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives the picker every point layer in model order, then syncs its highlight. Polygon layers
     * never appear in it.
     */
    private void reloadHorizontal() {
        if (exploreMapModel == null) {
            return;
        }

        if (!exploreMapModel.areLayersLoaded()) {
            return;
        }

        ArrayList<ExploreMapLayer> result = new ArrayList<ExploreMapLayer>();
        for (ExploreMapLayer eml : exploreMapModel.getAllMapLayers()) {
            if (eml.layer.isPolygon()) {
                continue;
            }
            result.add(eml);
        }

        pickerView.setLayers(result);
        reloadHorizontalSelection();
    }

    private void reloadHorizontalSelection() {
        pickerView.synchronizeSelected();
    }

    private void showHorizontalSelection() {
        // scroll to make the selection visible
        pickerView.showSelection();
    }

    /**
     * Removes the drawn point markers whose layer id equals this layer's, ignoring case, so the
     * next reloadLayers recreates them from fresh data. Polygons are not touched.
     */
    private void flushLayerForReload(ExploreMapLayer eml) {
        if (eml == null) {
            return;
        }
        if (pointMarkers == null) {
            return;
        }

        // gather any of these markers up and remove them
        ArrayList<Integer> toDie = new ArrayList<>();
        // Keys are collected first and removed afterwards, because removing from a HashMap while
        // iterating its entry set would throw.
        for (Map.Entry<Integer, Marker> entry : pointMarkers.entrySet()) {
            ExploreMarkerTag emt = (ExploreMarkerTag) entry.getValue().getTag();
            if (emt == null) {
                continue;
            }
            if (!eml.layer.getId().equalsIgnoreCase(emt.getLayerID())) {
                continue;
            }

            // mark this for death
            toDie.add(entry.getKey());
        }

        for (Integer idx : toDie) {
            Marker doomed = pointMarkers.get(idx);
            doomed.remove();
            pointMarkers.remove(idx);
        }
    }

    /**
     * Redraws the map from the model's visible layers. It needs loaded data and a map. It creates
     * the destination pin once and keeps the address pin in step. New features get new markers,
     * features already in the cache reuse theirs, and cached markers whose ids are gone are
     * removed from the map. It also rebuilds layerMarkers and allMarkers.
     */
    private void reloadLayers() {
        if (!exploreMapModel.areLayersLoaded()) {
            return;
        }
        if (googleMap == null) {
            return;
        }

        // Created once per view, since onDestroyView nulls it.
        if (youAreHere == null) {
            GSPosition pos = exploreMapModel.getMapCenter();
            // Without a map centre, nothing at all is drawn, including layer markers.
            if (pos == null) {
                return;
            }
            LatLng terminus = new LatLng(
                    pos.getLatitude(),
                    pos.getLongitude());

            MarkerOptions options = new MarkerOptions();
            options.alpha(1.0f);
            options.position(terminus);
            options.title(exploreMapModel.getDestinationTitle());
            options.icon(PinFactory.shared.createResourcePin(R.drawable.gartavex_destination));
            // Anchored at the bottom centre so that the pin's tip sits on the location. zIndex 1
            // puts it above layer markers, which use the default.
            options.anchor(0.5f, 1);
            options.zIndex(1);
            youAreHere = googleMap.addMarker(options);
        }

        // When the model no longer has an address, its pin is removed.
        GSPosition addr = exploreMapModel.getPermanentAddressLocation();
        if (addr == null) {
            if (permanentAddress != null) {
                permanentAddress.remove();
                permanentAddress = null;
            }
        } else {
            // we have an address
            LatLng latLng = new LatLng(addr.getLatitude(), addr.getLongitude());

            if (permanentAddress != null) {
                // The coordinates are compared exactly, so any change in them replaces the pin.
                LatLng current = permanentAddress.getPosition();
                // compare the point
                if ((current.latitude != latLng.latitude) || (current.longitude != latLng.longitude)) {
                    permanentAddress.remove();
                    permanentAddress = null;
                }
            }
            if (permanentAddress == null) {
                MarkerOptions options = new MarkerOptions();
                options.alpha(1.0f);
                options.position(latLng);
                options.title(exploreMapModel.getPermanentAddressTitle());
                options.icon(PinFactory.shared.createResourcePin(R.drawable.gartavex_personal_address));
                options.anchor(0.5f, 1);
                options.zIndex(1);
                permanentAddress = googleMap.addMarker(options);
            }
        }

        // Created on first use, and again after onDestroyView has nulled them.
        if (pointMarkers == null) {
            pointMarkers = new HashMap<Integer, Marker>();
        }
        if (polygonMarkers == null) {
            polygonMarkers = new HashMap<Integer, Polygon>();
        }

        // Filled with every feature id seen in this pass. What stays in the old maps but not here
        // is deleted at the end.
        HashMap<Integer, Marker> newPointMarkers = new HashMap<Integer, Marker>();
        HashMap<Integer, Polygon> newPolygonMarkers = new HashMap<Integer, Polygon>();
        // Replaced on every pass, so it holds only layers that are currently visible.
        layerMarkers = new HashMap<String, Marker[]>();
        ArrayList<Marker> allThem = new ArrayList<>();

        for (ExploreLayer el : exploreMapModel.getVisibleLayers()) {
            ArrayList<Marker> markers = new ArrayList<Marker>();
            String type = el.getType();

            // Four layer types are drawn. A layer of any other type is stored with an empty marker
            // array.
            if (type.contentEquals("category-layer")) {
                ExploreCategoryLayer ecl = (ExploreCategoryLayer) el;

                // icon from the layer itself
                FontAwesomeIcon icon = ecl.getFontAwesomeIcon();
                int iconColor = ecl.getFontAwesomeIconColor();

                List<GSFeature> features = el.getContents();
                if (features == null) {
                    continue;
                }

                // Category markers start with the generic pin and are switched to the layer's icon
                // when the SVG pin is ready.
                BitmapDescriptor sofar = PinFactoryCache.shared.createResourcePin(R.drawable.gartavex_custom, false, false);

                // Holds only markers created in this pass. Reused markers keep the icon they
                // already have.
                ArrayList<Marker> deferredMarkers = new ArrayList<>();
                for (GSFeature feature : features) {
                    if (feature == null) {
                        continue;
                    }
                    // A marker already drawn for this feature is reused and its icon is left
                    // alone.
                    Marker searchable = pointMarkers.get(feature.getUniqueID());
                    if (searchable == null) {
                        GeoJSON geoJSON = feature.getGeometry();
                        if (geoJSON instanceof GSPoint) {
                            JSONObject jobj = feature.getProperties();
                            JSONObject dd = jobj.optJSONObject("display_details");

                            String title = "";
                            if (dd != null) {
                                title = JSONUtils.getStringWithNull(dd, "name", "");
                            }

                            GSPoint gsPoint = (GSPoint) geoJSON;
                            GSPosition pos = gsPoint.getCoordinates();

                            MarkerOptions options = new MarkerOptions();
                            LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());

                            options.alpha(1.0f);
                            options.position(latLng);
                            options.title(title);
                            options.icon(sofar);
                            searchable = googleMap.addMarker(options);
                            newPointMarkers.put(feature.getUniqueID(), searchable);
                            // The tag carries the type, icon, layer and feature, which the tap,
                            // card, favourite and detail code all read.
                            searchable.setTag(new ExploreMarkerTag(type, R.drawable.gartavex_custom, el, feature));
                            deferredMarkers.add(searchable);
                        }
                    } else {
                        // retain this
                        newPointMarkers.put(feature.getUniqueID(), searchable);
                    }
                    markers.add(searchable);

                    // Requested for each feature with the same icon and colour. Each callback
                    // applies the loaded bitmap to every marker created for this layer in this
                    // pass.
                    PinFactoryCache.shared.createSVGPin(icon, iconColor, new PinFactory.Deferred() {
                        @Override
                        public void load(BitmapDescriptor bitmapDescriptor) {
                            for (Marker m : deferredMarkers) {
                                m.setIcon(bitmapDescriptor);
                            }
                        }
                    });
                }
            } else if (type.contentEquals("custom") ||
                    type.contentEquals("data_content")) {
                // An icon name that resolves to no resource gives 0, which falls back to the
                // generic pin.
                int iconID = MapIconUtil.resourceForString(el.getIcon());
                if (iconID == 0) {
                    iconID = R.drawable.gartavex_custom;
                }

                List<GSFeature> features = el.getContents();
                if (features == null) {
                    continue;
                }

                for (GSFeature feature : features) {
                    if (feature == null) {
                        continue;
                    }
                    Marker searchable = pointMarkers.get(feature.getUniqueID());
                    if (searchable == null) {
                        GeoJSON geoJSON = feature.getGeometry();
                        if (geoJSON instanceof GSPoint) {
                            JSONObject jobj = feature.getProperties();
                            String title = null;

                            // data_content titles come from "display_details" and its "name", or
                            // "" without it. custom titles come from the top-level "name".
                            if (type.contentEquals("data_content")) {
                                JSONObject dd = jobj.optJSONObject("display_details");
                                if (dd != null) {
                                    title = JSONUtils.getStringWithNull(dd, "name", "");
                                } else {
                                    title = "";
                                }
                            } else {
                                title = JSONUtils.getStringWithNull(jobj, "name", "");
                            }

                            GSPoint gsPoint = (GSPoint) geoJSON;
                            GSPosition pos = gsPoint.getCoordinates();

                            boolean isLiked = JSONUtils.getBoolean(jobj, "is_liked", false);
                            boolean isRecommended = JSONUtils.getBoolean(jobj, "is_recommended", false);

                            // The liked and recommended flags pick a pin variant.
                            BitmapDescriptor sofar = PinFactoryCache.shared.createResourcePin(iconID, isLiked, isRecommended);

                            MarkerOptions options = new MarkerOptions();
                            LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());

                            options.alpha(1.0f);
                            options.position(latLng);
                            options.title(title);
                            options.icon(sofar);
                            searchable = googleMap.addMarker(options);
                            newPointMarkers.put(feature.getUniqueID(), searchable);
                            searchable.setTag(new ExploreMarkerTag(type, iconID, el, feature));
                        }
                    } else {
                        // retain this
                        newPointMarkers.put(feature.getUniqueID(), searchable);
                    }
                    markers.add(searchable);
                }
            } else if (type.contentEquals("commute_radius")) {
                List<GSFeature> features = el.getContents();
                if (features == null) {
                    continue;
                }

                for (GSFeature feature : features) {
                    if (feature == null) {
                        continue;
                    }
                    // Polygons use their own cache, keyed by the same feature unique ids.
                    Polygon searchable = polygonMarkers.get(feature.getUniqueID());
                    if (searchable == null) {
                        GeoJSON geoJSON = feature.getGeometry();
                        if (geoJSON instanceof GSPolygon) {
                            GSPolygon gsPolygon = (GSPolygon) geoJSON;
                            GSPosition[][] rings = gsPolygon.getCoordinates();

                            PolygonOptions options = buildPolygon(rings);
                            int fillColor = parseFillColor(feature.getProperties());
                            options.fillColor(fillColor);
                            int strokeColor = parseStrokeColor(feature.getProperties());
                            options.strokeColor(strokeColor);
                            // Drawn with no outline until tapped. The polygon must be clickable
                            // for the polygon click listener to fire.
                            options.strokeWidth(0);
                            options.clickable(true);

                            Polygon poly = googleMap.addPolygon(options);
                            newPolygonMarkers.put(feature.getUniqueID(), poly);
                            // Polygons carry icon id 0 in their tag.
                            poly.setTag(new ExploreMarkerTag(type, 0, el, feature));
                        }
                    } else {
                        // retain this
                        newPolygonMarkers.put(feature.getUniqueID(), searchable);
                    }
                }
            } else if (type.contentEquals("area_tour")) {
                List<GSFeature> features = el.getContents();
                if (features == null) {
                    continue;
                }

                for (GSFeature feature : features) {
                    if (feature == null) {
                        continue;
                    }
                    Marker searchable = pointMarkers.get(feature.getUniqueID());
                    if (searchable == null) {
                        GeoJSON geoJSON = feature.getGeometry();
                        if (geoJSON instanceof GSPoint) {
                            JSONObject jobj = feature.getProperties();
                            String name = JSONUtils.getStringWithNull(jobj, "name");
                            // A tour stop shows its "order" number, or 0 if missing, in a pin
                            // coloured by "color", which defaults to "#1F1F1F".
                            int seqIdx = jobj.optInt("order");
                            String colorName = JSONUtils.getStringWithNull(jobj, "color", "#1F1F1F");

                            int color = ColorUtils.parseColor(colorName, 1);
                            GSPoint gsPoint = (GSPoint) geoJSON;
                            GSPosition pos = gsPoint.getCoordinates();

                            boolean isLiked = JSONUtils.getBoolean(jobj, "is_liked", false);
                            boolean isRecommended = JSONUtils.getBoolean(jobj, "is_recommended", false);
                            BitmapDescriptor sofar = PinFactoryCache.shared.createIndexPin(seqIdx, color, isLiked, isRecommended);

                            MarkerOptions options = new MarkerOptions();
                            LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());

                            options.alpha(1.0f);
                            options.position(latLng);
                            options.title(name);
                            options.icon(sofar);
                            searchable = googleMap.addMarker(options);
                            newPointMarkers.put(feature.getUniqueID(), searchable);
                            searchable.setTag(new ExploreMarkerTag(type, R.drawable.gartavex_custom, el, feature));
                        }
                    } else {
                        // retain this
                        newPointMarkers.put(feature.getUniqueID(), searchable);
                    }
                    markers.add(searchable);
                }
            }
            // The layer's markers are stored under its id and added to the flat list used by
            // openSelected.
            allThem.addAll(markers);
            Marker[] them = markers.toArray(new Marker[markers.size()]);
            layerMarkers.put(el.getId(), them);
        }
        allMarkers = allThem.toArray(new Marker[allThem.size()]);

        // after reload, anything that was not matched
        // is now forcefully annihilated
        for (Map.Entry<Integer, Polygon> entry : polygonMarkers.entrySet()) {
            // For example, if the cache held ids {1, 2, 3} and this pass drew {2, 3, 4}, polygon 1
            // is removed from the map here and 4 was added above.
            if (newPolygonMarkers.get(entry.getKey()) == null) {
                // this was in the cache, but is no longer, delete
                entry.getValue().remove();
            }
        }
        polygonMarkers = newPolygonMarkers;

        // after reload, anything that was not matched
        // is now forcefully annihilated
        for (Map.Entry<Integer, Marker> entry : pointMarkers.entrySet()) {
            // Point markers follow the same rule: any cached id missing from this pass is removed
            // from the map.
            if (newPointMarkers.get(entry.getKey()) == null) {
                // this was in the cache, but is no longer, delete
                entry.getValue().remove();
            }
        }
        pointMarkers = newPointMarkers;
    }

    /**
     * Run on "Notification.LayersVisibilityChanged". It redraws the markers first, then rebuilds
     * the picker.
     */
    public void setSelectedLayers() {
        reloadLayers();
        reloadHorizontal();
    }


    /**
     * Opens the polygon layer screen. With several polygon layers, it opens the layers list. With
     * exactly one, it opens that layer's filter screen by type. With none, or with no work order
     * id, it does nothing.
     */
    private void doSelectLayers() {
        if (!exploreMapModel.areLayersLoaded()) {
            return;
        }

        int mapIdent = exploreMapModel.getWorkOrderID();
        if (mapIdent == 0) {
            return;
        }

        // count the number of polygons
        int numPolys = 0;
        ExploreMapLayer oneAtATime = null;
        // Counts polygon layers and keeps the last one, which is the only one when the count is 1.
        for (ExploreMapLayer eml : exploreMapModel.getAllMapLayers()) {
            if (eml.layer.isPolygon()) {
                numPolys++;
                oneAtATime = eml;
            }
        }
        if (numPolys == 0) {
            return;
        }
        if (numPolys > 1) {
            Bundle bundle = new Bundle();
            bundle.putInt("mapIdent", mapIdent);
            Intent intent = new Intent(getActivity(), ExploreLayersActivity.class);
            intent.putExtras(bundle);

            // Launched through the activity, so the REQUEST_SELECTLAYERS result goes to the
            // hosting activity.
            getActivity().startActivityForResult(intent, Constants.REQUEST_SELECTLAYERS);
            return;
        }

        // get the layer type
        String layerType = oneAtATime.layer.getType();
        String layerID = oneAtATime.layer.getId();

        // A single commute layer opens its filter with "showVisible" set. Data and category layers
        // open the data content filter. Other types do nothing.
        if (layerType.equalsIgnoreCase("commute_radius")) {
            Intent intent = new Intent(getActivity(), FilterCommuteActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("mapIdent", mapIdent);
            bundle.putString("layerID", layerID);
            bundle.putBoolean("showVisible", true);
            intent.putExtras(bundle);

            startActivity(intent);
        } else if (layerType.equalsIgnoreCase("data_content") ||
                layerType.equalsIgnoreCase("category-layer")) {
            Intent intent = new Intent(getActivity(), FilterDataContentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("mapIdent", mapIdent);
            bundle.putString("layerID", layerID);
            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    /**
     * Chooses which editable point layer to filter. It uses the same all-on or all-off rule as
     * reloadControls, except that with a category loaded only selected layers count. No candidates
     * does nothing, one opens directly, and several show a picker dialog.
     */
    private void doFilterLayer() {
        if (!exploreMapModel.areLayersLoaded()) {
            return;
        }

        // do a global check on the filterbility of the selected layers
        List<ExploreMapLayer> allLayers = exploreMapModel.getAllMapLayers();
        boolean allOn = true;
        boolean allOff = true;

        if (!exploreMapModel.hasLoadedCategory()) {
            for (ExploreMapLayer eml : allLayers) {
                if (eml.layer.isPolygon()) {
                    continue;
                }
                allOn = allOn & eml.isSelected;
                allOff = allOff & !eml.isSelected;
            }
            allOn = allOn | allOff;
        } else {
            // with POIs loaded, only the selected layers count
            allOn = false;
        }

        final List<ExploreMapLayer> selLayers = new ArrayList<ExploreMapLayer>();
        for (ExploreMapLayer eml : allLayers) {
            if (eml.layer.isPolygon()) {
                continue;
            }
            // When allOn is true, every editable point layer is a candidate whether or not it is
            // selected.
            if (!allOn && !eml.isSelected) {
                continue;
            }
            if (!eml.layer.isEditable()) {
                continue;
            }
            selLayers.add(eml);
        }

        // if no layers to select, exit
        if (selLayers.size() < 1) {
            return;
        }

        // if single layer, move directly on
        if (selLayers.size() == 1) {
            // With one candidate, doFilterInternal is called with toOpen true. A dialog pick
            // passes false.
            selectedLayer = selLayers.get(0);
            doFilterInternal(true);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_select_layer);
        int layerIndex = 0;
        String items[] = new String[selLayers.size()];
        for (ExploreMapLayer eml : selLayers) {
            // The dialog rows keep the order of selLayers, so `which` indexes into it.
            items[layerIndex++] = eml.layer.getName();
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedLayer = selLayers.get(which);
                doFilterInternal(false);
            }
        });
        builder.show();
    }


    /**
     * @param toOpen whether the commute filter is opened with "showVisible" set
     */
    private void doFilterInternal(boolean toOpen) {
        if (selectedLayer == null) {
            return;
        }

        MapLayer layer = selectedLayer.layer;

        // A work order id of 0 opens nothing.
        int mapIdent = exploreMapModel.getWorkOrderID();
        if (mapIdent == 0) {
            return;
        }

        String layerType = layer.getType();
        // data_content opens the data content filter and commute_radius opens the commute filter.
        // Other types, including category-layer, open nothing here.
        if (layerType.contentEquals("data_content")) {
            Intent intent = new Intent(getActivity(), FilterDataContentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("mapIdent", mapIdent);
            bundle.putString("layerID", layer.getId());
            intent.putExtras(bundle);

            startActivity(intent);
        } else if (layerType.contentEquals("commute_radius")) {
            Intent intent = new Intent(getActivity(), FilterCommuteActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("mapIdent", mapIdent);
            bundle.putString("layerID", layer.getId());
            if (toOpen) {
                bundle.putBoolean("showVisible", true);
            }
            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    /**
     * Shares the map's public link.
     */
    private void doShare() {
        if (!exploreMapModel.areLayersLoaded()) {
            return;
        }

        String url = exploreMapModel.getPublicLink();

        // A model without a public link shares nothing.
        if (url != null) {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, url);
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            startActivity(Intent.createChooser(i, getString(R.string.share_dialog_title)));
        }
    }

    /**
     * Shows a toast with the polygon's "contour" value followed by the minutes label, if there is
     * one. Then it clears every polygon outline and outlines the tapped one with a width of
     * density pixels, for example 3.0 at 480 dpi.
     */
    private void showPolygonDetails(Polygon polygon) {
        // show the property in a toast!
        ExploreMarkerTag emt = (ExploreMarkerTag) polygon.getTag();
        if (emt == null) {
            return;
        }

        GSFeature gsFeature = emt.getTagData();
        String contour = JSONUtils.getStringWithNull(gsFeature.getProperties(), "contour");
        if (contour != null) {
            String minsFirstUpper = getResources().getString(R.string.label_minutes);
            String message = contour + " " + minsFirstUpper;
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }

        // Only one polygon is highlighted at a time.
        for (Polygon p : polygonMarkers.values()) {
            p.setStrokeWidth(0);
        }
        polygon.setStrokeWidth(density);
    }

    /**
     * Fills the card pager with every tagged marker inside the visible region, in layer order, and
     * starts it at the tapped marker. A tapped marker outside the region is appended at the end.
     * Markers are matched by feature unique id.
     */
    private void openSelected(Marker marker) {
        if (marker == null) {
            return;
        }

        // Cancels the close scheduled by the previous info window closing, so tapping straight
        // from one marker to another keeps the pager open.
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }

        // track which marker was clicked
        ExploreMarkerTag selected = (ExploreMarkerTag) marker.getTag();
        analyticsTrack("Tap Map Marker", selected.getAnalytics());

        if (allMarkers == null) {
            setSelected(marker, new Marker[]{marker});
        } else {
            ArrayList<Marker> markers = new ArrayList<>();

            VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
            LatLngBounds bounds = vr.latLngBounds;
            boolean included = false;
            for (Marker m : allMarkers) {
                ExploreMarkerTag emt = (ExploreMarkerTag) m.getTag();
                LatLng latLng = m.getPosition();
                if (bounds.contains(latLng)) {
                    if (m.getTag() != null) {
                        markers.add(m);
                        // Marks the tapped feature as already present, so it is not added twice.
                        if (emt.getTagData().getUniqueID() == selected.getTagData().getUniqueID()) {
                            included = true;
                        }
                    }
                }
            }
            if (!included) {
                markers.add(marker);
            }

            setSelected(marker, markers.toArray(new Marker[markers.size()]));
        }
    }

    /**
     * Loads the card pager and, 100 ms later, scrolls it to the card whose feature unique id
     * matches startWith. The camera is left where it is. An empty array hides the pager instead.
     */
    private void setSelected(Marker startWith, Marker[] markers) {
        GSFeature gsFeature = ((ExploreMarkerTag) startWith.getTag()).getTagData();
        int uniqueID = gsFeature.getUniqueID();

        // inRabbitHole blocks reactions while the adapter changes. ignoreNextSelect, which stays
        // set after this method returns, swallows the page callback caused by the reset.
        inRabbitHole = true;
        ignoreNextSelect = true;

        if (markers.length == 0) {
            detailsContainer.setVisibility(View.GONE);
            detailsContainerVisible = false;
        } else {
            detailsContainer.setVisibility(View.VISIBLE);
            detailsContainerVisible = true;
        }

        detailsAdapter.updateMarkers(markers);

        // Only inRabbitHole is cleared here. ignoreNextSelect is cleared by that swallowed
        // callback or by the delayed scroll below.
        inRabbitHole = false;

        // scroll the pager to the selected marker after a short delay
        TimeService2.shared.delay(100, () -> {
            // Runs after this method has returned. It finds the index of the tapped feature in the
            // array that was passed in.
            for (int i = 0; i < markers.length; ++i) {
                ExploreMarkerTag emt = (ExploreMarkerTag) markers[i].getTag();
                if (emt == null) {
                    continue;
                }
                GSFeature geoJSON = emt.getTagData();
                if (geoJSON == null) {
                    continue;
                }

                if (geoJSON.getUniqueID() == uniqueID) {
                    // ignoreNextSelect is cleared and inRabbitHole is set, so the scroll's page
                    // callback reaches selectMarkerAtIndex, which returns without moving the
                    // camera.
                    inRabbitHole = true;
                    ignoreNextSelect = false;
                    detailsPager.setCurrentItem(i, true);
                    inRabbitHole = false;
                    break;
                }
            }
        });
    }

    /**
     * Reacts to the user swiping to a card: it opens that marker's info window, pans the camera to
     * it and reports the selection through sendEvent with 2500.
     */
    private void selectMarkerAtIndex(int index) {
        if (inRabbitHole) {
            return;
        }

        Marker[] markers = detailsAdapter.getMarkers();
        if (markers == null) {
            return;
        }
        // An index outside the current card array is ignored.
        if ((index < 0) || (index >= markers.length)) {
            return;
        }

        // Stops closeMarker from scheduling a pager close for any info-window close this call
        // causes.
        inOtherRabbitHole = true;

        Marker marker = markers[index];
        marker.showInfoWindow();

        // move the map to show this point
        LatLng latLng = marker.getPosition();
        CameraUpdate camUpdate = CameraUpdateFactory.newLatLng(latLng);
        googleMap.animateCamera(camUpdate);

        ExploreMarkerTag emt = (ExploreMarkerTag) marker.getTag();
        sendEvent.trigger(2500,
                () -> {
                    analyticsTrack("Select Map Marker", emt.getAnalytics());
                }
        );
        inOtherRabbitHole = false;
    }


    /**
     * Schedules the card pager to close 250 ms after an info window closes, unless a close is
     * already pending. openSelected cancels it when the user taps another marker.
     */
    private void closeMarker() {
        if (inOtherRabbitHole) {
            // no event on the close, if we requested it!
            return;
        }
        if (closeTimer == null) {
            closeTimer = TimeService2.shared.delay(250,
                    new Runnable() {
                        public void run() {
                            closeTimer = null;
                            closeDetailContainer();
                        }
                    });
        }
    }

    /**
     * Closes the pager when the marker of the current card is outside the visible region.
     */
    private void closeAllMarkersIfOutOfBounds() {
        Marker[] markers = detailsAdapter.getMarkers();
        int where = detailsPager.getCurrentItem();
        if ((where < 0) || (where >= markers.length)) {
            return;
        }
        Marker marker = markers[where];
        VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
        LatLngBounds bounds = vr.latLngBounds;
        if (!bounds.contains(marker.getPosition())) {
            closeAllMarkers();
        }
    }

    /**
     * Cancels any delayed close, hides the current card's info window without scheduling another
     * close, and closes the pager immediately.
     */
    private void closeAllMarkers() {
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }

        Marker[] markers = detailsAdapter.getMarkers();
        if (markers == null) {
            return;
        }

        int where = detailsPager.getCurrentItem();
        if ((where < 0) || (where >= markers.length)) {
            return;
        }
        Marker marker = markers[where];

        inOtherRabbitHole = true;
        marker.hideInfoWindow();
        inOtherRabbitHole = false;

        closeDetailContainer();
    }

    /**
     * Hides and empties the card pager, then asks the model for layers within the current view,
     * since camera idle skipped that while the pager was open.
     */
    private void closeDetailContainer() {
        detailsContainer.setVisibility(View.GONE);
        detailsContainerVisible = false;

        detailsAdapter.updateMarkers(null);

        VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
        LatLngBounds bounds = vr.latLngBounds;
        if (exploreMapModel != null) {
            exploreMapModel.loadLayers(bounds);
        }
    }


    /**
     * Rebuilds the marker's pin with the liked flag set to the new state, reports a favourite or
     * unfavourite event, and stores the change in the model. Tour stops keep their number and
     * colour. Other markers get the resource pin for their tag's icon id, which is the generic pin
     * for category markers.
     */
    private void favoriteDetail(Marker marker, boolean checked) {
        ExploreMarkerTag emt = (ExploreMarkerTag) marker.getTag();
        if (emt == null) {
            //"You are here"
            return;
        }

        String tagType = emt.getTagType();
        JSONObject properties = emt.getTagData().getProperties();

        BitmapDescriptor sofar;
        if (tagType.equalsIgnoreCase("area_tour")) {
            int seqIdx = properties.optInt("order");
            String colorName = JSONUtils.getStringWithNull(properties, "color", "#1F1F1F");
            int color = ColorUtils.parseColor(colorName, 1);

            boolean isRecommended = JSONUtils.getBoolean(properties, "is_recommended", false);
            sofar = PinFactoryCache.shared.createIndexPin(seqIdx, color, checked, isRecommended);
        } else {
            int iconID = emt.getIconID();
            boolean isRecommended = JSONUtils.getBoolean(properties, "is_recommended", false);
            sofar = PinFactoryCache.shared.createResourcePin(iconID, checked, isRecommended);
        }
        marker.setIcon(sofar);

        emt = (ExploreMarkerTag) marker.getTag();
        Properties analytics = emt.getAnalytics();
        // The event reuses the tag's analytics properties with "is_liked" set to the new state.
        analytics.put("is_liked", checked);

        String eventType;
        if (checked) {
            eventType = "Favorite Explore Map Marker";
        } else {
            eventType = "Unfavorite Explore Map Marker";
        }
        analyticsTrack(eventType, analytics);

        // The model is updated after the icon, using the layer id and feature from the tag.
        exploreMapModel.setFavorite(emt.getLayerID(), emt.getTagData(), checked);
    }

    /**
     * Opens the detail screen for a card's marker. It needs a non-zero work order id and a tag,
     * and returns early for records marked "is_deleted". The screen opened depends on the tag
     * type.
     */
    private void openSummaryDetail(ExploreMarkerTag selected) {
        int mapIdent = exploreMapModel.getWorkOrderID();
        if (mapIdent == 0) {
            return;
        }

        if (selected == null) {
            //"You are here"
            return;
        }

        String tagType = selected.getTagType();
        JSONObject properties = selected.getTagData().getProperties();
        if (properties.optBoolean("is_deleted")) {
            return;
        }

        // Features whose geometry is not a point fail the cast and leave the camera where it is.
        try {
            GSPoint gsPoint = (GSPoint) selected.getTagData().getGeometry();
            GSPosition pos = gsPoint.getCoordinates();
            LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());

            // center in the map
            CameraUpdate camUpdate = CameraUpdateFactory.newLatLng(latLng);
            googleMap.animateCamera(camUpdate);
        } catch (Throwable t) {
        }


        if (tagType.contentEquals("data_content") ||
                tagType.contentEquals("category-layer")) {
            Bundle bundle = new Bundle();
            bundle.putInt("mapIdent", mapIdent);
            bundle.putString("layerID", selected.getLayerID());

            JSONObject displayDetails = properties.optJSONObject("display_details");
            // With "display_details", the url comes from there and the id from the feature JSON's
            // "id". Without it, both come from the properties, with the record id under
            // "data_content_record_id". No url opens nothing.
            if (displayDetails != null) {
                String url = JSONUtils.getStringWithNull(displayDetails, "url");
                if (url == null) {
                    return;
                }
                bundle.putString("url", url);
                bundle.putInt("tagID", selected.getTagData().getJSON().optInt("id"));
            } else {
                String url = JSONUtils.getStringWithNull(properties, "url");
                if (url == null) {
                    return;
                }
                bundle.putString("url", url);
                bundle.putInt("tagID", properties.optInt("data_content_record_id"));
            }
            Intent intent = new Intent(getActivity(), ExploreWebViewActivity.class);
            intent.putExtras(bundle);

            getActivity().startActivity(intent);
        }

        // Custom points open the gallery screen when the properties contain a "gallery" object,
        // and the detail screen otherwise. The properties go along as a JSON string with the
        // current zoom.
        if (tagType.contentEquals("custom")) {
            Bundle bundle = new Bundle();

            GSPoint gsPoint = (GSPoint) selected.getTagData().getGeometry();
            bundle.putDouble("latitude", gsPoint.getCoordinates().getLatitude());
            bundle.putDouble("longitude", gsPoint.getCoordinates().getLongitude());

            bundle.putString("type", tagType);
            bundle.putInt("mapIdent", mapIdent);
            bundle.putString("layerID", selected.getLayerID());
            bundle.putInt("tagID", properties.optInt("id"));
            bundle.putInt("icon", selected.getIconID());
            bundle.putFloat("zoom", googleMap.getCameraPosition().zoom);
            bundle.putString("data", properties.toString());

            bundle.putString("marker_type", selected.getLayerType());
            bundle.putString("marker_id", selected.getID());

            Intent intent;
            if (properties.optJSONObject("gallery") == null) {
                intent = new Intent(getActivity(), ExploreDetailActivity.class);
            } else {
                intent = new Intent(getActivity(), ExploreGalleryActivity.class);
            }
            intent.putExtras(bundle);

            getActivity().startActivity(intent);
        }

        // Tour stops pass the same extras as custom points, except the icon id, plus their order
        // number and parsed colour.
        if (tagType.contentEquals("area_tour")) {
            int seqIdx = properties.optInt("order");
            String colorName = JSONUtils.getStringWithNull(properties, "color", "#1F1F1F");
            int color = ColorUtils.parseColor(colorName, 1);

            Bundle bundle = new Bundle();

            GSPoint gsPoint = (GSPoint) selected.getTagData().getGeometry();
            bundle.putDouble("latitude", gsPoint.getCoordinates().getLatitude());
            bundle.putDouble("longitude", gsPoint.getCoordinates().getLongitude());

            bundle.putString("type", tagType);
            bundle.putInt("mapIdent", mapIdent);
            bundle.putString("layerID", selected.getLayerID());
            bundle.putInt("tagID", properties.optInt("id"));

            bundle.putInt("index", seqIdx);
            bundle.putInt("color", color);

            bundle.putFloat("zoom", googleMap.getCameraPosition().zoom);
            bundle.putString("data", properties.toString());

            Intent intent;
            if (properties.optJSONObject("gallery") == null) {
                intent = new Intent(getActivity(), ExploreDetailActivity.class);
            } else {
                intent = new Intent(getActivity(), ExploreGalleryActivity.class);
            }
            intent.putExtras(bundle);

            getActivity().startActivity(intent);
        }
    }

    /**
     * Starts at most one provider card dispatch at a time. The Caller lends it this fragment's
     * activity and analytics, clears resultDispatch when done, and routes failures to
     * handleNetworkError without a retry.
     */
    private void openProviderCard(Result result, StartCardView startCard) {
        if (resultDispatch != null) {
            return;
        }

        int mapIdent = exploreMapModel.getWorkOrderID();
        resultDispatch = new ResultDispatch(result, startCard, mapIdent,
                new ResultDispatch.Caller() {
                    @Override
                    public Activity getActivity() {
                        return ExploreFragment.this.getActivity();
                    }

                    @Override
                    public void analyticsTrack(String category, Properties properties) {
                        ((BaseActivity)getActivity()).analyticsTrack(category, properties);
                    }

                    @Override
                    public void done() {
                        resultDispatch = null;
                    }

                    @Override
                    public void failure(NetworkError error) {
                        handleNetworkError(error, null);
                    }
                }
        );
    }


    @Override
    public void onStart() {
        super.onStart();
        // MapView needs each lifecycle call forwarded to it.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        // On return to the fragment, a model that is missing or failed to initialise is fetched
        // again.
        if ((exploreMapModel == null) || exploreMapModel.mapInitializationError()) {
            obtainMapModel(exploreMapModelID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // mapView is null if onCreateView has not run, and then nothing is saved for it.
        if (mapView != null) {
            Bundle mapViewSaveState = new Bundle();
            mapView.onSaveInstanceState(mapViewSaveState);
            outState.putBundle("mapViewSaveState", mapViewSaveState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }



    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        // The camera is captured before the map is destroyed, so centerMap can restore it in the
        // next view.
        savedState = new Bundle();
        if (googleMap != null) {
            savedState.putParcelable(KEY_CAMERA_POSITION, googleMap.getCameraPosition());
        }

        // close the sheet in case it is floating around
        if (exploreSheetFragment != null) {
            // An open drawer sheet is dismissed along with the view.
            exploreSheetFragment.dismiss();
            exploreSheetFragment = null;
        }

        super.onDestroyView();
        // MapView's destroy is forwarded here because it belongs to the view.
        mapView.onDestroy();


        youAreHere = null;
        permanentAddress = null;
        // Resetting these makes the next view recreate every marker and polygon and run centering
        // again, which then restores the saved camera.
        wasMapCentered = false;
        pointMarkers = null;
        polygonMarkers = null;

        googleMap = null;

        if (resultDispatch != null) {
            // A running card dispatch is unregistered so its callbacks stop with the view.
            resultDispatch.unregister();
            resultDispatch = null;
        }
    }

}
