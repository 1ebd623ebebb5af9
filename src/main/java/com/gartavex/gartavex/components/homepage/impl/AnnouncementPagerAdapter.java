/*
 * Builds announcement pages for the pager and chooses each page's layout from its CTA link type.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.announcements.Announcement;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;

public class AnnouncementPagerAdapter extends AbstractHomePagerAdapter<Announcement> {
    public AnnouncementPagerAdapter(NewClientHomePageFragment parentFragment) {
        super(parentFragment);
    }

    public ComponentItem instantiateComponentItem(ViewGroup container, Announcement announcement) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        
        String ctaLinkType = announcement.getCtaLinkType();
        // A link type of "inline video", in any letter case, gets a video page, while any other
        // type, including null, gets a standard announcement card.
        if (ctaLinkType != null && ctaLinkType.equalsIgnoreCase("inline video")) {
            View page = inflater.inflate(R.layout.card_benefit_video, null);
            page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // Added here because the base adapter's destroyItem removes this root view from the
            // container.
            container.addView(page);
            return new VideoPage(announcement, page, parentFragment);
        } else {
            // Inflated with the container as parent but not attached, and then attached explicitly
            // below.
            View page = inflater.inflate(R.layout.card_announcement, container, false);
            page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(page);

            ComponentItem item = new AnnouncementPage(announcement, page, parentFragment);
            // Only standard cards report taps through onComponentPicked; video pages get no
            // listener here.
            page.setOnClickListener((View v) -> {
                    if (onComponentPicked != null) {
                        onComponentPicked.onComponentPicked(announcement);
                    }
                });
            return item;
        }
    }
}
