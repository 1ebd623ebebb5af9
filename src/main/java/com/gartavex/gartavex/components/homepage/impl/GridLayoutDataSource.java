/*
 * Supplies a ComplexLayoutView with one cell per home page link in a single section. The layout
 * view asks for the row count, cell layout, size and an identity object for each index, then calls
 * initialize to bind each inflated cell. initialize fills in the cover image and title and makes
 * the image open the link's URL in the stored activity. Links come from setLinks and may be null,
 * which gives zero rows.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.app.Activity;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.homepage.HomePageLink;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.ComplexLayoutView;
import com.gartavex.gartavex.view.text.LabelView;

public class GridLayoutDataSource extends ComplexLayoutView.DataSource {
    private HomePageLink[] links;
    /**
     * Set by the constructor from the size name: quarter when the name is null or is anything
     * other than "full" or "half".
     */
    private ComplexLayoutView.ViewLayout size;
    private Activity rootActivity;

    // Maps the given size name ("full", "half", otherwise quarter) to a card layout size
    public GridLayoutDataSource(Activity activity, String smSize) {
        rootActivity = activity;

        if(smSize != null) {
            if(smSize.contentEquals("full"))
                size = ComplexLayoutView.ViewLayout.VIEWLAYOUT_FULL;
            else if(smSize.contentEquals("half"))
                size = ComplexLayoutView.ViewLayout.VIEWLAYOUT_HALF;
            else
                size = ComplexLayoutView.ViewLayout.VIEWLAYOUT_QUARTER;
        } else {
            size = ComplexLayoutView.ViewLayout.VIEWLAYOUT_QUARTER;
        }
    }

    @Override
    public int numberRows(int section) {
        return (links == null) ? 0 : links.length;
    }

    @Override
    public ComplexLayoutView.ViewLayout layoutSize(int section, int index) {
        // Every cell reports quarter size, whatever the section or index.
        return ComplexLayoutView.ViewLayout.VIEWLAYOUT_QUARTER;
    }

    @Override
    public Object viewID(int section, int index) {
        // The link object itself serves as the cell's identity; index must be below the length of
        // links.
        return (links == null) ? null : links[index];
    }

    public void setLinks(HomePageLink[] links) {
        this.links = links;
    }

    @Override
    public void initialize(View rootView, int section, int index) {
        // With null links nothing is bound; index is assumed to be in range, because numberRows
        // limits it to the length of links.
        if(links == null)
            return;

        HomePageLink link = links[index];
        final AnimatedImageView backgroundImage = (AnimatedImageView)rootView.findViewById(R.id.backgroundImage);
        // The "cover" entry of the link's media is shown as the card background.
        backgroundImage.setMedia(link.media.get("cover"));

        LabelView title = (LabelView)rootView.findViewById(R.id.titleText);
        title.setText(link.title);

        // onclick
        backgroundImage.setOnClickListener((v)-> URLDispatcher.shared.openURL(link.url, link.urlType, rootActivity));
    }

    @Override
    public int layoutResource(int section, int index) {
        // Every cell uses the same benefit card layout.
        return R.layout.cell_benefit_plus;
    }
}
