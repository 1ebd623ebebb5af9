/*
 * Shows a titled, described horizontal row of link cards, one card per home page link. inflate
 * finds the title, the description and the card container. refreshContents then rebuilds the whole
 * row from the given links: each card shows the link's cover image and title, and opens the link's
 * URL when the image is tapped. The component hides itself when the link list is empty, and
 * inflate must run before refreshContents, because refreshContents writes into the views inflate
 * found.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.homepage.HomePageLink;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class HorizontalLinksComponent extends HomePageViewComponent {
    private View rootView;
    private LinearLayout layout;
    private LabelView title, description;

    public HorizontalLinksComponent(String file, NewClientHomePageFragment parentFragment) {
        super(file, parentFragment);
    }

    @Override
    public void inflate() {
        rootView = getInflater().inflate(R.layout.home_horizontallinks, null);// assign the main view
        title = rootView.findViewById(R.id.title);
        description = rootView.findViewById(R.id.description);
        layout = rootView.findViewById(R.id.cards);
        // Removes any children the layout file supplies, so only the cards built later appear.
        layout.removeAllViews();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void addToParent(LinearLayout layout) {
        layout.addView(rootView);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rootView.setLayoutParams(lp);
    }

    @Override
    public void refreshContents(HomePageComponent contents) {
        title.setText(contents.title);
        description.setText(contents.description);

        // Old cards are removed first, so a second call replaces the row instead of adding to it.
        layout.removeAllViews();
        LayoutInflater inflater = getInflater();
        // contents.links must not be null, since it is looped over directly.
        for(HomePageLink link : contents.links) {
            View scrollingCard = inflater.inflate(R.layout.cell_benefit_suggestion, null);
            // Cards are 180 scaled by density wide, e.g. 360 pixels at density 2.0, and as tall as
            // their content.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    (int)(180*density),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            scrollingCard.setLayoutParams(lp);
            layout.addView(scrollingCard);

            final AnimatedImageView backgroundImage = (AnimatedImageView)scrollingCard.findViewById(R.id.backgroundImage);
            // This local title is the card's label and hides the component's title field inside
            // the loop.
            LabelView title = (LabelView)scrollingCard.findViewById(R.id.titleText);
            title.setText(link.title);

            backgroundImage.setMedia(link.media.get("cover"));
            backgroundImage.setOnClickListener((v)->{
                // The activity is looked up at tap time, not when the card is built, so the URL
                // opens in whichever activity holds the fragment then.
                FragmentActivity context = parentFragment.getActivity();
                URLDispatcher.shared.openURL(link.url, link.urlType, context);
            });
        }

        // An empty link list hides the whole section, heading included.
        if(contents.links.length == 0)
            rootView.setVisibility(View.GONE);
        else
            rootView.setVisibility(View.VISIBLE);
    }
}
