/*
 * Renders one page of the client home screen inside a parent NewClientHomeFragment, which supplies
 * the page's table of contents, view model and pull-to-refresh handling. Each page has a "fixed"
 * group and a "scrollable" group of HomePageComponent entries, and each supported reference
 * becomes a HomePageViewComponent whose view is added to the matching LinearLayout. rebuild()
 * closes every component and recreates them all. refresh() keeps the existing components when the
 * sequence of references in each group is unchanged, and only pushes new data into them. Scroll
 * events go to the scrollable components, and deep-link destinations can scroll to a scrollable
 * component, open the cart or open a provider result card, with at most one ResultDispatch active
 * at a time.
 */
package com.gartavex.gartavex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.media3.exoplayer.ExoPlayer;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.ShoppingCartActivity;
import com.gartavex.gartavex.components.homepage.HomePageContentAPI;
import com.gartavex.gartavex.components.homepage.HomePageViewComponent;
import com.gartavex.gartavex.components.homepage.impl.AbstractServiceCategoryComponent;
import com.gartavex.gartavex.components.homepage.impl.AnnouncementsComponent;
import com.gartavex.gartavex.components.homepage.impl.CarouselComponent;
import com.gartavex.gartavex.components.homepage.impl.GoalsComponent;
import com.gartavex.gartavex.components.homepage.impl.GridLinksComponent;
import com.gartavex.gartavex.components.homepage.impl.HorizontalLinksComponent;
import com.gartavex.gartavex.components.homepage.impl.NextStepsComponent;
import com.gartavex.gartavex.components.homepage.impl.RelocationCategoryComponent;
import com.gartavex.gartavex.components.homepage.impl.ResultDispatch;
import com.gartavex.gartavex.components.homepage.impl.ServiceCategoryComponent;
import com.gartavex.gartavex.components.homepage.impl.ShoppingCartComponent;
import com.gartavex.gartavex.components.homepage.impl.SpacerComponent;
import com.gartavex.gartavex.components.homepage.impl.VerticalLinksComponent;
import com.gartavex.gartavex.components.homepage.impl.VideoCarouselComponent;
import com.gartavex.gartavex.components.homepage.impl.VideoPage;
import com.gartavex.gartavex.components.homepage.impl.WeatherComponent;
import com.gartavex.gartavex.data.homepage.HomePageComponent;
import com.gartavex.gartavex.data.homepage.HomePageGroup;
import com.gartavex.gartavex.data.homesupport.Result;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.CarouselCompletionDatabase;
import com.gartavex.gartavex.utils.HomePageDestination;
import com.gartavex.gartavex.view.StartCardView;
import com.gartavex.gartavex.view.SwipeToRefresh;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class NewClientHomePageFragment extends BaseFragment {
    /**
     * Live view components in the same order their views were added; refresh() matches them by
     * index against the new table of contents, so this order must follow the server order exactly.
     */
    private final ArrayList<HomePageViewComponent> fixed = new ArrayList();
    private final ArrayList<HomePageViewComponent> scrollable = new ArrayList();
    private LinearLayout fixedContents;
    private LinearLayout scrollableContents;
    private NestedScrollView scrollView;
    private SwipeToRefresh swipeToRefresh;
    /**
     * -1 means unset, and onCreateView throws while it is still -1, so the fragment must be built
     * with the index constructor or restored from saved state.
     */
    private int pageIndex = -1;
    private NewClientHomeFragment parent;

    // track if video is playing
    public VideoPage currentPlayingVideo;

    // A strong reference to current exoplayer.
    public ExoPlayer currentPlayer;

    private LabelView labelView;
    /**
     * Non-null while a result card is in progress; openResultCard ignores new requests until
     * done() or onDestroy clears it.
     */
    private ResultDispatch resultDispatch;

    /**
     * Used when the fragment is recreated; pageIndex then comes from the saved bundle in onCreate.
     */
    public NewClientHomePageFragment() {
        super();
    }

    public NewClientHomePageFragment(int index) {
        super();
        pageIndex = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the value written by onSaveInstanceState under the same "pageIndex" key, and falls
        // back to -1 if it is absent.
        if (savedInstanceState != null) {
            pageIndex = savedInstanceState.getInt("pageIndex", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pageIndex", pageIndex);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_newhomepage, null);
        // The cast requires the parent to be a NewClientHomeFragment; getParentFragment returns
        // null when the fragment is not nested, which the check below turns into an exception.
        parent = (NewClientHomeFragment)this.getParentFragment();
        if (parent == null || pageIndex == -1)
            throw new RuntimeException("Parent fragment not set or page index not set");

        scrollView = view.findViewById(R.id.scrollView);
        // Only scrollable components are told to recheck their visibility; fixed components get no
        // scroll notifications.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // notify components that the scroll view has scrolled
                for (HomePageViewComponent component : scrollable) {
                    component.refreshVisibility();
                }
                // hide the video controller
                if (currentPlayingVideo != null) {
                    currentPlayingVideo.hideVideoMediaController();
                }
            }
        });

        swipeToRefresh = view.findViewById(R.id.swipeToRefresh);
        // Refreshing is delegated to the parent, and refresh() on this page turns the spinner off
        // again.
        swipeToRefresh.setOnRefreshListener(() -> parent.refreshPage());

        fixedContents = view.findViewById(R.id.fixedContents);
        scrollableContents = view.findViewById(R.id.scrollableContents);

        // Must run after parent, fixedContents and scrollableContents are assigned, because
        // rebuild reads all three.
        rebuild();

        return view;
    }

    public int getPageIndex() {
        return pageIndex;
    }
    /**
     * Valid only after onCreateView has set parent.
     */
    public HomePageContentAPI getAPI() {
        return parent.getViewModel();
    }

    /**
     * Components are closed before the lists are cleared so each can release what it holds, and
     * any active result dispatch is unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        for (HomePageViewComponent component: fixed) {
            component.closeComponent();
        }

        fixed.clear();

        for (HomePageViewComponent component: scrollable) {
            component.closeComponent();
        }

        scrollable.clear();

        if (resultDispatch != null) {
            resultDispatch.unregister();
            resultDispatch = null;
        }
    }

    /**
     * Must list exactly the references rebuild() constructs. refresh() filters with this check, so
     * its lists line up with the components rebuild actually created. A reference accepted here
     * but not built there would make the sizes differ and force a rebuild on every refresh.
     */
    private boolean isReferenceSupported(String ref) {
        if (ref.contentEquals("destination_and_weather")) {
            return true;
        }
        if (ref.contentEquals("shopping_cart")) {
            return true;
        }
        if (ref.contentEquals("grid_links")) {
            return true;
        }
        if (ref.contentEquals("horizontal_links")) {
            return true;
        }
        if (ref.contentEquals("vertical_links")) {
            return true;
        }
        if (ref.contentEquals("video_carousel")) {
            return true;
        }
        if (ref.contentEquals("goals")) {
            return true;
        }
        if (ref.contentEquals("announcements")) {
            return true;
        }
        if (ref.contentEquals("spacer")) {
            return true;
        }
        if (ref.contentEquals("service_categories")) {
            return true;
        }

        if (ref.contentEquals("relocation_benefit_service_categories")) {
            return true;
        }
        if (ref.contentEquals("carousel"))
            return true;
        if (ref.contentEquals("next_steps"))
            return true;
        return false;
    }

    public void refresh() {
        // Stops the pull-to-refresh spinner first, whichever path follows.
        swipeToRefresh.setRefreshing(false);

        ArrayList<HomePageComponent> newFixed = new ArrayList();
        ArrayList<HomePageComponent> newScrollable = new ArrayList();
        HomePageGroup[] p = parent.getPageTOC(pageIndex);
        // With no table of contents, rebuild clears both groups and returns, leaving an empty
        // page.
        if (p == null) {
            rebuild();
            return;
        }

        // Uses the same filtering as rebuild: it skips unknown group names, null component arrays
        // and null references. Several groups with the same name are appended in order, so indexes
        // stay comparable.
        for (HomePageGroup grp : p) {
            ArrayList<HomePageComponent> sel = null;
            if (grp.group.contentEquals("fixed")) {
                sel = newFixed;
            } else if (grp.group.contentEquals("scrollable")) {
                sel = newScrollable;
            } else {
                continue;
            }

            if (grp.components == null) {
                continue;
            }

            for (HomePageComponent com : grp.components) {
                if (com.reference != null && isReferenceSupported(com.reference)) {
                    sel.add(com);
                }
            }
        }

        // Example: old scrollable [goals, spacer] with new [goals, spacer] reuses both. New
        // [spacer, goals] differs at index 0 and new [goals] differs in size, so either one
        // triggers a rebuild.
        boolean needRebuild = false;
        if (newFixed.size() == fixed.size()) {
            for (int i = 0; i < newFixed.size(); i++) {
                HomePageComponent com = newFixed.get(i);
                HomePageViewComponent vc = fixed.get(i);
                // com.reference is non-null here because null references were filtered above;
                // vc.reference is the ref given to the component's constructor.
                if (com.reference.contentEquals(vc.reference) == false) {
                    needRebuild = true;
                    break;
                }
            }
        }
        else {
            needRebuild = true;
        }

        if (newScrollable.size() == scrollable.size()) {
            for (int i = 0; i < newScrollable.size(); i++) {
                HomePageComponent com = newScrollable.get(i);
                HomePageViewComponent vc = scrollable.get(i);
                if (com.reference.contentEquals(vc.reference) == false) {
                    needRebuild = true;
                    break;
                }
            }
        }
        else {
            needRebuild = true;
        }

        if (needRebuild) {
            rebuild();
        } else {
            // The existing views stay in place, and each component receives the entry at its own
            // index.
            for (int i = 0; i < fixed.size(); i++) {
                HomePageViewComponent vc = fixed.get(i);
                HomePageComponent com = newFixed.get(i);
                vc.refreshContents(com);
            }
            for (int i = 0; i < scrollable.size(); i++) {
                HomePageViewComponent vc = scrollable.get(i);
                HomePageComponent com = newScrollable.get(i);
                vc.refreshContents(com);
            }
        }
    }

    /**
     * Existing views are detached and every component is closed before new ones are created, so
     * nothing from the previous layout stays attached.
     */
    private void rebuild() {
        fixedContents.removeAllViews();
        scrollableContents.removeAllViews();

        for (HomePageViewComponent component: fixed) {
            component.closeComponent();
        }

        fixed.clear();

        for (HomePageViewComponent component: scrollable) {
            component.closeComponent();
        }

        scrollable.clear();

        HomePageGroup[] p = parent.getPageTOC(pageIndex);
        if (p == null) {
            return;
        }

        // Each group chooses both the container view and the list that tracks its components, so
        // the two always stay paired.
        for (HomePageGroup grp : p) {
            ArrayList<HomePageViewComponent> arr = null;
            LinearLayout root = null;
            if (grp.group.contentEquals("fixed")) {
                root = fixedContents;
                arr = fixed;
            } else if (grp.group.contentEquals("scrollable")) {
                root = scrollableContents;
                arr = scrollable;
            } else {
                continue;
            }

            if (grp.components == null) {
                continue;

            }

            for (HomePageComponent com : grp.components) {
                String ref = com.reference;
                if (ref == null) {
                    continue;    // guard against a missing reference
                }
                HomePageViewComponent vc = null;
                if (ref.contentEquals("destination_and_weather")) {
                    vc = new WeatherComponent(ref, this);
                }
                else if (ref.contentEquals("shopping_cart")) {
                    // This is the only component given a click handler here, and it opens
                    // ShoppingCartActivity.
                    vc = new ShoppingCartComponent(ref, this);
                    ((ShoppingCartComponent)vc).onClickEvent(() -> openShoppingCart());
                }
                else if (ref.contentEquals("grid_links")) {
                    // The grid takes its size from the server entry, and the spacer below takes
                    // its height the same way.
                    vc = new GridLinksComponent(ref, this, com.size);
                }
                else if (ref.contentEquals("horizontal_links")) {
                    vc = new HorizontalLinksComponent(ref, this);
                }
                else if (ref.contentEquals("vertical_links")) {
                    vc = new VerticalLinksComponent(ref, this);
                }
                else if (ref.contentEquals("video_carousel")) {
                    vc = new VideoCarouselComponent(ref, this);
                }
                else if (ref.contentEquals("carousel")) {
                    vc = new CarouselComponent(ref, this);
                }
                else if (ref.contentEquals("goals")) {
                    vc = new GoalsComponent(ref, this);
                }
                else if (ref.contentEquals("announcements")) {
                    vc = new AnnouncementsComponent(ref, this);
                }
                else if (ref.contentEquals("spacer")) {
                    vc = new SpacerComponent(ref, this, com.height);
                }
                else if (ref.contentEquals("service_categories")) {
                    vc = new ServiceCategoryComponent(ref, this);
                }
                else if (ref.contentEquals("relocation_benefit_service_categories")) {
                    vc = new RelocationCategoryComponent(ref, this);
                }
                else if (ref.contentEquals("next_steps")) {
                    vc = new NextStepsComponent(ref, this);
                }

                // A reference with no matching branch leaves vc null and is skipped. Otherwise the
                // view is inflated, tracked, attached to its container and only then filled with
                // data.
                if (vc != null) {
                    vc.inflate();
                    arr.add(vc);
                    vc.addToParent(root);
                    vc.refreshContents(com);
                }
            }
        }
    }

    public void setVideoComplete(VideoPage.Data data) {
        // Completed markers are redrawn only when setCompleted returns true, but the analytics
        // event below is sent on every call.
        if (CarouselCompletionDatabase.shared.setCompleted(data.getUrl())) {
            refreshCompletedVideos();
        }

        Properties properties = new Properties();
        properties.put("link_id" , data.getId());
        properties.put("link_title" , data.getTitle());
        properties.put("link_url" , data.getUrl());
        properties.put("action" , "done");

        analyticsTrack("Video", properties);
    }

    private void refreshCompletedVideos() {
        for (HomePageViewComponent component : fixed) {
            component.refreshCompletedVideos();
        }

        for (HomePageViewComponent component : scrollable) {
            component.refreshCompletedVideos();
        }
    }

    /**
     * Ignored while another dispatch is active. The Caller forwards failures, analytics and
     * activity lookup to this fragment, and clears the field in done() so the next card can open.
     */
    public void openResultCard(Result result, StartCardView animateCard) {
        if (resultDispatch != null) {
            return;
        }

        // Requires the parent's view model to already hold a work order, since its id is read
        // here.
        resultDispatch = new ResultDispatch(result, animateCard, getAPI().getWorkOrder().getId(),
                new ResultDispatch.Caller() {
                    @Override
                    public void failure(NetworkError networkError) {
                        handleNetworkError(networkError, null);
                    }

                    @Override
                    public void analyticsTrack(String name, Properties properties) {
                        ((BaseActivity)getActivity()).analyticsTrack(name, properties);
                    }

                    @Override
                    public Activity getActivity() {
                        return NewClientHomePageFragment.this.getActivity();
                    }

                    @Override
                    public void done() {
                        resultDispatch = null;
                    }
                });
    }

    private void openShoppingCart() {
        Intent shopping = new Intent(getActivity(), ShoppingCartActivity.class);
        startActivity(shopping);
    }

    /**
     * Example: a component index of 3 scrolls to scrollable.get(2). An index of 0 or below skips
     * scrolling, and any failure while scrolling is swallowed, but the cart and provider actions
     * below still run.
     */
    public void openComponent(HomePageDestination destination) {
        int index = destination.getComponentIndex();

        // component indexes are 1-based into the scrollable components
        if (index > 0) {
            try {
                HomePageViewComponent component = scrollable.get(index - 1);
                View root = component.getRootView();
                scrollView.scrollTo(0, root.getTop());

                // special case ServiceCategoryComponent
                if (destination.isSelectTab() && component instanceof AbstractServiceCategoryComponent) {
                    AbstractServiceCategoryComponent serviceCategory = (AbstractServiceCategoryComponent)component;

                    String serviceCategoryID = destination.getServiceCategoryID();
                    String serviceCategoryName = destination.getServiceCategoryName();
                    serviceCategory.selectTab(serviceCategoryID, serviceCategoryName);
                }
            }
            catch (Throwable e) {
                // ignore failures such as an index out of range
            }
        }

        if (destination.isOpenCart()) {
            openShoppingCart();
        } else if (destination.isOpenProviderPage()) {
            String pageID = destination.getPageID();
            String providerID = destination.getProviderID();
            // A provider page is skipped while a result card is already open.
            if (resultDispatch == null) {
                Result r = new ResultDispatch.ProviderResultWrapper(pageID, providerID);
                openResultCard(r, null);
            }
        }
    }
}
