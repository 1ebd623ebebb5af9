/*
 * Lists a client's previous work orders and shows a profile button labelled with the user's
 * abbreviation. onCreate wires up the list and the button, observes the results and profile
 * LiveData of InactiveClientViewModel, and then starts the model's request. Tapping a row logs an
 * analytics event and opens PreviousDestinationActivity with the work order id under
 * "workOrderID". A pending launch URL from ClientMainActivity is opened one second after creation.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.InactiveClientViewModel;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.listadapter.PreviousDestinationListAdapter;
import com.gartavex.gartavex.network.ClientStore;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.buttons.RoundTextButton;
import com.segment.analytics.Properties;

import java.util.List;

public class InactiveClientActivity extends BaseNetworkActivity {
  /**
   * The model comes from ViewModelProvider and so survives configuration changes, which means its
   * LiveData may already hold data when onCreate runs.
   */
  private InactiveClientViewModel model;

  private PreviousDestinationListAdapter listAdapter;
  private LinearLayoutManager listViewManager;
  private RecyclerView listView;
  private RoundTextButton profileButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_inactiveclient);

    profileButton = (RoundTextButton)findViewById(R.id.profileButton);
    profileButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { openProfile(); }
    });

    listView = (RecyclerView)findViewById(R.id.listView);
    listView.setHasFixedSize(true);
    listViewManager = new LinearLayoutManager(this);
    listView.setLayoutManager(listViewManager);
    listAdapter = new PreviousDestinationListAdapter();
    listView.setAdapter(listAdapter);
    listAdapter.setOnItemClickHandler(new PreviousDestinationListAdapter.OnItemClickHandler() {
      @Override
      public void onClickItem(WorkOrderSearch result) {
        Bundle bundle = new Bundle();
        bundle.putInt("workOrderID", result.getId());

        Properties props = new Properties();
        props.put("workorder_id", result.getId());
        analyticsTrack("Open Old Work Order", props);

        Intent intent = new Intent(InactiveClientActivity.this, PreviousDestinationActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
      }
    });

    // Set up the model which retrieves the user's previous work order list
    model = new ViewModelProvider(this).get(InactiveClientViewModel.class);
    addFailureObserver(model);
    model.getResultsLiveData().observe(this, new Observer<List<WorkOrderSearch>>() {
      @Override
      public void onChanged(List<WorkOrderSearch> searchResults) {
        setSearchResults(searchResults);
      }
    });
    // Applies any value the model already holds at once; before the first response the value is
    // null and setSearchResults ignores it.
    setSearchResults(model.getResultsLiveData().getValue());

    model.getUserProfileLiveData().observe(this, new Observer<UserProfile>() {
      @Override
      public void onChanged(UserProfile userProfile) {
        setUserProfile(userProfile);
      }
    });
    // Does the same for the profile; a null profile leaves the button text unchanged.
    setUserProfile(model.getUserProfileLiveData().getValue());

    // Launch the initial request to retrieve the list of previous work orders.
    model.runNetworkRequest();

    // If a launch URL is pending, open it after a short delay.
    String url = ClientMainActivity.getPendingLaunchURL();
    if (url != null) {
      Handler handler = new Handler(Looper.getMainLooper());
      // Runs on the main looper after 1000 ms and uses this activity as the context for opening
      // the URL.
      handler.postDelayed(() -> {
        URLDispatcher.shared.openURL(url, InactiveClientActivity.this);
      }, 1000);
    }
  }

  private void openProfile() {
    // Without a client record the tap does nothing, and no analytics event is sent.
    if (!ClientStore.shared.isClient())
      return; // client profile not available at this point.
    Bundle bundle = new Bundle();
    bundle.putBoolean("hideOrders", true);
    bundle.putBoolean("hideBookings", true);
    bundle.putBoolean("hideTimeline", true);
    analyticsTrack("Open User Profile");

    Intent intent = new Intent(this, ClientProfileActivity.class);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  /**
   * Null results are skipped, so whatever the adapter already shows is kept until data arrives.
   */
  private void setSearchResults(List<WorkOrderSearch> searchResults) {
    if (searchResults == null)
      return;
    listAdapter.setSearchResults(searchResults);
  }

  private void setUserProfile(UserProfile profile) {
    if (profile == null)
      return;

    String abbrev = profile.getAbbreviation();
    // A profile without an abbreviation shows the fallback text "Pr" instead of an empty button.
    if (abbrev == null)
      abbrev = "Pr";
    profileButton.setText(abbrev);
  }

}
