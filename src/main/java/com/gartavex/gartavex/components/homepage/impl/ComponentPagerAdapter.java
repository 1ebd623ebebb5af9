/*
 * Builds one pager page per home page link inside the given container, and picks the cell by the
 * link's URL type. Video links get a video card wrapped in a VideoPage, with no click handler set
 * here. Every other link gets a carousel card wrapped in a ComponentPage, and a tap on it is
 * passed to the inherited onComponentPicked listener when one is set.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.homepage.HomePageLink;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;

public class ComponentPagerAdapter extends AbstractHomePagerAdapter<HomePageLink> {
    public ComponentPagerAdapter(NewClientHomePageFragment parentFragment) {
        super(parentFragment);
    }

    @Override
    public ComponentItem instantiateComponentItem(ViewGroup view, HomePageLink contents) {
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        View cell;

        // The comparison ignores case, so "Video" or "VIDEO" also take this branch; urlType must
        // not be null.
        if(contents.urlType.equalsIgnoreCase("video")) {
            cell = inflater.inflate(R.layout.card_benefit_video, null);
            // A cell inflated with a null root has no layout params, so wrap-content params are
            // set before it is added to the container.
            cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.addView(cell);
            return new VideoPage(contents, cell, parentFragment);
        }

        cell = inflater.inflate(R.layout.home_carouselcard, null);
        cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.addView(cell);
        ComponentPage page = new ComponentPage(contents, cell, parentFragment);

        cell.setOnClickListener((v) -> {
            // The listener is read when the card is tapped, so one set after the page was built
            // still gets the pick.
            if(onComponentPicked != null) {
                onComponentPicked.onComponentPicked(contents);
            }
        });
        return page;
    }
}
