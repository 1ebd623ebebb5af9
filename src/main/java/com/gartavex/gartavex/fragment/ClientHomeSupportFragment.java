/*
 * Shows the home support page as a list of categories and their links. The data comes from its own
 * view model and is drawn by ClientHomeSupportListAdapter, and tapping a link that has a URL hands
 * it to URLDispatcher.
 */
package com.gartavex.gartavex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ClientHomeSupportViewModel;
import com.gartavex.gartavex.data.homesupport.Support;
import com.gartavex.gartavex.data.homesupport.SupportLink;
import com.gartavex.gartavex.listadapter.ClientHomeSupportListAdapter;
import com.gartavex.gartavex.utils.URLDispatcher;

public class ClientHomeSupportFragment extends BaseFragment {
	// -- Control
	private RecyclerView listView;
	private RecyclerView.LayoutManager listViewManager;
	private ClientHomeSupportListAdapter listViewAdapter;

	// -- Data
	private ClientHomeSupportViewModel model;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// -- Init
		View main = inflater.inflate(R.layout.fragment_clienthome_support, null);

		// -- Find view controls
		listView = (RecyclerView) main.findViewById(R.id.listView);

		listViewManager = new LinearLayoutManager(getActivity());
		listView.setLayoutManager(listViewManager);

		listViewAdapter = new ClientHomeSupportListAdapter();
		listView.setAdapter(listViewAdapter);

		listViewAdapter.setOnClickListener(new ClientHomeSupportListAdapter.OnClickHandler() {
			@Override
			public void onClickItem(SupportLink link) {
				// Links without a URL are ignored.
				if (link.url != null)
					URLDispatcher.shared.openURL(link.url, link.urlType, getActivity());
			}
		});

		// -- Initialize view model
		model = new ViewModelProvider(this).get(ClientHomeSupportViewModel.class);
		addFailureObserver(model);
		// The request starts before observing. The observer covers a later response, and the
		// direct setContents call below covers data the view model already holds; null gives an
		// empty list.
		model.runNetworkRequest();
		model.getSupportData().observe(
			getViewLifecycleOwner(),
			(Support support) -> { listViewAdapter.setContents(support); });

		listViewAdapter.setContents(model.getSupportData().getValue());

		return main;
	}
}
