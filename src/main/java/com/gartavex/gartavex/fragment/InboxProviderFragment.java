/*
 * Lists one support provider's tickets and lets a client open a ticket or start a new one. The
 * provider ID comes from the fragment arguments and is given to a fragment-scoped view model
 * before the first request. The model publishes provider data, which fills the list and the
 * activity title. It also publishes a newly created ticket, which is opened once and then cleared.
 * Both opening paths require a client profile, a loaded work order and loaded provider data, and
 * otherwise return silently. A refresh-tickets notification re-runs the request.
 */
package com.gartavex.gartavex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.InboxProviderViewModel;
import com.gartavex.gartavex.ViewModels.InboxTicketViewModel;
import com.gartavex.gartavex.activity.InboxProviderActivity;
import com.gartavex.gartavex.activity.InboxTicketActivity;
import com.gartavex.gartavex.data.inbox.InboxSupportProvider;
import com.gartavex.gartavex.data.inbox.InboxSupportTicket;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.listadapter.InboxProviderListAdapter;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.NotificationCenter;

public class InboxProviderFragment extends BaseFragment {

    private InboxProviderViewModel model;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private InboxProviderListAdapter listViewAdapter;

    private int providerID;
    private boolean variableHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox_provider, null);

        recyclerView = view.findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        listViewAdapter = new InboxProviderListAdapter();
        recyclerView.setAdapter(listViewAdapter);

        // Notifications center listener
        NotificationCenter.shared.addObserver(this, InboxTicketViewModel.NOTIFICATION_REFRESH_TICKETS, notification -> {
            model.runNetworkRequest();
        });

        Bundle args = getArguments();
        // A missing "providerID" key yields 0, since Bundle.getInt defaults to 0.
        providerID = args.getInt("providerID");
        variableHeight = args.getBoolean("variableHeight", false);

        // set up model
        model = new ViewModelProvider(this).get(InboxProviderViewModel.class);
        addFailureObserver(model);

        model.getResultsLiveData().observe(getViewLifecycleOwner(), supportProvider -> loadProviderData(supportProvider));
        loadProviderData(model.getResultsLiveData().getValue());

        // The value is cleared after opening so the same new ticket is not opened again. The null
        // check also absorbs the notification caused by that clearing.
        model.getNewTicketData().observe(getViewLifecycleOwner(), ticket -> {
            if (ticket == null)
                return;
            openTicket(ticket);
            model.getNewTicketData().setValue(null);
        });

        // The provider ID must be set before the request runs, because the request is for this
        // provider.
        model.setProviderID(providerID);
        model.runNetworkRequest();

        listViewAdapter.setOnTicketClickListener(ticket -> openTicket(ticket));
        listViewAdapter.setOnNewTicketClickListener(() -> createNewTicket());

        return view;
    }

    /**
     * Passes the work order ID, the ticket, the provider ID and the provider name, so the ticket
     * screen does not need to reload them.
     */
    private void openTicket(InboxSupportTicket ticket) {
        if (!ProfileStore.shared.isClient())
            return;

        WorkOrderData workOrderData = model.getWorkOrderData().getValue();
        if (workOrderData == null)
            return;

        InboxSupportProvider supportProvider = model.getResultsLiveData().getValue();
        if (supportProvider == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("workOrderID", workOrderData.getId());
        bundle.putParcelable("ticket", ticket);
        bundle.putInt("providerID", providerID);
        bundle.putString("providerName", supportProvider.providerName);

        Intent intent = new Intent(getActivity(), InboxTicketActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Uses the same extras as openTicket but without a "ticket" entry, and opens the same ticket
     * screen.
     */
    private void createNewTicket() {
        if (!ProfileStore.shared.isClient())
            return;

        WorkOrderData workOrderData = model.getWorkOrderData().getValue();
        if (workOrderData == null)
            return;

        InboxSupportProvider supportProvider = model.getResultsLiveData().getValue();
        if (supportProvider == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("workOrderID", workOrderData.getId());
        bundle.putInt("providerID", providerID);
        bundle.putString("providerName", supportProvider.providerName);

        Intent intent = new Intent(getActivity(), InboxTicketActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void loadProviderData(InboxSupportProvider supportProvider) {
        if (supportProvider == null)
            return;

        FragmentActivity activity = getActivity();
        // The activity title is updated only when the host is InboxProviderActivity. In any other
        // host the list still fills but no name is shown.
        if (activity instanceof InboxProviderActivity) {
            ((InboxProviderActivity)activity).setProviderName(supportProvider.providerName);
        }

        listViewAdapter.setResults(supportProvider);
    }
}
