/*
 * Binds one announcement to a pager page: its tagline and tagline color, its CTA text, the media
 * stored under the "hero" key, and the visibility of the CTA strip and arrow. An instance is the
 * ComponentItem the announcement adapter returns, and it exposes the page's root view.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.data.announcements.Announcement;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class AnnouncementPage implements AbstractHomePagerAdapter.ComponentItem {
   private AnimatedImageView backgroundView;
   private LabelView titleLabel;
   private LabelView ctaLabel;
   private View ctaView;
   private ImageView ctaButton;

   private View rootView;
   private Announcement announcement;

   public AnnouncementPage(Announcement announcement, View rootView, NewClientHomePageFragment parentFragment) {
       this.rootView = rootView;
       this.backgroundView = (AnimatedImageView) rootView.findViewById(R.id.backgroundImage);
       this.titleLabel = (LabelView) rootView.findViewById(R.id.titleLabel);
       this.ctaLabel = (LabelView) rootView.findViewById(R.id.ctaLabel);
       this.ctaView = rootView.findViewById(R.id.blackView);
       this.ctaButton = (ImageView) rootView.findViewById(R.id.arrowImage);

       setAnnouncement(announcement);
   }

   public void setAnnouncement(Announcement announcement) {
       this.announcement = announcement;
       // If the layout has no titleLabel, the announcement is stored but nothing is bound.
       if (this.titleLabel == null) {
           return;
       }

       this.titleLabel.setText(announcement.getTagline());

       int color = announcement.getTaglineColor();
       // A tagline color of 0 is treated as unset, and the text falls back to white.
       if (color != 0) {
           this.titleLabel.setTextColor(color);
       } else {
           this.titleLabel.setTextColor(Color.WHITE);
       }

       this.ctaLabel.setText(announcement.getCtaTitle());
       GartavexMediaFile backgroundMedia = announcement.getMedia().get("hero");
       this.backgroundView.setMedia(backgroundMedia);

       // Both views are reset to visible first, so a later call to setAnnouncement does not leave
       // views hidden for an earlier announcement.
       ctaView.setVisibility(View.VISIBLE);
       ctaButton.setVisibility(View.VISIBLE);

       // Without a link the arrow is hidden, and when both the link and the title are missing the
       // whole CTA strip is hidden too.
       if (announcement.getCtaLink() == null) {
           ctaButton.setVisibility(View.GONE);
           if (announcement.getCtaTitle() == null) {
               ctaView.setVisibility(View.GONE);
           }
       }
   }

   public View getRootView() {
       return rootView;
   }
}
