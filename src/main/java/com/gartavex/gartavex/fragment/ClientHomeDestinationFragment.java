/*
 * Builds the client home screen for a destination: a destination label, weather, a row of
 * service-category buttons, goal cards, an announcement carousel and a list of provider cards.
 * Each section is fed by LiveData from a fragment-scoped ClientHomeDestinationViewModel, and
 * onCreateView wires each observer and then renders the value already held, so a rebuilt view
 * shows cached data at once. Refreshes come from pull-to-refresh, onResume, four broadcast
 * receivers and NotificationCenter events, which ask the model to reload rather than editing views
 * directly. Provider cards open through a ProviderResultManager that exists only once a work order
 * has arrived, and whose hooks call back into the model.
 */
package com.gartavex.gartavex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import com.gartavex.gartavex.Constants;

import com.google.android.material.tabs.TabLayout;
import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ClientHomeDestinationViewModel;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.activity.BaseNetworkActivity;
import com.gartavex.gartavex.activity.GoalDetailActivity;
import com.gartavex.gartavex.activity.GoalsActivity;
import com.gartavex.gartavex.components.goals.GoalCell;
import com.gartavex.gartavex.data.Weather;
import com.gartavex.gartavex.data.announcements.Announcement;
import com.gartavex.gartavex.data.announcements.Announcements;
import com.gartavex.gartavex.data.goals.GoalTaskSummary;
import com.gartavex.gartavex.data.goals.Goals;
import com.gartavex.gartavex.data.searchresult.DataResult;
import com.gartavex.gartavex.data.service.ProviderServiceCategory;
import com.gartavex.gartavex.data.service.ProviderServiceCategoryList;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.datasource.HomeDataSource;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.ProviderResultBundle;
import com.gartavex.gartavex.utils.ProviderResultManager;
import com.gartavex.gartavex.utils.S;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.ComplexLayoutView;
import com.gartavex.gartavex.view.PinnedScrollViewContainer;
import com.gartavex.gartavex.view.StartCardView;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

import java.util.HashMap;

public class ClientHomeDestinationFragment extends BaseFragment {
    private PinnedScrollViewContainer pinnedContainer;
    private SwipeRefreshLayout pullToRefresh;
    private LabelView destinationLabel;
    private LabelView weatherLabel;
    private ViewGroup serviceLayout;
    /**
     * Built by updateCategories with one button per category, so index i matches the category list
     * position that selectCategory receives.
     */
    private SubmitButton[] serviceButtons;
    /**
     * Pixels per dp, computed as densityDpi divided by the 160 dpi baseline; at 480 dpi it is 3.0.
     */
    private float density;
    private LabelView clientGoalButton;
    private ViewGroup clientGoalContainer;
    private ViewGroup clientGoalHeader;
    private HorizontalScrollView clientGoalScrollView;
    private ViewGroup announcementsContainer;
    private ViewPager announcementsPager;
    private TabLayout announcementsTabLayout;
    private AnnouncementPagerAdapter announcementsAdapter;
    private ComplexLayoutView providerCardsView;
    private HomeDataSource dataSource;
    private BroadcastReceiver goalReceiver;
    private BroadcastReceiver bookingsReceiver;
    private BroadcastReceiver timelineReceiver;
    private BroadcastReceiver refreshReceiver;
    /**
     * Null until updateWorkOrder sees a non-null work order, and replaced each time a new work
     * order arrives.
     */
    private ProviderResultManager manager;
    /**
     * Assigned near the end of onCreateView; the listeners registered before that point read it
     * only when they run.
     */
    private ClientHomeDestinationViewModel model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params on the layout's root element are not applied
        // here; the fragment framework attaches the returned view.
        View root = inflater.inflate(R.layout.fragment_clienthome_destination, null);

        density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        pinnedContainer = (PinnedScrollViewContainer) root.findViewById(R.id.pinnedContainer);
        pullToRefresh = (SwipeRefreshLayout) root.findViewById(R.id.pullToRefresh);
        destinationLabel = (LabelView) root.findViewById(R.id.destinationLabel);

        weatherLabel = (LabelView) root.findViewById(R.id.weatherText);

        serviceLayout = (ViewGroup) root.findViewById(R.id.serviceLayout);
        // Clears any children the layout declares so the row holds only the buttons that
        // updateCategories adds.
        serviceLayout.removeAllViews();

