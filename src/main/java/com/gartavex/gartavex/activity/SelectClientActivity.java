/*
 * Lists work orders so the user can pick a client; every change to the search text asks the view
 * model for new results. The pick is handled according to the "next" extra: "finish" returns the
 * client as an activity result, "booking" opens the service picker, and any other value opens
 * SelectBookingActivity in "finish" mode. A CLOSEINTERMEDIATE broadcast, which
 * SelectBookingActivity sends after returning a booking, closes this screen.
 */
package com.gartavex.gartavex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.SelectClientViewModel;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.listadapter.SelectClientListAdapter;

import java.util.ArrayList;

public class SelectClientActivity extends BaseNetworkActivity {

    private BroadcastReceiver receiver;

    private String next;
    /**
     * Passed on unchanged to the service picker in "booking" mode; it is 0 when the extra is
     * missing.
     */
    private int selDate;

    private ProgressBar progressBar;
    // Views
    private SearchView searchView;
    private RecyclerView listView;
    private RecyclerView.LayoutManager listViewManager;
    private SelectClientListAdapter listViewAdapter;

    private SelectClientViewModel model;


    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selectclient);

        // Get intent extras
        Bundle extras = getIntent().getExtras();
        // Without extras, next stays null, so a pick takes the default branch to
        // SelectBookingActivity.
        if (extras != null) {
            next = extras.getString("next");
            selDate = extras.getInt("selDate");
        }

        // Progress spinner
        progressBar = findViewById(R.id.progressBar);

        // Search view
        searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returns true to consume submit, since the search already runs on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The spinner is shown on each keystroke and hidden once updateListView receives a
                // non-null list.
                progressBar.setVisibility(View.VISIBLE);
                model.setSearch(SelectClientViewModel.SearchType.SEARCHALL, s);
                return true;
            }
        });

        // Set up recycler view
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listViewManager = new LinearLayoutManager(this);
        listView.setLayoutManager((androidx.recyclerview.widget.LinearLayoutManager)listViewManager);
        listViewAdapter = new SelectClientListAdapter();
        listView.setAdapter(listViewAdapter);

        listViewAdapter.setClickHandler(new SelectClientListAdapter.OnItemClickHandler() {

            @Override
            public void onClickItem(int position, WorkOrderSearch workOrder) {

                // User picked a client
                Bundle bundle = new Bundle();
                bundle.putString("name", workOrder.getClient().getName());
                bundle.putString("id", workOrder.getClient().getId());
                bundle.putInt("workOrderID", workOrder.getId());
                // The "name", "id" and "workOrderID" keys match the extras that
                // SelectBookingActivity reads in onCreate.
                if ("finish".equalsIgnoreCase(next)) {

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);

                    finish();

                } else if ("booking".equalsIgnoreCase(next)) {

                    Intent intent = new Intent(SelectClientActivity.this, BookingServicePickerActivity.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putBoolean("asClient", false);
                    bundle2.putInt("workOrder", workOrder.getId());
                    bundle2.putString("next", "calendar");
                    bundle2.putInt("selDate", selDate);
                    intent.putExtras(bundle2);
                    startActivity(intent);

                } else {

                    // Forces SelectBookingActivity into "finish" mode, so a booking picked there
                    // is broadcast back and the chain of screens closes.
                    bundle.putString("next", "finish");
                    Intent intent = new Intent(SelectClientActivity.this, SelectBookingActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        model = new ViewModelProvider(this).get(SelectClientViewModel.class);
        addFailureObserver(model);
        model.getWorkOrderLiveData().observe(this, new Observer<ArrayList<WorkOrderSearch>>() {
            @Override
            public void onChanged(ArrayList<WorkOrderSearch> workOrders) {
                updateListView(workOrders);
            }
        });

        // Draws any list the view model already holds, then starts a search for all work orders
        // with a null query.
        updateListView(model.getWorkOrderLiveData().getValue());
        model.setSearch(SelectClientViewModel.SearchType.SEARCHALL, null);

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes this intermediate screen once a booking has been returned further along
                // the flow.
                finish();
            }
        };
        IntentFilter filter = new IntentFilter(Constants.CLOSEINTERMEDIATE);
        registerReceiverInternal(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void updateListView(ArrayList<WorkOrderSearch> workOrders) {

        // A null list is ignored and leaves the spinner as it was; any other list replaces the
        // adapter's contents.
        if (workOrders == null) {
            return;
        }

        progressBar.setVisibility(View.GONE);
        listViewAdapter.setWorkOrderArray(workOrders);
    }
}
