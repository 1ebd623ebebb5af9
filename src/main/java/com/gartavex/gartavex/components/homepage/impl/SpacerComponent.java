/*
 * Adds an empty spacer view to the home page. Its height comes from a size keyword: "sm" gives
 * 40dp, "lg" gives 120dp, and anything else gives 80dp. That height is turned into pixels using
 * the screen density. refreshContents has nothing to update.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.View;
import android.widget.LinearLayout;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;

public class SpacerComponent extends HomePageViewComponent {

    private View rootView;
    private String height;

    public SpacerComponent(String apikey, NewClientHomePageFragment fragment, String height) {
        super(apikey, fragment);
        this.height = height;
    }

    public void inflate() {
        rootView = getInflater().inflate(R.layout.home_spacer, null);
    }

    public View getRootView() {
        return rootView;
    }

    public void addToParent(LinearLayout parentView) {
        parentView.addView(rootView);

        // Set the length of the view based on the size
        float scale = rootView.getResources().getDisplayMetrics().density;
        // 80dp is the height for a null height, for "base" and for any keyword that isn't
        // recognized.
        int iheight = 80;

        if (height != null && !height.contentEquals("base")) {
            if (height.contentEquals("sm")) {
                iheight = 40;
            } else if (height.contentEquals("lg")) {
                iheight = 120;
            }
        }

        // The cast truncates toward zero. For example, "sm" at density 2.0 gives 80 px, and at
        // density 1.5 gives 60 px.
        iheight = (int)((float)iheight * scale);


        LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iheight);
        rootView.setLayoutParams(lp);
    }

    @Override
    public void refreshContents(HomePageComponent contents) {

    }
}
