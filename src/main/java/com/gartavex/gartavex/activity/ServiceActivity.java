/*
 * Shows a service provider page with a hero background, a logo or title, a tagline, a
 * call-to-action button, a favorite toggle and a tab bar with one tab per provider section.
 * onCreate reads the provider from the launching intent and hands it to ProviderViewModel.
 * Observers on the model's LiveData then call populate, which rebuilds the section list and the
 * tabs and shows the first tab through showCategory. showCategory fills the area below the tabs
 * either with an inbox fragment for the support section or with one inflated row per subsection.
 * Tab ids are indices into the filtered sections list, so populate must run before a tab selection
 * can show anything.
 */
package com.gartavex.gartavex.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ProviderViewModel;
import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.data.providers.ProviderData;
import com.gartavex.gartavex.data.providers.ProviderSection;
import com.gartavex.gartavex.data.providers.ProviderSubsection;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.fragment.InboxProviderFragment;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.GartavexSVGImageView;
import com.gartavex.gartavex.view.buttons.PillButton;
import com.gartavex.gartavex.view.images.ScaledImageView;
import com.gartavex.gartavex.view.navigation.TabNavigationBar;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.text.ResizableTextView;
import com.segment.analytics.Properties;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceActivity extends BaseNetworkActivity {
    /**
     * Holds the provider data, favorite state, unread count and support flag; methods read the
     * current provider from here each time rather than keeping their own copy.
     */
    private ProviderViewModel model;

    private LayoutInflater inflater;

    private ScaledImageView logoImage;
    private LabelView textBlurb;
    private LabelView logoText;
    private AnimatedImageView backgroundView;
    /**
     * Both are set in populate; scaleDensity sizes the subsection rows built in showCategory.
     */
    private float density, scaleDensity;

    private ViewGroup subcategories;
    private TabNavigationBar serviceTabBar;
    /**
     * Position of the support section in the tab bar, or -1 when no support tab is shown; populate
     * resets and recomputes it for each new provider.
     */
    private int supportTabIndex = -1;
    private FrameLayout fragmentContainer;
    /**
     * Kept after the first lookup or creation, so returning to the support tab reuses the same
     * fragment instead of adding another.
     */
    private InboxProviderFragment fragment;
    /**
     * Sections actually shown as tabs, in tab order; a section's position in this list is its tab
     * id.
     */
    private ArrayList<ProviderSection> sections;
    private LabelView titleLabel;

    private ImageView disclosureImage;
    private PillButton actionButton;
    private ImageButton favoriteButton;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // The window flag is added before super.onCreate and setContentView, so it is in place
        // before the content is attached.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider);

        backgroundView = (AnimatedImageView)findViewById(R.id.backgroundImage);
        logoImage = (ScaledImageView)findViewById(R.id.logoImage);
        logoText = (LabelView)findViewById(R.id.logoText);
        actionButton = (PillButton)findViewById(R.id.actionButton);
        disclosureImage = (ImageView)findViewById(R.id.disclosureImage);
        titleLabel = (LabelView)findViewById(R.id.titleLabel);
        fragmentContainer = (FrameLayout)findViewById(R.id.fragment_container);
        serviceTabBar = (TabNavigationBar)findViewById(R.id.serviceTabBar);
        textBlurb = (LabelView)findViewById(R.id.textBlurbLabel);
        subcategories = (ViewGroup)findViewById(R.id.subcategories);
        favoriteButton = (ImageButton)findViewById(R.id.favoriteButton);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAction();
            }
        });

        // Hidden until the feature policy reports the favorites bit; a failed or null policy
        // leaves it hidden.
        favoriteButton.setVisibility(View.GONE);
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void success(WorkOrderPolicy policy) {
                if (policy == null) return;
                // Feature bit that enables the favorite button
                if ((policy.getFeatureSet() & WorkOrderFeatures.hasFavorites) != 0) {
                    favoriteButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(NetworkError error) {

            }
        });

        // Logs the section view, then shows it; item.id is the section's index in sections, as
        // assigned in populate.
        serviceTabBar.setOnSelectTabListener(item -> {
            Properties props = getScreenProperties();
            props.put("service_provider_page_section_id", item.id);
            props.put("service_provider_name", item.label);
            analyticsTrack("View Provider Page Section", props);
            showCategory(item.id);
        });

        model = new ViewModelProvider(this).get(ProviderViewModel.class);
        addFailureObserver(model);

        model.getFavoriteData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean favorite) {
                favoriteButton.setSelected(favorite);
            }
        });
        // The observer only delivers once the activity is started and on later changes, so the
        // current value is applied here directly as well.
        favoriteButton.setSelected(model.getFavoriteData().getValue());

        model.getProviderData().observe(this, new Observer<ProviderData>() {
            @Override
            public void onChanged(ProviderData providerData) {
                if (providerData == null) return;
                populate(providerData);
            }
        });
        // Same pattern as above; populate returns at once if no provider has been loaded yet.
        populate(model.getProviderData().getValue());

        model.getUnreadCountData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                updateTabCount(count);
            }
        });
        updateTabCount(model.getUnreadCountData().getValue());

        // Intent/bundle parsing
        try {
            // Two launch forms: an "endpoint" extra holding a JSON object that is parsed straight
            // into ProviderData, or a provider id and page id for the model to load. Missing
            // extras, JSON that is not an object (the cast throws), or a parse error all reach the
            // catch and close the screen.
            Bundle bundle = getIntent().getExtras();
            String endpoint = bundle.getString("endpoint");
            if (endpoint == null) {
                String providerID = bundle.getString("service_provider_id");
                int pageID = bundle.getInt("service_provider_page_id");
                model.loadProviderCard(providerID, pageID);
            } else {
                JSONTokener tokener = new JSONTokener(endpoint);
                JSONObject obj = (JSONObject)tokener.nextValue();
                ProviderData data = new ProviderData(obj);
                model.loadProviderCard(data);
            }
        } catch (Throwable exc) {
            // We were presented so we could display something. At this point, we have
            // nothing to display. So abort.
            finish();
        }
    }

    /**
     * Passes 0 when the count is zero and -1 for any other count, not the count itself; does
     * nothing when no support tab exists.
     */
    private void updateTabCount(Integer count) {
        if (supportTabIndex != -1) {
            serviceTabBar.setBadgeCount(supportTabIndex, count == 0 ? 0 : -1);
        }
    }

    /**
     * Rebuilds the whole header, section list and tab bar from one provider, so it is safe to call
     * again whenever the model publishes new data.
     */
    private void populate(ProviderData data) {
        if (data == null) return;
        int taglineColor = data.getTaglineColor();
        GartavexMediaFile media = data.getMedia().get("hero");

        backgroundView.setMedia(media);
        media = data.getMedia().get("logo");
        // Logo precedence: the logo image if present, else a non-empty title as text, else neither
        // view is shown.
        if (media != null) {
            logoImage.setVisibility(View.VISIBLE);
            logoText.setVisibility(View.GONE);
            logoImage.loadUrlImage(media.getUrl());
        } else if (data.getTitle() != null && !data.getTitle().isEmpty()) {
            logoImage.setVisibility(View.GONE);
            logoText.setVisibility(View.VISIBLE);
            logoText.setText(data.getTitle());
        } else {
            logoImage.setVisibility(View.GONE);
            logoText.setVisibility(View.GONE);
        }
        // The button needs both a title and a link; its text is white on a dark background and
        // black otherwise, as judged by ColorUtils.isDarkColor.
        if (data.getCtaTitle() == null || data.getCtaLink() == null) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setText(data.getCtaTitle());
            actionButton.setBackColor(data.getCtaColor());
            if (ColorUtils.isDarkColor(data.getCtaColor())) {
                actionButton.setTextColor(Color.WHITE);
            } else {
                actionButton.setTextColor(Color.BLACK);
            }
        }
        titleLabel.setText(data.getTagline());
        titleLabel.setTextColor(taglineColor);
        // Non-support sections are always kept; support sections only when the model reports
        // support is available.
        boolean hasSupport = model.getHasSupportData().getValue();
        sections = new ArrayList<ProviderSection>();
        for (ProviderSection section : data.getSections()) {
            if (!section.isSupportSection() || hasSupport) {
                sections.add(section);
            }
        }

        // For example, a densityDpi of 480 divided by the default 160 gives 3.0.
        density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        scaleDensity = getResources().getDisplayMetrics().scaledDensity;
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ArrayList<TabNavigationBar.TabItem> tabs = new ArrayList<>();
        // Reset so a support tab from earlier data does not linger; if several support sections
        // exist, the last one's index wins.
        supportTabIndex = -1;
        int index = 0;
        for (final ProviderSection section : sections) {
            if (section.isSupportSection()) {
                supportTabIndex = index;
            }
            int id = index++;
            tabs.add(new TabNavigationBar.TabItem(id, section.getTitle()));
        }
        // A new provider always starts on the first tab; showCategory is called directly so the
        // content matches the selection.
        serviceTabBar.setLabels(tabs);        serviceTabBar.setSelectedID(0);
        showCategory(0);
        // The model publishes this state, and the favorite observer in onCreate updates the
        // button's selection.
        model.setFavoriteState(data.isFavorite());
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only client profiles can toggle favorites; for others the tap is ignored.
                if (!ProfileStore.shared.isClient()) return;
                ProviderData providerData = model.getProviderData().getValue();
                Properties props = getScreenProperties();
                // The selection still reflects the state before the tap, so "favorite" records the
                // new state: a selected button logs favorite=false under "Unfavorite Provider Page
                // Selection".
                boolean favorite = favoriteButton.isSelected();
                props.put("favorite", !favorite);
                props.put("service_provider_title", providerData.getTitle());
                props.put("service_provider_page_id", providerData.getId());
                String eventID = "Favorite Provider Page Selection";
                if (favorite) eventID = "Unfavorite Provider Page Selection";
                analyticsTrack(eventID, props);
                model.updateFavoriteState();
            }
        });
    }

    @Override
    protected Properties getScreenProperties() {
        ProviderData data = model.getProviderData().getValue();
        Properties props = new Properties();
        if (data != null) {
            try {
                props.put("service_provider_title", data.getTitle());
                props.put("service_provider_page_id", data.getId());
                props.put("service_provider_id", data.getServiceProvider().getId());
                props.put("service_provider_internal_id", data.getServiceProvider().getInternalID());
            } catch (Throwable e) { }
        }
        return props;
    }

    /**
     * Logs the call-to-action tap with its link and opens that link through URLDispatcher; any
     * exception is swallowed and the tap does nothing.
     */
    private void doAction() {
        ProviderData data = model.getProviderData().getValue();
        if (data == null) return;
        try {
            Properties props = getScreenProperties();
            props.put("call_to_action_url", data.getCtaLink());
            analyticsTrack("Tap Provider Page Call to Action", props);
            URLDispatcher.shared.openURL(data.getCtaLink(), props, this);
        } catch (Throwable exc) { }
    }

    private void showCategory(int index) {
        ProviderData data = model.getProviderData().getValue();
        if (data == null) return;
        boolean hasSupport = model.getHasSupportData().getValue();
        // The blurb is cleared before the range checks, so an out-of-range index leaves it hidden
        // while rows from the previous section remain.
        textBlurb.setVisibility(View.GONE);
        textBlurb.setText("");
        if (sections == null) return;
        if (sections.size() <= index) return;

        final ProviderSection section = sections.get(index);
        String text = section.getBlurb();
        if (text == null) text = "";
        textBlurb.setText(text);
        textBlurb.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        subcategories.removeAllViews();
        // The support section shows the inbox fragment and hides the subsection list; every other
        // section does the reverse.
        if (section.isSupportSection() && hasSupport) {
            fragmentContainer.setVisibility(View.VISIBLE);
            subcategories.setVisibility(View.GONE);
            // After recreation the fragment manager has already restored the page.
            if (fragment == null) {
                fragment = (InboxProviderFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            }
            // Created only once, with the provider's internal id and variableHeight in its
            // arguments, and added to the container.
            if (fragment == null) {
                Bundle bundle = new Bundle();
                bundle.putInt("providerID", data.getServiceProvider().getInternalID());
                bundle.putBoolean("variableHeight", true);

                fragment = new InboxProviderFragment();
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, fragment);
                fragmentTransaction.commit();
            }
        } else {
            fragmentContainer.setVisibility(View.GONE);
            subcategories.setVisibility(View.VISIBLE);
            // One row per subsection is inflated and appended in order; removeAllViews above stops
            // rows from piling up across tab switches.
            ProviderSubsection[] subsections = section.getSubsections();

            for (int i=0; i<subsections.length; i++) {
                final ProviderSubsection subsection = subsections[i];
                final View layout = inflater.inflate(R.layout.cell_providerservicelink, null);
                final LabelView label = (LabelView)layout.findViewById(R.id.title);
                label.setText(subsection.getTitle());
                final ResizableTextView sub = (ResizableTextView)layout.findViewById(R.id.contents);
                sub.setLabel(subsection.getSubtitle());

                // A row with no link loses its arrow and gets no click listener; linked rows log
                // the subsection and open its link with the link type.
                if (subsection.getLink() == null) {
                    layout.findViewById(R.id.arrow).setVisibility(View.GONE);
                } else {
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Properties props = getScreenProperties();
                            props.put("service_provider_page_section_id", section.getId());
                            props.put("service_provider_page_subsection_id", subsection.getId());
                            props.put("service_provider_subsection_url", subsection.getLink());
                            analyticsTrack("View Provider Page Subsection", props);
                            URLDispatcher.shared.openURL(subsection.getLink(), subsection.getLinkType(), props, ServiceActivity.this);
                        }
                    });
                }

                // The last row hides its bottom border.
                if (i == subsections.length - 1) {
                    layout.findViewById(R.id.border).setVisibility(View.GONE);
                }

                // Load the image
                final GartavexSVGImageView svgView = (GartavexSVGImageView)layout.findViewById(R.id.icon);
                int tintColor = subsection.getIconColor();
                // The subsection's icon color goes through darkModeIfNeeded before it tints the
                // SVG.
                int darkenedTintColor = ColorUtils.darkModeIfNeeded(tintColor);
                svgView.loadSVG(subsection.getIconURL(), darkenedTintColor);
                // Each row is 80 scaled pixels high, so a scaledDensity of 3.0 gives 240 px, with
                // full width and weight 0.
                final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (80 * scaleDensity), 0);
                subcategories.addView(layout, param);
            }
        }
    }
}
