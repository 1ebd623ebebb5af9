/*
 * Binds one home page link to a carousel page, showing its "cover" media as the background, its
 * title, and its subtitle when present. The page's root view is exposed as the pager's
 * ComponentItem.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.data.homepage.HomePageLink;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.text.LabelView;

public class ComponentPage implements AbstractHomePagerAdapter.ComponentItem {
   private AnimatedImageView backgroundView;
   private LabelView titleLabel;
   private LabelView subtitleLabel;
   private View transitionView;

   private View rootView;

   public ComponentPage(HomePageLink link, View rootView, NewClientHomePageFragment parentFragment) {
       this.rootView = rootView;
       this.backgroundView = (AnimatedImageView) this.rootView.findViewById(R.id.backgroundImage);
       this.titleLabel = (LabelView) this.rootView.findViewById(R.id.titleLabel);
       this.subtitleLabel = (LabelView) this.rootView.findViewById(R.id.subtitleLabel);
       this.transitionView = this.rootView.findViewById(R.id.transitionCard);

       // The media stays null when the link has no media map or no cover entry, and in that case
       // the background is set to no media.
       GartavexMediaFile media = null;
       if (link.media != null) {
           media = link.media.get("cover");
       }

       if (media == null) {
           this.backgroundView.setMedia(null);
       } else {
           this.backgroundView.setMedia(media);
       }
       this.titleLabel.setText(link.title);

       // A null or empty subtitle hides its label instead of showing a blank line.
       if (link.subtitle == null || link.subtitle.isEmpty()) {
           this.subtitleLabel.setVisibility(View.GONE);
       } else {
           this.subtitleLabel.setText(link.subtitle);
       }
   }

   public View getRootView() {
       return rootView;
   }
}
