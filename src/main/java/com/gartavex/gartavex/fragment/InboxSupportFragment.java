/*
 * Shows the support inbox as a list grouped by provider, with a search box that filters it and
 * taps that open either a provider screen or a ticket screen. A fragment-scoped
 * InboxSupportViewModel holds the state: its results LiveData feeds loadInbox, which hands each
 * non-null result to the list adapter. Search text, the refresh-tickets notification and view
 * creation itself only call into the model (search or runNetworkRequest), and the list updates
 * when the model publishes a new result. Ticket taps also need the model's work order, so they do
 * nothing until one has loaded.
 */
package com.gartavex.gartavex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.InboxSupportViewModel;
import com.gartavex.gartavex.ViewModels.InboxTicketViewModel;
import com.gartavex.gartavex.activity.InboxProviderActivity;
import com.gartavex.gartavex.activity.InboxTicketActivity;
import com.gartavex.gartavex.data.inbox.InboxSupportData;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.listadapter.InboxSupportListAdapter;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.NotificationCenter;

//NOTIFICATION:refresh_tickets
public class InboxSupportFragment extends BaseFragment {

    private SearchView                  searchView;
    private RecyclerView                recyclerView;
    private LinearLayoutManager         layoutManager;
    private InboxSupportListAdapter     listViewAdapter;
    /**
     * Assigned in onCreateView; the notification, search and click callbacks read this field when
     * they fire, not when they are registered.
     */
    private InboxSupportViewModel       model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View                    view;

        //View
        view = inflater.inflate(R.layout.fragment_inbox_support, null);

        //Views
        searchView = view.findViewById(R.id.search);
        recyclerView = view.findViewById(R.id.listView);

        //NOTIFY
        NotificationCenter.shared.addObserver(this, InboxTicketViewModel.NOTIFICATION_REFRESH_TICKETS, new NotificationCenter.Callback() {

            // The callback reads model when the notification arrives, so it still works although
            // model is only assigned further down in onCreateView.
            @Override
            public void notify(NotificationCenter.Notification notification) {

                //Load data from network
                model.runNetworkRequest();
            }
        });

        //SEARCH
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled; filtering already happened on each
                // keystroke in onQueryTextChange, so submit has nothing left to do.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                //Filter list
                model.search(newText);
                // Every change goes to the model, including an empty string when the box is
                // cleared.
                return true;
            }
        });

        //List
        recyclerView.setHasFixedSize(false);

        //LayoutManager
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        //Set Adapter
        listViewAdapter = new InboxSupportListAdapter();
        recyclerView.setAdapter(listViewAdapter);

        //Observers
        model = new ViewModelProvider(this).get(InboxSupportViewModel.class);
        // The model comes from ViewModelProvider(this), so it belongs to this fragment and is not
        // shared with other fragments of the activity; addFailureObserver routes its failures to
        // BaseFragment.
        addFailureObserver(model);

        //CLICK/TAP on view provider
        //onViewProviderClick
        listViewAdapter.setOnViewProviderClickListener((i_InboxSupportProvider) -> {
            Bundle          extras;

            extras = new Bundle();
            // InboxProviderActivity receives the provider under the key "providerID".
            extras.putInt("providerID", i_InboxSupportProvider.id);
            Intent intent = new Intent(getActivity(), InboxProviderActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        });

        //CLICK/TAP on ticket in list
        //onTicketClick
        listViewAdapter.setOnTicketClickListener((i_InboxSupportProvider, i_InboxSupportTicket) -> {

            //Enabling?
            if (ProfileStore.shared.isClient()==false) {
                // Ticket taps are ignored for any profile that is not a client.
                return;
            }

            WorkOrderData workOrderData;

            workOrderData = model.getWorkOrderData().getValue();
            // The ticket screen needs a work order id, so taps made before the model has a work
            // order are dropped.
            if (workOrderData==null) {
                return;
            }

            Bundle          extras;
            extras = new Bundle();
            extras.putInt("workOrderID", workOrderData.getId());
            // The ticket goes through the Intent as a Parcelable, so its type has to implement
            // Parcelable.
            extras.putParcelable("ticket", i_InboxSupportTicket);
            extras.putString("providerName",i_InboxSupportProvider.providerName);
            Intent intent = new Intent(getActivity(), InboxTicketActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        });

        //Observers
        //OBSERVE
        model.getResultsLiveData().observe(getViewLifecycleOwner(), (inboxSupportData) -> {
            loadInbox(inboxSupportData);
        });
        // Applies the current value at once, so results already held by the model show before the
        // network request below returns.
        loadInbox(model.getResultsLiveData().getValue());

        //Load data from network
        model.runNetworkRequest();

        //View
        return view;
    }

    private void loadInbox(InboxSupportData i_InboxSupportData) {

        // The LiveData is null before the first result arrives; returning here leaves the
        // adapter's current rows in place.
        if (i_InboxSupportData==null) {
            return;
        }
        listViewAdapter.setResults(i_InboxSupportData);
    }
}
