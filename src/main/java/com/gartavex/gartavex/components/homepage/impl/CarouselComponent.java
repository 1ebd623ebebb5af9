/*
 * Home page section that shows the component's links as a swipeable carousel, with a tab strip
 * marking the links already opened. refreshContents binds the title, description and links.
 * refreshCompletedVideos marks each tab from the shared completion store, and picking a page
 * records it as completed there before its URL is opened. Any swipe stops the fragment's playing
 * video, and selecting a page logs a Swipe event for it.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.homepage.HomePageLink;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.utils.CarouselCompletionDatabase;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.navigation.SelectedTabLayout;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

public class CarouselComponent extends HomePageViewComponent {
    private View rootView;
    private LabelView title;
	private LabelView description;
    private ViewPager carouselPager;
    private SelectedTabLayout carouselTabLayout;
    private ComponentPagerAdapter carouselAdapter;
    /**
     * Links from the last refreshContents call, whose indexes match both the pager pages and the
     * tab positions.
     */
    private HomePageLink[] videoList;
    
    public CarouselComponent(String reference, NewClientHomePageFragment parentFragment) {
        super(reference, parentFragment);
    }
    
    public void inflate() {
        this.rootView = getInflater().inflate(R.layout.home_carousel, null);

        this.title = rootView.findViewById(R.id.title);
        this.description = rootView.findViewById(R.id.description);
        this.carouselPager = rootView.findViewById(R.id.videoPager);
        this.carouselTabLayout = rootView.findViewById(R.id.videoTabLayout);

        this.carouselAdapter = new ComponentPagerAdapter(parentFragment);
        this.carouselPager.setAdapter(this.carouselAdapter);
        this.carouselTabLayout.setupWithViewPager(this.carouselPager);

        carouselPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    		@Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any swipe stops and clears the fragment's current video so that it does not keep
                // playing off screen.
                if (parentFragment.currentPlayingVideo != null) {
                	parentFragment.currentPlayingVideo.reset();
                	parentFragment.currentPlayingVideo = null;
                }
            }

            @Override
            public void onPageSelected(int position) {
    			// The whole analytics block is guarded, so a missing entry or a failing tracker
    			// does not interrupt paging.
    			try {
	                HomePageLink video = videoList[position];

	                Properties props = new Properties();
	                props.put("link_id", video.id);
	                props.put("link_title", video.title);
	                props.put("link_url", video.url);
	                props.put("section", "Benefits Walkthrough Videos");
	                parentFragment.analyticsTrack("Swipe", props);
	            } catch (Throwable th) {
	                // Analytics errors are ignored
	            }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
        });

        // The video is marked completed before it is opened, so the next refreshCompletedVideos
        // call shows its tab as done.
        carouselAdapter.setOnComponentPicked((HomePageLink video) -> {
            String videoURL = video.url;
            CarouselCompletionDatabase.shared.setCompleted(videoURL);
            URLDispatcher.shared.openURL(videoURL, parentFragment.getActivity());
        });
        
        int decorWidth = parentFragment.getActivity().getWindow().getDecorView().getWidth();
        int margins = (int) (16 * parentFragment.getResources().getDisplayMetrics().density);

        ViewGroup.LayoutParams params = carouselPager.getLayoutParams();
        // Uses the same 480:854 sizing as the announcements pager. For example, a 720 px width at
        // density 2 gives 32 + 688 * 480 / 854 = 418 px.
        params.height = (int) (margins + (decorWidth - margins) * 480.0f / 854.0f);
        carouselPager.setLayoutParams(params);
    }
    
    public View getRootView() {
        return rootView;
    }
    
    public void addToParent(LinearLayout viewParent) {
        viewParent.addView(rootView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        getRootView().setLayoutParams(params);
    }
    
    public void refreshContents(HomePageComponent contents) {
        videoList = contents.links;
        
        // A missing or empty title or description hides its label instead of showing blank space.
        if (contents.title == null || contents.title.isEmpty()) {
            this.title.setVisibility(View.GONE);
        } else {
            this.title.setText(contents.title);
        }

        if (contents.description == null || contents.description.isEmpty()) {
            this.description.setVisibility(View.GONE);
        } else {
            this.description.setText(contents.description);
        }
        
        // The contents are set before refreshCompletedVideos because that loop runs over the
        // adapter's count.
        carouselAdapter.setContents(videoList);

        // Refresh whether we completed each carousel
        refreshCompletedVideos();

        // An empty link list hides the whole section.
        if (videoList.length == 0) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    public void refreshCompletedVideos() {
        CarouselCompletionDatabase db = CarouselCompletionDatabase.shared;
        // Each index is set or cleared explicitly, so the tabs reflect the store's current state
        // rather than only adding marks.
        for (int i = 0; i < carouselAdapter.getCount(); i++) {
            if (db.isVideoCompleted(videoList[i].url)) {
                carouselTabLayout.setCompletedIndex(i);
            } else {
                carouselTabLayout.clearCompletedIndex(i);
            }
        }
    }
}