        clientGoalButton = (LabelView) root.findViewById(R.id.goalsButton);
        clientGoalContainer = (ViewGroup) root.findViewById(R.id.goalList);
        clientGoalScrollView = (HorizontalScrollView) root.findViewById(R.id.goalScrollView);
        clientGoalHeader = (ViewGroup) root.findViewById(R.id.clientGoalHeader);
        announcementsContainer = (ViewGroup) root.findViewById(R.id.announcements);
        announcementsPager = (ViewPager) root.findViewById(R.id.announcementPager);
        announcementsTabLayout = (TabLayout) root.findViewById(R.id.announcementPagerDots);

        // Uses the child fragment manager because the announcement pages are fragments nested
        // inside this one.
        announcementsAdapter = new AnnouncementPagerAdapter(getChildFragmentManager());
        announcementsPager.setAdapter(announcementsAdapter);
        announcementsTabLayout.setupWithViewPager(announcementsPager);
        announcementsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reads the model's current announcements rather than the adapter's copy; the
                // bounds check skips a position outside that array.
                Announcements announcements = model.getAnnouncements().getValue();
                if (position < 0 || position >= announcements.getAnnouncements().length) {
                    return;
                }
                Announcement ann = announcements.getAnnouncements()[position];
                Properties p = new Properties();
                p.put("announcement_id", ann.getId());
                p.put("announcement_cta_title", S.test(ann.getCtaTitle(), ""));
                analyticsTrack("Swipe To Announcement", p);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        providerCardsView = (ComplexLayoutView) root.findViewById(R.id.homeCards);
        // Only card opening is customised here; the card data is pushed in by updateProviderCards.
        dataSource = new HomeDataSource() {
            @Override
            protected void openCard(View view, int section, int row, DataResult result) {
                manager.openProviderCard(result, (StartCardView) view);
            }
        };
        providerCardsView.setDataSource(dataSource);


