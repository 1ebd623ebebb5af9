/*
 * Lists work order search results by client under three tabs (new, current and past), with a
 * search box. A tab tap or a change in the query shows the progress bar and asks
 * SelectClientViewModel to search, using the chosen tab and the current query text. Results come
 * back through the work order LiveData, which hides the progress bar, refills the adapter and
 * shows or hides the no-clients label. The query-visible LiveData shows or hides the tab row.
 * Tapping a row records analytics and opens ClientDetailActivity for that work order. The first
 * search runs at the end of onCreateView with the current tab and a null query.
 */
package com.gartavex.gartavex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.SelectClientViewModel;
import com.gartavex.gartavex.ViewModels.SelectClientViewModel.SearchType;
import com.gartavex.gartavex.activity.ClientDetailActivity;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.listadapter.SelectClientListAdapter;
import com.gartavex.gartavex.view.buttons.UnderscoreTab;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ClientListFragment extends BaseFragment {
    private SelectClientViewModel model;

    private LabelView noClientsFound;

    private RecyclerView listView;
    private SelectClientListAdapter listViewAdapter;
    private RecyclerView.LayoutManager listViewManager;
    private SearchView searchView;
    private ProgressBar progressBar;

    private View tabLayout;
    private UnderscoreTab newTab;
    private UnderscoreTab currentTab;
    private UnderscoreTab pastTab;
    /**
     * Null until setSelected runs near the end of onCreateView; getSelected returns it so query
     * changes search within the chosen tab.
     */
    private SelectClientViewModel.SearchType selectTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clientlist, null);

        progressBar = view.findViewById(R.id.progressBar);
        noClientsFound = view.findViewById(R.id.noClientsFound);
        noClientsFound.setVisibility(View.GONE);
        tabLayout = view.findViewById(R.id.tabLayout);
        newTab = view.findViewById(R.id.newTab);
        currentTab = view.findViewById(R.id.currentTab);
        pastTab = view.findViewById(R.id.pastTab);

        // These lambdas read searchView and model when clicked, not when created, so it is enough
        // that both are assigned before onCreateView returns.
        newTab.setOnClickListener(v ->
        {
            setSelected(SearchType.SEARCHNEW);
            progressBar.setVisibility(View.VISIBLE);
            // The typed query is kept when switching tabs; for example, with "ab" typed, tapping
            // New runs setSearch(SEARCHNEW, "ab").
            model.setSearch(SearchType.SEARCHNEW, searchView.getQuery().toString());
        });
        currentTab.setOnClickListener(v ->
        {
            setSelected(SearchType.SEARCHCURRENT);
            progressBar.setVisibility(View.VISIBLE);
            model.setSearch(SearchType.SEARCHCURRENT, searchView.getQuery().toString());
        });
        pastTab.setOnClickListener(v ->
        {
            setSelected(SearchType.SEARCHPAST);
            progressBar.setVisibility(View.VISIBLE);
            model.setSearch(SearchType.SEARCHPAST, searchView.getQuery().toString());
        });

        searchView = view.findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                progressBar.setVisibility(View.VISIBLE);
                // Searches within the chosen tab; on the current tab, typing "ab" runs
                // setSearch(SEARCHCURRENT, "ab").
                model.setSearch(getSelected(), s);
                return true;
            }
        });

        listView = (RecyclerView)view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listViewManager = new LinearLayoutManager(getContext());

        listView.setLayoutManager(listViewManager);
        listViewAdapter = new SelectClientListAdapter();

        listView.setAdapter(listViewAdapter);

        listViewAdapter.setDisplayType(SelectClientListAdapter.DisplayType.SHOWCLIENT);
        listViewAdapter.setClickHandler(new SelectClientListAdapter.OnItemClickHandler() {
            @Override
            public void onClickItem(int position, WorkOrderSearch workOrderSearch) {
                Properties properties = new Properties();
                // Analytics records the client's ID, while the activity receives the work order's
                // ID.
                properties.put("client_id", workOrderSearch.getClient().getId());
                analyticsTrack("Open Client Information", properties);

                Intent intent = new Intent(getActivity(), ClientDetailActivity.class);

                Bundle extras = new Bundle();
                extras.putInt("workOrderID", workOrderSearch.getId());
                intent.putExtras(extras);

                getActivity().startActivity(intent);
            }
        });

        // Scoped to this fragment through ViewModelProvider(this) and handed to addFailureObserver
        // before any search runs.
        model = new ViewModelProvider(this).get(SelectClientViewModel.class);
        addFailureObserver(model);
        model.getWorkOrderLiveData().observe(getViewLifecycleOwner(), new Observer<ArrayList<WorkOrderSearch>>() {
            @Override
            public void onChanged(ArrayList<WorkOrderSearch> workOrders) {
                updateListView(workOrders);
            }
        });
        // Applies any results the model already holds; null is ignored by updateListView.
        updateListView(model.getWorkOrderLiveData().getValue());

        model.getQueryVisibleLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                showHideTab(aBoolean);
            }
        });
        showHideTab(model.getQueryVisibleLiveData().getValue());

        // kick off search
        setSelected(SearchType.SEARCHCURRENT);
        // The first search uses a null query rather than the empty text, and the current tab is
        // underscored just before.
        model.setSearch(SearchType.SEARCHCURRENT, null);

        return view;
    }

    private void showHideTab(boolean show) {
        tabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * For each search type exactly one tab is underscored, and the choice is stored for
     * getSelected.
     */
    private void setSelected(SearchType selected) {
        selectTab = selected;

        switch (selected) {
            case SEARCHNEW:
                newTab.setUnderscore(true);
                currentTab.setUnderscore(false);
                pastTab.setUnderscore(false);
                break;
            case SEARCHCURRENT:
                newTab.setUnderscore(false);
                currentTab.setUnderscore(true);
                pastTab.setUnderscore(false);
                break;
            case SEARCHPAST:
                newTab.setUnderscore(false);
                currentTab.setUnderscore(false);
                pastTab.setUnderscore(true);
                break;
        }
    }

    private SelectClientViewModel.SearchType getSelected() {
        return selectTab;
    }

    private void updateListView(ArrayList<WorkOrderSearch> results) {
        // Null means no results yet, so the progress bar stays and the list is unchanged; an empty
        // list still hides the bar and shows the no-clients label.
        if (results == null) {
            return;
        }

        progressBar.setVisibility(View.GONE);
        listViewAdapter.setWorkOrderArray(results);

        // Checks the adapter's results after they are set, so the label follows what the list
        // holds.
        showHideNoClients();
    }

    private void showHideNoClients() {
        if (listViewAdapter.getResults().size() == 0) {
            noClientsFound.setVisibility(View.VISIBLE);
        }
        else {
            noClientsFound.setVisibility(View.GONE);
        }
    }
}
