/*
 * Home page section that loads the work order's announcements and shows them in a swipeable pager
 * with dot indicators. inflate wires up the pager, adapter and dots. refreshContents fetches the
 * list through the api, tagging the request with this component, which is the same object
 * closeComponent later hands to removeRequest, and it hides the section when the list is empty.
 * Tapping a card records an analytics event and, when the announcement has both a link and a link
 * type, opens it through the URL dispatcher.
 */
package com.gartavex.gartavex.components.homepage.impl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.data.announcements.Announcement;
import com.gartavex.gartavex.data.announcements.Announcements;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.S;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.segment.analytics.Properties;

import org.json.JSONObject;

public class AnnouncementsComponent extends HomePageViewComponent {
    private View rootView;
    private AnnouncementPagerAdapter adapter;
    private ViewPager pager;
    private TabLayout tabLayout;

    public AnnouncementsComponent(String reference, NewClientHomePageFragment parentFragment) {
        super(reference, parentFragment);
    }

    public void inflate() {
        rootView = getInflater().inflate(R.layout.home_announcements, null);

        this.pager = rootView.findViewById(R.id.announcementPager);
        this.tabLayout = rootView.findViewById(R.id.announcementPagerDots);

        this.adapter = new AnnouncementPagerAdapter(parentFragment);
        this.pager.setAdapter(adapter);
        // Links the dots to the pager, so there is one dot per page and the dots follow swipes.
        this.tabLayout.setupWithViewPager(pager);

        this.adapter.setOnComponentPicked((Announcement announcement) -> {
                Properties props = new Properties();
                props.put("announcement_id", announcement.getId());
                props.put("announcement_cta_title", S.test(announcement.getCtaTitle(), ""));
                props.put("announcement_cta_url", S.test(announcement.getCtaLink(), ""));

                parentFragment.analyticsTrack("View Announcement", props);
                
                FragmentActivity activity = parentFragment.getActivity();
                // An announcement missing either the link or its type is still tracked but opens
                // nothing.
                if (announcement.getCtaLink() != null && announcement.getCtaLinkType() != null) {
                    URLDispatcher.shared.openURL(announcement.getCtaLink(), announcement.getCtaLinkType(),
                            props, (BaseActivity) activity);
                }
            });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Any swipe stops and clears the video the fragment marks as playing, so it
                    // does not keep playing on a page that was scrolled away.
                    if (parentFragment.currentPlayingVideo != null) {
                        parentFragment.currentPlayingVideo.reset();
                        parentFragment.currentPlayingVideo = null;
                    }
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    
                }
            });

        // The decor width is read once here, so the pager height reflects the window width at the
        // time inflate runs.
        int decorWidth = parentFragment.getActivity().getWindow().getDecorView().getWidth();
        int margins = (int) (16 * parentFragment.getResources().getDisplayMetrics().density);

        ViewGroup.LayoutParams params = pager.getLayoutParams();
        // The height is the margin plus the remaining width at a 480:854 ratio. For example, a
        // 1080 px width at density 3 gives a margin of 48 and a height of 48 + 1032 * 480 / 854 =
        // 628 px.
        params.height = (int) (margins + (decorWidth - margins) * 480.0f / 854.0f);
        pager.setLayoutParams(params);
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
        // The list is requested from the announcements path of the current work order, for example
        // work-orders/42/announcements.
        String url = "work-orders/" + api.getWorkOrder().getId() + "/announcements";
        api.componentRequest(this, "GET", url, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject body) {
                    Announcements announcements = new Announcements(body);
                    adapter.setContents(announcements.getAnnouncements());
                    if (announcements.getAnnouncements().length == 0) {
                        rootView.setVisibility(View.GONE);
                    } else {
                        rootView.setVisibility(View.VISIBLE);
                    }
                }
                
                @Override
                public void failure(NetworkError err) {
                    // Failures go to the fragment's network error handling and leave the pager's
                    // previous contents in place.
                    parentFragment.handleNetworkError(err, null);
                }
            });
    }
}