        // The goal area stays hidden until loadGoalData receives a non-empty goal list.
        clientGoalScrollView.setVisibility(View.GONE);
        clientGoalHeader.setVisibility(View.GONE);
        clientGoalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOpenClientGoal();
            }
        });

        // Registered with the view lifecycle owner, unlike the service observer further down,
        // which is registered with the fragment itself.
        NotificationCenter.shared.addObserver(getViewLifecycleOwner(), "NOTIFICATION_UPDATEBOOKINGS", new NotificationCenter.Callback() {
            @Override
            public void notify(NotificationCenter.Notification nfn) {
                model.runNetworkRequest();
            }
        });

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If a refresh is already under way, the spinner is dismissed at once; otherwise
                // it keeps spinning until the inRefreshing observer sees false. A request is
                // started in both cases.
                if (model.getInRefreshing().getValue()) {
                    pullToRefresh.setRefreshing(false);
                }
                model.runNetworkRequest();
            }
        });

        // goalReceiver is already set only when this fragment instance has built a view before, so
        // the old four receivers are removed before new ones replace the fields.
        if (goalReceiver != null) {
            unregisterReceivers();
        }

        // The goal and bookings broadcasts both reload goals; the timeline and time broadcasts
        // reload the general contents.
        goalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.refreshGoals();
            }
        };
        IntentFilter goalFilter = new IntentFilter(Constants.REFRESHGOALS);
        registerReceiverInternal(goalReceiver, goalFilter);


        bookingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.refreshGoals();
            }
        };
        IntentFilter bookingsFilter = new IntentFilter(Constants.REFRESHBOOKINGS);
        registerReceiverInternal(bookingsReceiver, bookingsFilter);

        timelineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.refreshContents();
            }
        };
        IntentFilter timelineFilter = new IntentFilter(Constants.REFRESHTIMELINE);
        registerReceiverInternal(timelineReceiver, timelineFilter);

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                model.refreshContents();
            }
        };
        IntentFilter refreshFilter = new IntentFilter(Constants.REFRESHTIME);
        registerReceiverInternal(refreshReceiver, refreshFilter);

        // Scoped to the fragment, not to its view, so the model and its LiveData values outlive a
        // view rebuild.
        model = new ViewModelProvider(this).get(ClientHomeDestinationViewModel.class);
        addFailureObserver(model);

        model.getWorkOrderRecord().observe(getViewLifecycleOwner(), new Observer<WorkOrderData>() {
            @Override
            public void onChanged(WorkOrderData workOrderData) {
                updateWorkOrder(workOrderData);
            }
        });
        // Each observe call is followed by a direct update with the current value, so the screen
        // is filled during onCreateView and not only on the next LiveData delivery.
        updateWorkOrder(model.getWorkOrderRecord().getValue());


        model.getCategories().observe(getViewLifecycleOwner(), new Observer<ProviderServiceCategoryList>() {
            @Override
            public void onChanged(ProviderServiceCategoryList data) {
                updateCategories(data);
            }
        });
        updateCategories(model.getCategories().getValue());

        model.getAnnouncements().observe(getViewLifecycleOwner(), new Observer<Announcements>() {
            @Override
            public void onChanged(Announcements announcements) {
                updateAnnouncements(announcements);
            }
        });
        updateAnnouncements(model.getAnnouncements().getValue());

        model.getProviderServiceCards().observe(getViewLifecycleOwner(), new Observer<DataResult []>() {
            @Override
            public void onChanged(DataResult[] dataResults) {
                updateProviderCards(dataResults);
            }
        });
        updateProviderCards(model.getProviderServiceCards().getValue());

        // Card data that arrives before any work order is ignored, since manager is still null.
        model.getProviderCardData().observe(getViewLifecycleOwner(), new Observer<ProviderResultBundle>() {
            @Override
            public void onChanged(ProviderResultBundle providerResultBundle) {
                if (manager == null) {
                    return;
                }
                manager.startProviderCard(providerResultBundle);
            }
        });
        // manager is non-null here only if updateWorkOrder above ran with a stored work order.
        if (manager != null) {
            manager.startProviderCard(model.getProviderCardData().getValue());
        }

        model.getInRefreshing().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean refreshing) {
                if (!refreshing) {
                    pullToRefresh.setRefreshing(false);
                }
            }
        });

        model.getGoalLiveData().observe(getViewLifecycleOwner(), new Observer<Goals>() {
            @Override
            public void onChanged(Goals goals) {
                loadGoalData(goals);
            }
        });
        loadGoalData(model.getGoalLiveData().getValue());

        model.getCurrentWeather().observe(getViewLifecycleOwner(), weather -> updateWeather(weather));
        updateWeather(model.getCurrentWeather().getValue());

        // A category id takes precedence over a category name. A provider is loaded only when
        // neither is present and both provider ids are. A value that matches no category does
        // nothing.
        NotificationCenter.shared.addObserver(this, ClientHomeFragment.NOTIFICATION_HOMESERVICE, new NotificationCenter.Callback() {
            @Override
            public void notify(NotificationCenter.Notification nfn) {
                HashMap info = (HashMap) nfn.getUserinfo();

                String categoryID = (String) info.get("service_category_id");
                String categoryName= (String) info.get("service_category_name");
                String providerPageID = (String) info.get("service_provider_page_id");
                String providerID = (String) info.get("service_provider_id");

                if (categoryID != null) {
                    // parseInt throws NumberFormatException on a non-numeric id. The match uses
                    // the category's integer ident, so "12" selects the button whose category has
                    // ident 12.
                    int id = Integer.parseInt(categoryID);
                    ProviderServiceCategoryList category = model.getCategories().getValue();
                    if (category == null) {
                        return;
                    }
                    ProviderServiceCategory[] cats = category.getList();
                    for (int i = 0; i < cats.length; i++) {
                        if (cats[i].getIdent() == id) {
                            selectCategory(i, cats[i]);
                            return;
                        }
                    }
                } else if (categoryName != null) {
                    ProviderServiceCategoryList category = model.getCategories().getValue();
                    if (category == null) {
                        return;
                    }
                    ProviderServiceCategory[] cats = category.getList();
                    for (int i = 0; i < cats.length; i++) {
                        // Matched case-insensitively against the normalized name, so "Cleaning"
                        // and "cleaning" select the same category.
                        if (categoryName.equalsIgnoreCase(cats[i].getNormalizedName())) {
                            selectCategory(i, cats[i]);
                            return;
                        }
                    }
                } else if (providerPageID != null && providerID != null) {
                    model.loadProviderFromID(providerID, providerPageID);
                }

            }
        });

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All four receivers are registered in onCreateView, which first unregisters any set from
        // an earlier view, and the current set is unregistered here in onDestroy.
        unregisterReceivers();
    }

    /**
     * Called when an earlier set exists and from onDestroy; it goes through the hosting activity,
     * so getActivity() must be non-null.
     */
    private void unregisterReceivers() {
        getActivity().unregisterReceiver(goalReceiver);
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(bookingsReceiver);
        getActivity().unregisterReceiver(timelineReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so data reloads after the user comes back from
        // GoalsActivity or GoalDetailActivity.
        model.runNetworkRequest();
        model.refreshContents();
    }

    private void updateProviderCards(DataResult[] obj) {
        // The data source holds the array, and refreshContents makes the view re-read it.
        dataSource.setData(obj);
        providerCardsView.refreshContents();
    }

    private void updateWorkOrder(WorkOrderData workOrder) {
        // A null work order leaves the label and the existing manager untouched.
        if (workOrder == null) {
            return;
        }
        destinationLabel.setText(workOrder.getClientDestination());
        // A fresh manager is bound to this work order's id; its three hooks delegate the loading
        // state, loading and clearing of provider card data to the model.
        manager = new ProviderResultManager((BaseNetworkActivity) getActivity(), workOrder.getId()) {
            @Override
            public boolean isLoadingProviderCardData() {
                return model.isLoadingProviderCardData();
            }

            @Override
            public void loadProviderCard(DataResult data) {
                model.loadProviderCard(data);
            }

            @Override
            public void clearProviderCardData() {
                // Setting null notifies the provider card observer in onCreateView, which passes
                // null on to startProviderCard.
                model.getProviderCardData().setValue(null);
            }
        };
    }

    private void updateWeather(Weather weather) {
        // Null weather blanks the label instead of leaving stale text.
        weatherLabel.setText(weather == null ? "" : weather.toString());
    }

    private void updateCategories(ProviderServiceCategoryList categories) {
        if (categories == null) {
            return;
        }
        final ProviderServiceCategory[] cats = categories.getList();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The array and the view row are rebuilt on every category update, so earlier buttons and
        // their listeners are discarded.
        serviceButtons = new SubmitButton[categories.getList().length];
        serviceLayout.removeAllViews();
        int i = 0;
        for (ProviderServiceCategory cat : cats) {
            // Effectively final copy of the loop index so the click listener captures this
            // iteration's value.
            final int categoryIndex = i;
            View button = inflater.inflate(R.layout.card_onboardingcategory, null);
            SubmitButton b = (SubmitButton) button.findViewById(R.id.button);
            b.setText(cat.getName());
            // Sizes are in dp scaled by density: at 3.0, a button is 390 by 132 pixels with a
            // 24-pixel right margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(130 * density), (int)(44 * density));
            params.rightMargin = (int)(8*density);
            serviceLayout.addView(b, params);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Properties p = new Properties();
                    p.put("service_category_name", cat.getName());
                    p.put("service_category_id", cat.getIdent());
                    analyticsTrack("Select Service Category", p);

                    // The tap is tracked here, and selectCategory tracks its own event too, so one
                    // tap records two analytics events.
                    selectCategory(categoryIndex, cat);
                }
            });
            // Stored at the same index the listener captured, which keeps button and category
            // positions aligned.
            serviceButtons[i++] = b;
        }
        // Each category update resets the selection to the first category; an empty list selects
        // nothing.
        if (cats.length > 0) {
            selectCategory(0, cats[0]);
        }
    }

    private void updateAnnouncements(Announcements annoucements) {
        if (annoucements != null) {
            announcementsAdapter.updateAnnouncements(annoucements);
            // Zero announcements hide the pager and its dots, one shows the pager without dots,
            // and two or more show both; the pinned container is laid out again after each change.
            if (annoucements.getAnnouncements().length == 0) {
                announcementsPager.setVisibility(View.GONE);
                announcementsTabLayout.setVisibility(View.GONE);
                pinnedContainer.requestLayout();
            } else if (annoucements.getAnnouncements().length == 1) {
                announcementsPager.setVisibility(View.VISIBLE);
                announcementsTabLayout.setVisibility(View.GONE);
                pinnedContainer.requestLayout();
            } else {
                announcementsPager.setVisibility(View.VISIBLE);
                announcementsTabLayout.setVisibility(View.VISIBLE);
                pinnedContainer.requestLayout();
            }
        }
    }

    private void loadAnnouncement(Announcement announcement, Properties p) {
        // An announcement without both a link and a link type is tracked but not opened.
        if (announcement.getCtaLink() == null || announcement.getCtaLinkType() == null) {
            return;
        }
        URLDispatcher.shared.openURL(announcement.getCtaLink(), announcement.getCtaLinkType(), p, (BaseActivity) getActivity());
    }

    private void selectCategory(int idx, ProviderServiceCategory category) {
        // Only the button at idx is marked selected; idx must lie within serviceButtons.
        for (int i = 0; i < serviceButtons.length; i++) {
            serviceButtons[i].setSelected(i == idx);
        }

        Properties p = new Properties();
        p.put("category", category.getName());
        p.put("categoryID", category.getIdent());
        analyticsTrack("Home Select Category", p);

        // The index passed is the position in the category list that the buttons were built from.
        model.setSelectedCategoryIndex(idx);
    }

    private void loadGoalData(Goals goals) {
        // Null keeps whatever goal cells are shown, while an empty list hides the goal section.
        if (goals == null) {
            return;
        }
        if (goals.goals.length == 0) {
            clientGoalScrollView.setVisibility(View.GONE);
            clientGoalHeader.setVisibility(View.GONE);
            return;
        }
        clientGoalScrollView.setVisibility(View.VISIBLE);
        clientGoalHeader.setVisibility(View.VISIBLE);

        // Cells are rebuilt from scratch on every update.
        clientGoalContainer.removeAllViews();
        float density = getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        for (GoalTaskSummary summary : goals.goals) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.cell_goal, null);
            GoalCell cell = new GoalCell(view);
            clientGoalContainer.addView(view);
            // Cells are square at 123 dp; at density 2.0 that is 246 pixels a side.
            int dim = (int)(123 * density);
            view.setLayoutParams(new LinearLayout.LayoutParams(dim, dim));
            cell.setGoal(summary);
            // The lambda captures this iteration's summary, so each cell opens its own goal.
            view.setOnClickListener(v -> doOpenClientGoalItem(summary));
        }
    }

    private void doOpenClientGoal() {
        Intent intent = new Intent(getActivity(), GoalsActivity.class);
        startActivity(intent);
    }

    private void doOpenClientGoalItem(GoalTaskSummary summary) {
        // Without a work order, no detail screen opens, because its id is sent along with the task
        // id.
        WorkOrderData workOrder = model.getWorkOrderRecord().getValue();
        if (workOrder == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("taskID", summary.id);
        bundle.putInt("workOrderID", workOrder.getId());

        Intent i = new Intent(getActivity(), GoalDetailActivity.class);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Pages are AnnouncementFragment instances built from the array last passed to
     * updateAnnouncements.
     */
    private class AnnouncementPagerAdapter extends FragmentStatePagerAdapter {

        private Announcement []announcements;

        public AnnouncementPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        public AnnouncementPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            AnnouncementFragment f = new AnnouncementFragment();
            // position comes from the pager and stays below getCount, which is the array length.
            final Announcement ann = announcements[position];
            f.setAnnouncement(ann);
            f.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while provider card data is loading.
                    if (model.isLoadingProviderCardData())
                        return;
                    Properties p = new Properties();
                    p.put("announcement_id", ann.getId());
                    p.put("announcement_cta_title", S.test(ann.getCtaTitle(), ""));
                    p.put("announcement_cta_url", S.test(ann.getCtaLink(), ""));
                    analyticsTrack("View Announcement", p);
                    loadAnnouncement(ann, p);
                }
            });
            return f;
        }

        @Override
        public int getCount() {
            // Reports zero pages before the first update, so the pager can be set up before any
            // data arrives.
            if (announcements == null) {
                return 0;
            }
            return announcements.length;
        }

        public void updateAnnouncements(Announcements a) {
            // Keeps the new array and triggers recreation of every page through getItemPosition.
            announcements = a.getAnnouncements();
            notifyDataSetChanged();
        }

        // Forces all pages to be recreated whenever the data set changes
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }
}
