/*
 * Shows a titled, described grid of link cards through a ComplexLayoutView that a
 * GridLayoutDataSource feeds. inflate creates the views and the data source and attaches the data
 * source to the grid. refreshContents gives the component's links to the data source, asks the
 * grid to rebuild, and hides the whole view when there are no links. refreshVisibility is passed
 * straight to the grid view.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.View;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.view.ComplexLayoutView;
import com.gartavex.gartavex.view.text.LabelView;

public class GridLinksComponent extends HomePageViewComponent {
    private View rootView;
    private GridLayoutDataSource layout;
    private ComplexLayoutView layoutView;
    private LabelView title, description;
    private String size;

    public GridLinksComponent(String file, NewClientHomePageFragment parentFragment, String smallSize) {
        super(file, parentFragment);
    }

    @Override
    public void inflate() {
        rootView = getInflater().inflate(R.layout.home_gridlinks, null); // assign the main view
        title = rootView.findViewById(R.id.title);
        description = rootView.findViewById(R.id.description);
        layoutView = rootView.findViewById(R.id.cards);
        // The data source keeps the activity it is given here for opening link URLs, so the parent
        // fragment should be attached when inflate runs.
        layout = new GridLayoutDataSource(parentFragment.getActivity(), size);
        layoutView.setDataSource(layout);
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
        // Links must be handed over before the grid refreshes, because the grid reads them through
        // the data source; links must not be null, since its length is read below.
        layout.setLinks(contents.links);
        layoutView.refreshContents();
        // With zero links the title and description are hidden too, so an empty grid takes no
        // space.
        if(contents.links.length == 0)
            rootView.setVisibility(View.GONE);
        else
            rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshVisibility() {
        // The grid view handles visibility itself; this component adds nothing of its own.
        layoutView.refreshVisibility();
    }
}
