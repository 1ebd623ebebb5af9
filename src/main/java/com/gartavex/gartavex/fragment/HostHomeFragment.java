/*
 * Builds the host's home screen, a list of cards plus a profile header and a date. It reads these
 * from a view model that belongs to the hosting activity. Three LiveData streams, today's record,
 * the user profile and the display date, each feed one setter on the list adapter. Each is applied
 * once by hand during view creation and again whenever it changes. A card tap is reported to
 * analytics and then routed by its link prefix. Known prefixes switch a tab of the hosting tabbed
 * activity, and any other link goes to the shared URL dispatcher.
 */
package com.gartavex.gartavex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.HostHomeViewModel;
import com.gartavex.gartavex.activity.BaseTabbedActivity;
import com.gartavex.gartavex.activity.HostProfileActivity;
import com.gartavex.gartavex.data.PageDataRecord;
import com.gartavex.gartavex.data.TodayRecord;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.listadapter.HostHomeListAdapter;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class HostHomeFragment extends BaseFragment {

    private ProgressBar progressBar;
    private RecyclerView listView;
    private RecyclerView.LayoutManager listViewManager;
    private HostHomeListAdapter listViewAdapter;

    private HostHomeViewModel model;

    public HostHomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_hosthome, null);

        progressBar = root.findViewById(R.id.progressBar);
        listView = root.findViewById(R.id.listView);

        listViewManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(listViewManager);

        listViewAdapter = new HostHomeListAdapter();
        listView.setAdapter(listViewAdapter);
        // Card taps go to openClientActivity with the tapped record, while the profile header gets
        // its own listener below.
        listViewAdapter.setOnItemClickHandler(this::openClientActivity);

        listViewAdapter.setProfileOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsTrack("Open User Profile");
                // open the user profile
                Intent intent = new Intent(getActivity(), HostProfileActivity.class);
                startActivity(intent);
            }
        });


        // view model
        model = new ViewModelProvider(getActivity()).get(HostHomeViewModel.class);

        // Failure handling is attached before the observers so errors from the shared model
        // surface on this screen.
        addFailureObserver(model);

        // A null record is ignored here, so the progress bar stays visible until a record with
        // page data arrives.
        model.getTodayRecord().observe(getViewLifecycleOwner(), new Observer<TodayRecord>() {
            @Override
            public void onChanged(TodayRecord record) {
                if (record != null) {
                    updateServicesList(record.getPageData());
                }
            }
        });

        model.getUserProfileRecord().observe(getViewLifecycleOwner(), new Observer<UserProfile>() {
            @Override
            public void onChanged(UserProfile profile) {
                updateUserProfile(profile);
            }
        });

        model.getTodaysDate().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String date) {
                updateTodaysDate(date);
            }
        });

        // set initial list
        TodayRecord todayRecord = model.getTodayRecord().getValue();
        if (todayRecord != null)
            updateServicesList(todayRecord.getPageData());

        UserProfile userProfile = model.getUserProfileRecord().getValue();
        if (userProfile != null)
            updateUserProfile(userProfile);

        String todaysDate = model.getTodaysDate().getValue();
        if (todaysDate != null)
            updateTodaysDate(todaysDate);

        return root;
    }

    /**
     * The progress bar is hidden only when page data is non-null. A record whose page data is null
     * leaves the spinner showing and the list unchanged.
     */
    private void updateServicesList(ArrayList<PageDataRecord> pageData) {
        if (pageData != null) {
            progressBar.setVisibility(View.GONE);
            listViewAdapter.setListContents(pageData);
        }
    }

    private void updateUserProfile(UserProfile profile) {
        if (profile != null)
            listViewAdapter.setHostProfile(profile);
    }

    private void updateTodaysDate(String today) {
        if (today != null) {
            listViewAdapter.setDisplayDate(today);
        }
    }

    /**
     * The tap is tracked even when the card has no link. In that case nothing is opened
     * afterwards.
     */
    private void openClientActivity(PageDataRecord record) {
        TodayRecord todayRecord = model.getTodayRecord().getValue();

        Properties properties = new Properties();
        properties.put("card_title", record.title);
        properties.put("card_url", record.link);
        analyticsTrack("Host Open Card", properties);

        if (record.link != null) {
            String url = record.link;
            // Prefixes are checked in order and the first match wins. A bookings link, for
            // example, switches to the combined timesheet and bookings tab with sub-page 1, while
            // a timesheets link selects sub-page 0 of the same tab.
            if (url.startsWith("https://go.gartavex.com/chat")) {
                BaseTabbedActivity activity = (BaseTabbedActivity)getActivity();
                activity.loadTabPage(R.id.navigation_chat, 0);
            }
            else if (url.startsWith("https://go.gartavex.com/timesheets")) {
                BaseTabbedActivity activity = (BaseTabbedActivity)getActivity();
                activity.loadTabPage(R.id.navigation_timesheet_bookings, 0);
            }
            else if (url.startsWith("https://go.gartavex.com/bookings")) {
                BaseTabbedActivity activity = (BaseTabbedActivity)getActivity();
                activity.loadTabPage(R.id.navigation_timesheet_bookings, 1);
            }
            else if (url.startsWith("https://go.gartavex.com/clients")) {
                BaseTabbedActivity activity = (BaseTabbedActivity)getActivity();
                activity.loadTabPage(R.id.navigation_clients, 0);
            }
            else
                URLDispatcher.shared.openURL(url, getActivity());
        }
    }
}
