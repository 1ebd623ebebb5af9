/*
 * Shows a guide page: hero background, logo or title, tagline, a list of linked subsections and a
 * favorite toggle. The guide either arrives as JSON text in the "endpoint" extra or is loaded by
 * "guide_id" through GuideModel. Each guide the model publishes is drawn through openGuideData and
 * populate. The favorite button stays hidden unless the feature store reports the favorites
 * feature, and its selection follows the model's favorite LiveData. Taps on subsections and on the
 * favorite button send analytics built from getScreenProperties.
 */
package com.gartavex.gartavex.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.GuideModel;
import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.data.providers.GuideData;
import com.gartavex.gartavex.data.providers.ProviderSubsection;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.GartavexSVGImageView;
import com.gartavex.gartavex.view.images.ScaledImageView;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.text.ResizableTextView;
import com.segment.analytics.Properties;

import org.json.JSONObject;
import org.json.JSONTokener;

public class GuideActivity extends BaseNetworkActivity {
    private GuideModel model;
    private AnimatedImageView backgroundView;
    private ScaledImageView logoImage;
    private LabelView logoText;
    private LabelView titleLabel;
    private ImageButton favoriteButton;
    private ViewGroup subcategories;
    /**
     * Color applied to the tagline and logo text; openGuideData resets it from each guide it
     * draws.
     */
    private int guideTitleColor;

    private LayoutInflater inflater;
    private float density;
    private float scaleDensity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView, before the window's views exist.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        backgroundView = (AnimatedImageView)findViewById(R.id.backgroundImage);
        logoImage = (ScaledImageView)findViewById(R.id.logoImage);
        logoText = (LabelView)findViewById(R.id.logoText);
        titleLabel = (LabelView)findViewById(R.id.titleLabel);
        subcategories = (ViewGroup)findViewById(R.id.subcategories);
        favoriteButton = (ImageButton)findViewById(R.id.favoriteButton);

        model = new ViewModelProvider(this).get(GuideModel.class);
        addFailureObserver(model);
        model.getGuideLiveData().observe(this, new Observer<GuideData>() {
            @Override
            public void onChanged(GuideData guideData) {
                openGuideData(guideData);
            }
        });
        openGuideData(model.getGuideLiveData().getValue());

        // The button starts hidden. Only a policy whose feature set has the hasFavorites bit shows
        // it; a null policy or a network failure leaves it hidden.
        favoriteButton.setVisibility(ImageButton.GONE);
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void success(WorkOrderPolicy inPolicy) {
                if (inPolicy == null)
                    return;

                if ((inPolicy.getFeatureSet() & WorkOrderFeatures.hasFavorites) != 0)
                    favoriteButton.setVisibility(ImageButton.VISIBLE);
            }

