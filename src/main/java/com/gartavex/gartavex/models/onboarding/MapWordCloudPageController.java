/*
 * Runs the onboarding step where the user picks themes for a work order from a word cloud shown
 * beside a map centred on its destination. start loads the work order profile once and caches it
 * in profile, then loadWorkOrderProfile fills the cloud with the available themes and the
 * selection. The finish button calls handleFinish, which saves the selection, posts it as the
 * profile's selected themes, and moves to the next page after a delay whatever the result. The
 * abbreviated flag hides the icon and the map prompt.
 */
package com.gartavex.gartavex.models.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.gartavex.gartavex.Configuration;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.onboarding.OnboardingPage;
import com.gartavex.gartavex.data.onboarding.WorkOrderProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.view.GartavexIconView;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.onboarding.OnboardingMapView;
import com.gartavex.gartavex.view.onboarding.WordCloudView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapWordCloudPageController implements OnboardingPageController {
    private boolean abbreviated;
    private OnboardingPage page;
    private OnboardingPageController.Delegate delegate;
    private OnboardingEngine engine;
    /**
     * Cached after the first successful fetch, so a later start reuses it without a request.
     */
    private WorkOrderProfile profile;

    private String next;

    private OnboardingMapView mapView;
    private WordCloudView wordCloud;
    /**
     * Null until the first profile load or save; after that, the server's selected themes no
     * longer replace the user's choice.
     */
    private List<String> selectedWords;
    private SubmitButton button;

    public MapWordCloudPageController(OnboardingPage page, OnboardingEngine engine, boolean abbreviated) {
        super();

        this.abbreviated = abbreviated;
        this.page = page;
        this.engine = engine;
    }

    @Override
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View start(final Context context, boolean modal, OnboardingPickerDelegate pickerDelegate) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.onboarding_mapwordpicker, null);

        mapView = (OnboardingMapView)view.findViewById(R.id.mapView);
        wordCloud = (WordCloudView)view.findViewById(R.id.wordCloud);
        button = (SubmitButton)view.findViewById(R.id.finishButton);

        GartavexIconView gartavexIcon = (GartavexIconView)view.findViewById(R.id.gartavexIcon);
        if ((!Configuration.shared.isGartavexApp) || (abbreviated))
            gartavexIcon.setVisibility(View.INVISIBLE);

        if (abbreviated) {
            view.findViewById(R.id.mapCardPrompt).setVisibility(View.GONE);
        }

        GSPosition point = engine.getWorkOrder().getDestinationPoint();
        // The map is centred on the work order's destination at zoom 12.
        mapView.setMap(null, point, 12.0F);

        if (profile == null) {
            // The cloud starts empty and shows the themes only once the profile arrives.
            wordCloud.setSelectedWords(null);
            wordCloud.setWords(new ArrayList<String>());
            String request = "work-orders/" + engine.getWorkOrder().getId() + "/profile";

            Network.shared.request("GET", request, true, false, new Network.Callback() {
                @Override
                public void success(int code, Object data) {
                    // Any response that is not a JSON object is ignored, leaving the cloud empty.
                    if (!(data instanceof JSONObject))
                        return;

                    JSONObject jsonObject = (JSONObject)data;
                    // The profile is cached before the null check, so a start after onDestroy
                    // still gets it without fetching.
                    profile = new WorkOrderProfile(jsonObject);

                    if (wordCloud == null)
                        return;
                    loadWorkOrderProfile();
                }

                @Override
                public void failure(NetworkError error) { }
            });
        } else
            loadWorkOrderProfile();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleFinish();
            }
        });

        return view;
    }

    /**
     * Needs profile and wordCloud to be non-null; both callers check them first.
     */
    private void loadWorkOrderProfile() {
        if (selectedWords == null)
            selectedWords = profile.getSelectedThemes();
        wordCloud.setWords(profile.getAvailableThemes());
        wordCloud.setSelectedWords(selectedWords);
    }

    private void saveState() {
        selectedWords = wordCloud.getSelectedWords();
    }

    private void handleFinish() {
        if (delegate != null)
            delegate.pageControllerShowThinking(this);

        // The selection is read from the cloud before the body is built, so the post sends what is
        // currently selected.
        saveState();

        button.setEnabled(false);
        button.setSelected(true);

        try {
            JSONObject body = new JSONObject();
            JSONArray array = new JSONArray();
            for (String keyword : selectedWords) {
                array.put(keyword);
            }

            body.put("selected_themes", array);

            String request = "work-orders/" + engine.getWorkOrder().getId() + "/profile";

            // Success and failure both move on, so a failed save does not hold the user on this
            // page.
            Network.shared.request("POST", request, true, body, new Network.Callback() {
                @Override
                public void success(int code, Object data) {
                    gotoNextPage();
                }

                @Override
                public void failure(NetworkError error) {
                    gotoNextPage();
                }
            });
        } catch (Exception je) {
            gotoNextPage();
        }
    }

    private void gotoNextPage() {
        // Waits 1000 ms, then evaluates the page's destination, stores it in next and asks the
        // delegate to open it.
        TimeService2.shared.delay(1000, new Runnable() {
            @Override
            public void run() {
                next = engine.evaluateString(page.getCannedType().getDestination());
                if (delegate != null)
                    delegate.pageControllerOpenPage(MapWordCloudPageController.this, next);
            }
        });
    }

    @Override
    public String nextPage() {
        // Null until the delayed navigation in gotoNextPage has run.
        return next;
    }

    @Override
    public OnboardingPage currentPage() {
        return page;
    }

    /**
     * Needs start to have run first, since mapView is only set there.
     */
    @Override
    public void onCreate() { mapView.onCreate(null); }

    @Override
    public void onDestroy() {
        // The map is told to destroy itself before its reference and the other views are dropped.
        mapView.onDestroy();
        mapView = null;
        wordCloud = null;
        button = null;
    }

    @Override
    public void refreshNext() { }

    @Override
    public void savePage() { }

    @Override
    public boolean atEnd() {
        return false;
    }
}
