/*
 * Runs the client home screen: a tab bar built from the home page layout in the view model, one
 * child page fragment per tab that is hidden or shown inside a container, and buttons for profile,
 * search and switching work orders. The view model's live data drives the screen. A new layout
 * rebuilds the tab labels, drops fragments for tabs that no longer exist and reopens the selected
 * tab, and a work order list sets the switcher and may open a screen listing new work orders.
 * Navigation requests arrive through a notification and are held in destination until a layout
 * exists. The selected tab index is saved in the instance state bundle and restored from it.
 */
package com.gartavex.gartavex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.NewClientHomeViewModel;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.activity.NewWorkOrderActivity;
import com.gartavex.gartavex.activity.SearchActivity;
import com.gartavex.gartavex.activity.WorkOrderPickerActivity;
import com.gartavex.gartavex.components.homepage.HomePageContentAPI;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.homepage.HomePage;
import com.gartavex.gartavex.data.homepage.HomePageGroup;
import com.gartavex.gartavex.data.homepage.HomePageTab;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.HomePageDestination;
import com.gartavex.gartavex.utils.LifecycleAwareTimer;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.WorkOrderCache;
import com.gartavex.gartavex.view.buttons.RoundImageButton;
import com.gartavex.gartavex.view.buttons.RoundTextButton;
import com.gartavex.gartavex.view.navigation.TabNavigationBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewClientHomeFragment extends BaseFragment {
    private NewClientHomeViewModel model;
    private RoundImageButton workOrderSwapper;
    private RoundTextButton profileButton;
    private View searchButton;
    private TabNavigationBar tabBar;
    private View hairline;
    private FrameLayout fragmentContainer;
    /**
     * Index of the tab being shown; updateHomePageLayout sets it to -1 so that openFragment cannot
     * skip reopening the same index.
     */
    private int selIndex;
    /**
     * Child page fragment currently shown, or null when none is open or it was just removed.
     */
    private NewClientHomePageFragment fragment;
    /**
     * Child fragments keyed by tab index, created on first open and reused later; entries whose
     * index is past the current tab count are removed when a new layout arrives.
     */
    private HashMap<Integer, NewClientHomePageFragment> fragmentMap = new HashMap<>();
    private long storedFeatures;
    private float density;
    /**
     * Navigation request received while no layout was loaded, applied and cleared by the next
     * updateHomePageLayout.
     */
    private HomePageDestination destination;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (savedState != null) {
            // Falls back to tab 0 when the bundle has no saved index.
            selIndex = savedState.getInt("selIndex", 0);
        } else {
            selIndex = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selIndex", selIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clienthome, null);
        density = getContext().getResources().getDisplayMetrics().densityDpi/ (float) DisplayMetrics.DENSITY_DEFAULT;
        profileButton = (RoundTextButton) view.findViewById(R.id.profileButton);
        searchButton = view.findViewById(R.id.searchButton);
        tabBar = view.findViewById(R.id.topNavigationBar);
        hairline = view.findViewById(R.id.hairline);
        fragmentContainer = view.findViewById(R.id.fragmentContainer);
        workOrderSwapper = (RoundImageButton) view.findViewById(R.id.workOrderSwitcher);
        // Hidden until updateNewWorkOrderState finds more than one active work order.
        workOrderSwapper.setVisibility(View.GONE);

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored unless the current profile is a client profile.
                if (!ProfileStore.shared.isClient()) {
                    return;
                }
                analyticsTrack("Open User Profile");
                Intent intent = new Intent(getActivity(), ClientProfileActivity.class);
                startActivity(intent);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ProfileStore.shared.isClient()) {
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Tab ids are the tab indices assigned in updateHomePageLayout, so they can be passed
        // straight to openFragment.
        tabBar.setOnSelectTabListener((TabNavigationBar.TabItem tab) -> {
            openFragment(tab.id);
        });
        workOrderSwapper.setOnClickListener((View clickedView) -> {
            // In client hosted mode the switcher closes the host activity instead of opening the
            // picker.
            if (ProfileStore.shared.inClientHostedMode()) {
                getActivity().finish();
                return;
            }
            Intent intent = new Intent(getActivity(), WorkOrderPickerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("onStartup", false);
            intent.putExtras(bundle);
            startActivity(intent);
        });
        // Scoped to this fragment, so the model and its data outlive recreation of the fragment's
        // view.
        model = new ViewModelProvider(this).get(NewClientHomeViewModel.class);
        addFailureObserver(model);

        // Each observer is followed by a direct call with the current value, so data already held
        // is shown right away; every update method returns early on null.
        model.getUserProfileData().observe(getViewLifecycleOwner(), (UserProfile profile) -> {
            updateUserProfile(profile);
        });
        updateUserProfile(model.getUserProfileData().getValue());

        model.getWorkOrderData().observe(getViewLifecycleOwner(), (WorkOrderData workOrder) -> {
            updateWorkOrder(workOrder);
        });
        updateWorkOrder(model.getWorkOrderData().getValue());

        model.getHomePageLayoutData().observe(getViewLifecycleOwner(), (HomePage pageDefn) -> {
            updateHomePageLayout(pageDefn);
        });
        updateHomePageLayout(model.getHomePageLayoutData().getValue());

        model.getWorkOrders().observe(getViewLifecycleOwner(), (List<WorkOrderSearch> result) -> {
            updateNewWorkOrderState(result);
        });
        updateNewWorkOrderState(model.getWorkOrders().getValue());
        // The notification's user info is cast to a HomePageDestination; a null payload is
        // ignored.
        NotificationCenter.shared.addObserver(this, "Notification.NavigateHomePage", notification -> {
            HomePageDestination dest = (HomePageDestination) notification.getUserinfo();
            if (dest == null) {
                return;
            }
            openDestination(dest);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the model's data each time the fragment resumes.
        model.runNetworkRequest();
    }

    /**
     * Counts active work orders only far enough to tell whether there are at least two. For the
     * states active, inactive, active the count reaches 2 on the third order and the switcher is
     * shown. Orders that WorkOrderCache reports as new for the current client work order are then
     * passed to NewWorkOrderActivity.
     */
    private void updateNewWorkOrderState(List<WorkOrderSearch> workOrders) {
        if (workOrders == null) {
            return;
        }
        // Hosted mode skips both the switcher update and the new work order screen.
        if (ProfileStore.shared.inClientHostedMode()) {
            return;
        }
        int activeCount = 0;
        for (WorkOrderSearch order: workOrders) {
            if (order.isActive()) {
                activeCount++;
                if (activeCount > 1) {
                    break;
                }
            }
        }
        if (activeCount > 1) {
            workOrderSwapper.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike the GONE set when the view
            // is created.
            workOrderSwapper.setVisibility(View.INVISIBLE);
        }
        WorkOrderSearch[] newWorkOrders = WorkOrderCache.whatsNew(ProfileStore.shared.getClientWorkOrderID(), workOrders);
        // An empty result means no screen is launched.
        if (newWorkOrders.length == 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArray("newWorkOrders", newWorkOrders);
        Intent intent = new Intent(getActivity(), NewWorkOrderActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    private void updateUserProfile(UserProfile profile) {
        if (profile == null) {
            return;
        }
        profileButton.setText(profile.getAbbreviation());
    }

    private void updateWorkOrder(WorkOrderData workOrder) {

    }

    private void updateHomePageLayout(HomePage pageDefn) {
        if (pageDefn == null) {
            return;
        }
        // With zero or one tab the bar and its hairline are hidden and no labels are set.
        if (pageDefn.tabs.length <= 1) {
            tabBar.setVisibility(View.GONE);
            hairline.setVisibility(View.GONE);
        } else {
            tabBar.setVisibility(View.VISIBLE);
            hairline.setVisibility(View.VISIBLE);
            ArrayList<TabNavigationBar.TabItem> labels = new ArrayList<>();
            for (int i=0; i<pageDefn.tabs.length; i++) {
                HomePageTab tab = pageDefn.tabs[i];
                labels.add(new TabNavigationBar.TabItem(i, tab.title));
            }
            tabBar.setLabels(labels);
        }
        // Stale fragments are collected first and removed after the loop, so the map is not
        // changed while its entry set is being iterated; fragments that remain are refreshed.
        ArrayList<NewClientHomePageFragment> deadFragments = new ArrayList<>();
        for (Map.Entry<Integer, NewClientHomePageFragment> entry: fragmentMap.entrySet()) {
            if (entry.getKey() >= pageDefn.tabs.length) {
                deadFragments.add(entry.getValue());
                continue;
            }
            entry.getValue().refresh();
        }
        if (!deadFragments.isEmpty()) {
            FragmentTransaction trx = getChildFragmentManager().beginTransaction();
            for (NewClientHomePageFragment dead: deadFragments) {
                trx.remove(dead);
                // Clearing the current fragment stops openFragment from hiding a fragment that has
                // already been removed.
                if (dead == fragment) {
                    fragment = null;
                }
            }
            trx.commit();
            for (NewClientHomePageFragment dead: deadFragments) {
                // Removes the map entry whose value is this fragment; each fragment is stored
                // under one index.
                fragmentMap.values().remove(dead);
            }
        }
        // Resetting selIndex forces openFragment to run even for the same index. A saved index of
        // 3 with a new two-tab layout opens tab 0.
        int index = selIndex;
        selIndex = -1;
        openFragment(index < pageDefn.tabs.length ? index : 0);
        // A destination held while no layout existed is applied only after the tab has been
        // opened.
        if (destination != null) {
            openDestinationInternal(pageDefn, destination);
            destination = null;
        }
    }

    /**
     * With no layout yet, the request is stored and replaces any earlier pending one.
     */
    private void openDestination(HomePageDestination dest) {
        HomePage homePage = model.getHomePageLayoutData().getValue();
        if (homePage == null) {
            destination = dest;
            return;
        }
        openDestinationInternal(homePage, dest);
    }

    private void openDestinationInternal(HomePage page, HomePageDestination dest) {
        // The destination resolves its tab index against this page; -1 is treated as nothing to
        // open.
        dest.setHomePage(page);
        int tabIndex = dest.getPageIndex();
        if (tabIndex == -1) {
            return;
        }
        NewClientHomePageFragment fragment = openFragment(tabIndex);
        // The component is opened 500 ms later on a timer tied to this fragment's lifecycle,
        // because the transaction that adds or shows the tab fragment is committed asynchronously.
        LifecycleAwareTimer.shared.schedule(this, 500L, () -> {
            fragment.openComponent(dest);
        });
    }

    /**
     * Returns the current fragment if index is already selected. Otherwise it hides the current
     * fragment and then shows the cached fragment for index or adds a new one, all in one
     * transaction. Because the commit is asynchronous, a newly created fragment may not be
     * attached yet when it is returned.
     */
    private NewClientHomePageFragment openFragment(int index) {
        if (index == selIndex) {
            return fragment;
        }
        selIndex = index;
        tabBar.setSelectedID(index);
        FragmentTransaction trx = getChildFragmentManager().beginTransaction();
        if (fragment != null) {
            trx.hide(fragment);
        }
        fragment = fragmentMap.get(index);
        if (fragment == null) {
            fragment = new NewClientHomePageFragment(index);
            fragmentMap.put(index, fragment);
            trx.add(R.id.fragmentContainer, fragment);
        } else {
            trx.show(fragment);
        }
        trx.commit();
        return fragment;
    }

    public void refreshPage() {
        model.runNetworkRequest();
    }


    /**
     * Returns the groups of the given tab, or null when no layout is loaded or the index is out of
     * range.
     */
    public HomePageGroup[] getPageTOC(int index) {
        HomePage homePage = model.getHomePageLayoutData().getValue();
        if (homePage == null) {
            return null;
        }
        if (index < 0 || index >= homePage.tabs.length) {
            return null;
        }
        return homePage.tabs[index].groups;
    }

    /**
     * Gives child pages access to content through the HomePageContentAPI interface that the model
     * implements.
     */
    public HomePageContentAPI getViewModel() {
        return model;
    }

    @Override
    public boolean onBackPressed() {
        // Back on any tab but the first returns to tab 0 and consumes the event.
        if (selIndex != 0) {
            openFragment(0);
            return true;
        }
        return super.onBackPressed();
    }
}
