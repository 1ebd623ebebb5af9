/*
 * Shows the client's previous work orders in a list and opens PreviousDestinationActivity for the
 * tapped one. onCreate sets up the RecyclerView and adapter, registers a click handler, observes
 * the PreviousDestinationListViewModel results and then starts its network request. Failures are
 * routed through addFailureObserver from the base activity.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.PreviousDestinationListViewModel;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.listadapter.PreviousDestinationListAdapter;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class PreviousDestinationListActivity extends BaseNetworkActivity {
  private PreviousDestinationListViewModel model;
  private PreviousDestinationListAdapter listAdapter;
  private LinearLayoutManager listViewManager;
  private RecyclerView listView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_previousdestinationlist);

    listView = (RecyclerView)findViewById(R.id.listView);
    // setHasFixedSize(true) tells RecyclerView that changes to the adapter's content do not change
    // the view's own size, so it can skip relayout of the list itself.
    listView.setHasFixedSize(true);
    listViewManager = new LinearLayoutManager(this);
    listView.setLayoutManager(listViewManager);
    listAdapter = new PreviousDestinationListAdapter();
    listView.setAdapter(listAdapter);
    listAdapter.setOnItemClickHandler(new PreviousDestinationListAdapter.OnItemClickHandler() {
      @Override
      public void onClickItem(WorkOrderSearch searchResult) {
        Properties props = new Properties();
        props.put("workorder_id", searchResult.getId());
        // The analytics event carries the id under "workorder_id" while the intent uses
        // "workOrderID"; the two keys differ and are not interchangeable.
        analyticsTrack("Open Old Work Order", props);

        Bundle bundle = new Bundle();
        bundle.putInt("workOrderID", searchResult.getId());

        Intent intent = new Intent(PreviousDestinationListActivity.this, PreviousDestinationActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
      }
    });

    // Set up the model which retrieves the user's previous work order list
    model = new ViewModelProvider(this).get(PreviousDestinationListViewModel.class);
    addFailureObserver(model);
    model.getResultsLiveData().observe(this, new Observer<ArrayList<WorkOrderSearch>>() {
      @Override
      public void onChanged(ArrayList<WorkOrderSearch> searchResults) {
        setSearchResults(searchResults);
      }
    });
    // Pushes any list the model already holds, for example after a configuration change, before
    // the new request returns.
    setSearchResults(model.getResultsLiveData().getValue());

    // Launch the initial request to retrieve the list of previous work orders.
    model.runNetworkRequest();
  }

  private void setSearchResults(ArrayList<WorkOrderSearch> searchResults) {
    // Null means no results yet, and the adapter keeps what it already shows.
    if (searchResults == null)
      return;
    listAdapter.setSearchResults(searchResults);
  }

}