            @Override
            public void failure(NetworkError error) {

            }
        });

        model.getFavoriteData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                favoriteButton.setSelected(aBoolean);
            }
        });
        // Matches the button to the model's current favorite state before any update arrives.
        favoriteButton.setSelected(model.getFavoriteData().getValue());

        // Any failure while reading the extras closes the screen, for example no extras at all, an
        // "endpoint" that is not a JSON object, or a guide that fails to build.
        try {
            Bundle extras = getIntent().getExtras();
            String endpoint = extras.getString("endpoint");
            if (endpoint == null) {
                String id = extras.getString("guide_id");
                model.loadGuideID(id);
            } else {
                JSONTokener tokener = new JSONTokener(endpoint);
                JSONObject inner = (JSONObject)tokener.nextValue();
                GuideData guide = new GuideData(inner);
                int textColor = guide.getTitleColor();
                // A "textColor" extra takes precedence over the guide's own title color; a
                // mismatch is only logged.
                guideTitleColor = extras.getInt("textColor", textColor);
                if (guideTitleColor != textColor)
                    Log.d("Gartavex", "Guide color does not match");
                model.loadGuideData(guide);
            }
        } catch(Throwable ignored) {
            finish();
        }
    }

    @Override
    protected Properties getScreenProperties() {
        GuideData data = model.getGuideLiveData().getValue();

        Properties p = new Properties();
        if (data != null) {
            try {
                p.put("guide_page_id", data.getId());
                p.put("guide_name", data.getTitle());
            } catch(Throwable ignored) {  }
        }
        return p;
    }

    private void openGuideData(GuideData guide) {
        if (guide == null)
            return;

        guideTitleColor = guide.getTitleColor();

        populate(guide);
    }

    /**
     * Rebuilds the whole page from one guide. It can run again on every update because the
     * subsection rows are cleared before new rows are added.
     */
    private void populate(GuideData guide) {
        GartavexMediaFile heroMedia = guide.getMedia().get("hero");
        backgroundView.setMedia(heroMedia);

        // Logo precedence: a "logo" media image, else the non-empty title shown as text, else
        // neither.
        GartavexMediaFile logoMedia = guide.getMedia().get("logo");
        if (logoMedia != null) {
            logoImage.setVisibility(View.VISIBLE);
            logoText.setVisibility(View.GONE);
            logoImage.loadUrlImage(logoMedia.getUrl());
        } else if (guide.getTitle() != null && !guide.getTitle().isEmpty()) {
            logoImage.setVisibility(View.GONE);
            logoText.setVisibility(View.VISIBLE);
            logoText.setText(guide.getTitle());
        } else {
            logoImage.setVisibility(View.GONE);
            logoText.setVisibility(View.GONE);
        }

        titleLabel.setText(guide.getTagline());
        titleLabel.setTextColor(guideTitleColor);
        logoText.setTextColor(guideTitleColor);

        density = getResources().getDisplayMetrics().densityDpi/ (float) DisplayMetrics.DENSITY_DEFAULT;
        // scaledDensity includes the user's font scale, so rows grow with larger text. For
        // example, density 2.0 with font scale 1.15 gives a row of 80 * 2.3 = 184 px.
        scaleDensity = getResources().getDisplayMetrics().scaledDensity;

        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (guide == null)
            return;

        if (guide.getSections() == null)
            return;

        subcategories.removeAllViews();

        ProviderSubsection[] sections = guide.getSections();
        int sectionCount = 0;
        for (final ProviderSubsection s : sections) {
            View v = inflater.inflate(R.layout.cell_providerservicelink, null);

            LabelView titleLabel = (LabelView)v.findViewById(R.id.title);
            titleLabel.setText(s.getTitle());

            ResizableTextView contents = (ResizableTextView)v.findViewById(R.id.contents);
            contents.setLabel(s.getSubtitle());

            // Rows without a link hide their arrow and get no click handler.
            if (s.getLink() == null) {
                v.findViewById(R.id.arrow).setVisibility(View.GONE);
            } else {
                // Set up the onClick listener
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Properties p = getScreenProperties();
                        p.put("guide_page_section_id", s.getId());
                        p.put("guide_subsection_url", s.getLink());
                        analyticsTrack("View Guide Section", p);
                        URLDispatcher.shared.openURL(s.getLink(), s.getLinkType(), p, GuideActivity.this);
                    }
                });
            }

            // Only the row at index sections.length - 1 hides its bottom border, for example the
            // third row of three.
            if (sectionCount == sections.length - 1) {
                // Hide last item border
                View border = v.findViewById(R.id.border);
                border.setVisibility(View.GONE);
            }

            GartavexSVGImageView imageView = (GartavexSVGImageView)v.findViewById(R.id.icon);
            // The icon color passes through ColorUtils.darkModeIfNeeded before the SVG is loaded
            // with it.
            int iconColor = ColorUtils.darkModeIfNeeded(s.getIconColor());
            imageView.loadSVG(s.getIconURL(), iconColor);

            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(80.0f * scaleDensity), 0.0f);
            subcategories.addView(v, linearParams);
            sectionCount++;
        }

        // Hands this guide's favorite flag to the model, whose favorite LiveData sets the button's
        // selection.
        model.setFavoriteState(guide.isFavorite());
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-client profiles get no favorite change and no analytics event.
                if (!ProfileStore.shared.isClient())
                    return;

                GuideData data = model.getGuideLiveData().getValue();
                Properties p = getScreenProperties();
                // The requested state is the opposite of what the button shows, and the event name
                // follows it. The button is not changed here; its selection follows the model's
                // favorite LiveData.
                boolean state = !favoriteButton.isSelected();
                p.put("favorite", state);
                p.put("guide_name", data.getTitle());
                p.put("guide_page_id", data.getId());
                String eventName = state ? "Favorite Guide Page" : "Unfavorite Guide Page";
                analyticsTrack(eventName, p);
                model.updateFavoriteState();
            }
        });
    }
}
