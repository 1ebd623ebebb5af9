/*
 * Builds a home page section with a swipeable pager of video pages and a tab strip that marks
 * watched videos. inflate wires a ComponentPagerAdapter and the tab layout to the pager. It also
 * installs a page listener that stops the fragment's playing video on any scroll and sends swipe
 * analytics on selection, and it sizes the pager from the window width. refreshContents stores the
 * links in videoList, hands them to the adapter and then refreshes the completion marks. The
 * listener and refreshCompletedVideos both index videoList by pager position, so refreshContents
 * must run before either can use it.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.homepage.HomePageLink;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.utils.CarouselCompletionDatabase;
import com.gartavex.gartavex.view.navigation.SelectedTabLayout;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

/**
 * View component for the new client homepage that creates a video carousel. (I.e, this creates a carousel of videos)
 */

public class VideoCarouselComponent extends HomePageViewComponent {
    private ComponentPagerAdapter videoAdapter;
    private ViewPager videoPager;
    private SelectedTabLayout videoTabLayout;
    /**
     * This is the same array given to the adapter, so pager position i corresponds to
     * videoList[i].
     */
    private HomePageLink[] videoList;
    private View rootView;
    private LabelView title;
    private LabelView description;

    public VideoCarouselComponent(String identifier, NewClientHomePageFragment parentFragment) {
        super(identifier, parentFragment);
    }

    @Override
    public void inflate() {
        rootView = getInflater().inflate(R.layout.home_videolinks, null);

        title = rootView.findViewById(R.id.title);
        description = rootView.findViewById(R.id.description);

        videoPager = rootView.findViewById(R.id.videoPager);
        videoTabLayout = rootView.findViewById(R.id.videoTabLayout);
        videoAdapter = new ComponentPagerAdapter(parentFragment);
        videoPager.setAdapter(videoAdapter);
        // The tab strip follows the pager's pages, so tab index i matches page i in
        // refreshCompletedVideos.
        videoTabLayout.setupWithViewPager(videoPager);

        videoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // If one video is playing and the user swiping to an adjacent item, we want to stop
                // the current video.
                if (parentFragment.currentPlayingVideo != null) {
                    // reset only releases the player while that page is still the fragment's
                    // currentPlayingVideo, so it must run before the field is cleared.
                    parentFragment.currentPlayingVideo.reset();
                    parentFragment.currentPlayingVideo = null;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The try also absorbs a null videoList or an out-of-range position, so a bad
                // index only drops the analytics event.
                try {
                    HomePageLink link = videoList[position];
                    Properties properties = new Properties();
                    properties.put("link_id", link.id);
                    properties.put("link_title", link.title);
                    properties.put("link_url", link.url);
                    properties.put("section", "Benefits Walkthrough Videos");
                    parentFragment.analyticsTrack("Swipe", properties);
                } catch (Throwable t) {
                    // Analytics failure should not block business logic.
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Set the height (according to device width) of the pager for video viewer.
        int width = parentFragment.getActivity().getWindow().getDecorView().getWidth();
        int hpadding = (int)(16 * parentFragment.getResources().getDisplayMetrics().density);
        // The height is the width minus padding, times 480/854, plus the padding. E.g. width 1080
        // and density 2.625 give hpadding 42, then (int)(1038 × 480 / 854 + 42) = (int)625.42 =
        // 625 pixels.
        int vpadding = (int)((width - hpadding) * 480.0F / 854.0F + hpadding);
        ViewGroup.LayoutParams layout = videoPager.getLayoutParams();
        // The existing params object is reused, so only its height changes and the layout file's
        // other settings stay.
        layout.height = vpadding;
        videoPager.setLayoutParams(layout);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void addToParent(LinearLayout layout) {
        layout.addView(rootView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(params);
    }

    @Override
    public void refreshContents(HomePageComponent component) {
        final HomePageLink[] videos = component.links;
        videoList = videos;
        // An empty or null title or description hides its label instead of showing blank text.
        if (component.title != null && !component.title.isEmpty()) {
            title.setText(component.title);
        } else {
            title.setVisibility(View.GONE);
        }
        if (component.description != null && !component.description.isEmpty()) {
            description.setText(component.description);
        } else {
            description.setVisibility(View.GONE);
        }

        // The adapter must receive the list before refreshCompletedVideos, because that loop is
        // bounded by videoAdapter.getCount().
        videoAdapter.setContents(videoList);
        refreshCompletedVideos();

        // With no videos the whole section is hidden.
        if (videos.length == 0) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshCompletedVideos() {
        CarouselCompletionDatabase completed = CarouselCompletionDatabase.shared;
        // Each tab is either marked or cleared, so marks left by an earlier refresh are removed
        // when a video no longer counts as completed. Completion is looked up by the video's URL.
        for (int i = 0; i < videoAdapter.getCount(); i++) {
            if (completed.isVideoCompleted(videoList[i].url)) {
                videoTabLayout.setCompletedIndex(i);
            } else {
                videoTabLayout.clearCompletedIndex(i);
            }
        }
    }
}
