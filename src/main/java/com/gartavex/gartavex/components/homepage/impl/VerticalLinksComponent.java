/*
 * Builds a titled home page section that holds one tappable card for each link. inflate must run
 * first, because it creates rootView and looks up the title, description and card container that
 * addToParent and refreshContents use. addToParent appends the section full-width to a parent
 * layout. refreshContents rebuilds the cards from a HomePageComponent: each card shows the link's
 * title, subtitle and an optional coloured icon, and a tap opens the link's URL through the shared
 * URLDispatcher. The section hides itself when the component has no links.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.FontAwesomeIcon;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.homepage.HomePageLink;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.utils.ColorUtils;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.GartavexSVGImageView;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * View component for the new client homepage that adds vertical link cards (with icons) to the new client home page.
 */

public class VerticalLinksComponent extends HomePageViewComponent{
    private View rootView;
    private LabelView title;
    private LabelView description;
    private LinearLayout layout;

    public VerticalLinksComponent(String identifier, NewClientHomePageFragment parentFragment) {
        super(identifier, parentFragment);
    }

    @Override
    public void inflate() {
        // The view is inflated with no parent, so it carries no parent layout params until
        // addToParent assigns them.
        rootView = getInflater().inflate(R.layout.home_verticallinks, null);

        title = rootView.findViewById(R.id.title);
        description = rootView.findViewById(R.id.description);
        layout = rootView.findViewById(R.id.cards);
        // This clears any child views that the layout file declares under the cards container, so
        // the container starts empty.
        layout.removeAllViews();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void addToParent(LinearLayout layout) {
        // The parameter shadows the layout field, so this is the parent layout. The params set
        // afterwards replace whatever addView assigned.
        layout.addView(rootView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(params);
    }

    @Override
    public void refreshContents(HomePageComponent component) {
        title.setText(component.title);
        description.setText(component.description);

        // The old cards are cleared before the loop so that repeated refreshes do not stack
        // duplicate cards.
        layout.removeAllViews();

        LayoutInflater inflater = getInflater();
        for (HomePageLink link: component.links) {
            View card = inflater.inflate(R.layout.cell_home_support_link, null);
            // Each card is 90 scaled by the inherited density value, e.g. density 3.0 gives
            // (int)270.0 = 270 pixels high.
            card.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int)(90 * density)));
            layout.addView(card);

            GartavexSVGImageView iconView = card.findViewById(R.id.icon);
            LabelView titleView = card.findViewById(R.id.text);
            LabelView subtitleView = card.findViewById(R.id.description);

            titleView.setText(link.title);
            subtitleView.setText(link.subtitle);

            if (link.icon != null) {
                // The colour is parsed from iconColor with alpha 1.0, then passed through
                // darkModeIfNeeded. The icon URL comes from the style and name pair.
                int color = ColorUtils.darkModeIfNeeded(ColorUtils.parseColor(link.iconColor, 1.0));
                FontAwesomeIcon icon = new FontAwesomeIcon(link.iconStyle, link.icon);
                iconView.loadSVG(icon.getIconURL(), color);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }

            card.setOnClickListener((v) -> {
                // The activity is read when the card is tapped, not when the card is built.
                FragmentActivity context = parentFragment.getActivity();
                URLDispatcher.shared.openURL(link.url, link.urlType, context);
            });
        }

        // An empty links array hides the whole section, title included. The VISIBLE branch
        // restores it after an earlier empty refresh.
        if (component.links.length == 0) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }
}
