/*
 * Runs the client home screen: a header with profile and search buttons, a tab bar built from the
 * work order's feature set, and a child container that shows one page per tab. The view model's
 * feature data drives rebuildTabBar, which builds the tabs and, on a fresh start, opens tab 0. Tab
 * taps, the back button and home-tab notifications all go through updateFrameSetting, which swaps
 * the child fragment. The selIndex and storedFeatures fields stop repeated work when the same tab
 * or feature set arrives again. Data is requested again on each resume.
 */
package com.gartavex.gartavex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ClientHomeViewModel;
import com.gartavex.gartavex.activity.ClientProfileActivity;
import com.gartavex.gartavex.activity.SearchActivity;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicyExtra;
import com.gartavex.gartavex.network.ClientStore;
import com.gartavex.gartavex.utils.LifecycleAwareTimer;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.view.buttons.RoundTextButton;
import com.gartavex.gartavex.view.navigation.TabNavigationBar;

import java.util.ArrayList;
import java.util.HashMap;

public class ClientHomeFragment extends BaseFragment {
	// -- Notifications
	public static final String NOTIFICATION_HOMETAB = "NOTIFICATION_HOMETAB";
	public static final String NOTIFICATION_HOMESERVICE = "NOTIFICATION_HOMESERVICE";
	public static final String NOTIFICATION_INBOXTAB = "NOTIFICATION_INBOXTAB";
	// -- Controls
	private RoundTextButton profileButton;
	private View searchButton;
	private TabNavigationBar tabBar;
	private FrameLayout fragmentContainer;
	private Fragment fragment;
	private View hairline;

	// -- Data
	private ClientHomeViewModel model;
	/**
	 * Index of the page now in the container. It is -1 until the first page is shown, so the first
	 * updateFrameSetting call always swaps.
	 */
	private int selIndex = -1;
	private float density;
	private long storedFeatures;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// -- Init
		View main = inflater.inflate(R.layout.fragment_clienthome, null);
		Context context = getContext();
		// Screen scale relative to the 160 dpi baseline; for example, 480 dpi gives 3.0.
		density = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		// Reset on each view creation so the next feature set rebuilds the tab bar. A feature set
		// of 0 matches this value, so it leaves the bar and container as they are.
		storedFeatures = 0;

		// -- Find view controls
		profileButton = main.findViewById(R.id.profileButton);
		searchButton = main.findViewById(R.id.searchButton);
		tabBar = main.findViewById(R.id.topNavigationBar);
		hairline = main.findViewById(R.id.hairline);
		fragmentContainer = main.findViewById(R.id.fragmentContainer);

		// Any bookings update triggers a fresh request. The observer lives only as long as the
		// view.
		NotificationCenter.shared.addObserver(
			getViewLifecycleOwner(),
			"NOTIFICATION_UPDATEBOOKINGS",
			(NotificationCenter.Notification notification) -> { model.runNetworkRequest(); } );

		// -- Wire up control events
		profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only client users can open the profile; for others the tap is ignored.
				if (!ClientStore.shared.isClient())
					return;
				analyticsTrack("Open User Profile");
				Intent intent = new Intent(getActivity(), ClientProfileActivity.class);
				startActivity(intent);
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClientStore.shared.isClient())
					return;
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
			}
		});

		tabBar.setOnSelectTabListener((TabNavigationBar.TabItem tabItem) -> {
			updateFrameSetting(tabItem.id);
		});

		// Lets other screens jump to a page. The subtab key picks benefits, support or home, and
		// the benefits and support pages open only if the current feature set offers them.
		NotificationCenter.shared.addObserver(
			this,
			NOTIFICATION_HOMETAB,
			(NotificationCenter.Notification notification) -> {
				HashMap userinfo = (HashMap)notification.getUserinfo();
				String subTab = (String)userinfo.get("subtab");
				String subSection = (String)userinfo.get("subsection");
				String serviceCatID = (String)userinfo.get("serviceCategoryID");
				String serviceName = (String)userinfo.get("serviceCategoryName");

				if (subTab != null) {
					if (subTab.contentEquals("benefits")) {
						WorkOrderPolicy fd = model.getFeaturesData().getValue();
						// With no feature data yet, the request is dropped.
						if (null != fd && (fd.getFeatureSet() & WorkOrderFeatures.hasBenefitsPage) != 0) {
							updateFrameSetting(1); // Relocation Benefits

							if (null != subSection || null != serviceCatID || null != serviceName) {
								// commit() runs asynchronously, so the selection waits 500 ms for
								// the benefits page to attach. If it is not the container's
								// fragment by then, nothing is selected.
								LifecycleAwareTimer.shared.schedule(
									getViewLifecycleOwner(),
									500,
									() -> {
										Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
										if (fragment instanceof ClientHomeBenefitsFragment)
											((ClientHomeBenefitsFragment) fragment).selectPart(subSection, serviceCatID, serviceName);
									}
								);
							}
						}
					} else
						if (subTab.contentEquals("support")) {
							WorkOrderPolicy fd = model.getFeaturesData().getValue();
							if (null != fd && (fd.getFeatureSet() & WorkOrderFeatures.hasSupportPage) != 0)
								updateFrameSetting(2); // Home Support
						} else
							if (subTab.contentEquals("home"))
								updateFrameSetting(0); // Destination
				}
			}
		);

		// -- Init view model
		model = new ViewModelProvider(this).get(ClientHomeViewModel.class);
		addFailureObserver(model);
		// Each LiveData is observed and then applied once with its current value, so data the view
		// model already holds shows at once.
		model.getWorkOrderRecord().observe(getViewLifecycleOwner(), (WorkOrderData wod) -> {
			updateWorkOrder(wod);
		});
		updateWorkOrder(model.getWorkOrderRecord().getValue());

		model.getUserProfileData().observe(getViewLifecycleOwner(), (UserProfile up) -> {
			updateUserProfile(up);
		});
		updateUserProfile(model.getUserProfileData().getValue());

		model.getFeaturesData().observe(getViewLifecycleOwner(), (WorkOrderPolicy fd) -> {
			rebuildTabBar(fd, savedInstanceState);
		});
		// savedInstanceState is passed through so that a restored screen keeps its tab instead of
		// going back to the dashboard.
		rebuildTabBar(model.getFeaturesData().getValue(), savedInstanceState);

		// -- Load data
		model.runNetworkRequest();

		return main;
	}

	private void updateWorkOrder(WorkOrderData workOrder) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	private void rebuildTabBar(
		WorkOrderPolicy pd,
		Bundle savedInstanceState
	) {
		// Without feature data no tabs are shown, and the hairline stands in for the bar.
		if (null == pd) {
			tabBar.setVisibility(View.GONE);
			hairline.setVisibility(View.VISIBLE);
			return;
		}

		long fs = pd.getFeatureSet();
		if (fs == storedFeatures) // If there are no changes
			return;

		// Dashboard is always tab 0. Bits 0x2000 and 0x1000 add tabs 1 and 2, and these ids match
		// the cases in pageFragment.
		storedFeatures = fs;
		ArrayList<TabNavigationBar.TabItem> tabs = new ArrayList<>();
		tabs.add(new TabNavigationBar.TabItem(0, "Dashboard"));

		if ((fs & 0x2000L) != 0)
			tabs.add(new TabNavigationBar.TabItem(1, "Relocation Benefits"));

		if ((fs & 0x1000L) != 0) {
			WorkOrderPolicyExtra sd = pd.getExtra(WorkOrderFeatures.hasSupportPage);
			// The support tab's label comes from its extra. It falls back to "Support" when the
			// extra or its name is missing.
			String label = null == sd ? null : sd.getTabName();
			if (null == label)
				label = "Support";

			tabs.add(new TabNavigationBar.TabItem(2, label));
		}
		tabBar.setLabels(tabs.toArray(new TabNavigationBar.TabItem[0]));

		// A single tab is hidden. For example, a feature set with neither bit gives only
		// Dashboard, so the hairline shows instead.
		if (tabs.size() <= 1) {
			tabBar.setVisibility(View.GONE);
			hairline.setVisibility(View.VISIBLE);
		} else {
			tabBar.setVisibility(View.VISIBLE);
			hairline.setVisibility(View.GONE);
		}

		// On restore, the saved tab id (default 0) is selected and the child fragment is taken
		// back from the fragment manager; selIndex is not changed here. Otherwise the dashboard
		// page is opened.
		if (null != savedInstanceState) {
			tabBar.setSelectedID(savedInstanceState.getInt("index", 0));
			fragment = getChildFragmentManager().getFragment(savedInstanceState, "subfragment");
		} else {
			tabBar.setSelectedID(0);
			updateFrameSetting(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every return to the screen, as well as the request made in onCreateView.
		model.runNetworkRequest();
	}

	private void updateUserProfile(UserProfile up) {
		if (null == up)
			return;

		profileButton.setText(up.getAbbreviation());
	}

	private void selectTab(int i) {
		tabBar.setSelectedID(i);
	}

	/**
	 * Maps tab ids to new page instances; unknown ids fall back to the dashboard page.
	 */
	private Fragment pageFragment(int index) {
		switch (index) {
			case 0:
				return new ClientHomeDestinationFragment();
			case 1:
				return new ClientHomeBenefitsFragment();
			case 2:
				return new ClientHomeSupportFragment();
			default:
				return new ClientHomeDestinationFragment();
		}
	}

	private void updateFrameSetting(int index) {
		// Only a change of tab swaps pages. selIndex is set before selectTab, so if the tab bar
		// calls back with the same id, that call returns here without a second swap.
		if (selIndex != index) {
			selIndex = index;

			selectTab(index);

			Fragment newFragment = pageFragment(index);

			// Removing the old page and adding the new one in a single transaction keeps one page
			// in the container.
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			if (null != fragment) {
				transaction.remove(fragment);
			}
			fragment = newFragment;

			if (null != fragment) {
				transaction.add(R.id.fragmentContainer, fragment);
			}
			transaction.commit();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back from any other tab returns to the dashboard and consumes the event. Only on the
		// dashboard does the base class handle it.
		if (selIndex != 0) {
			updateFrameSetting(0);
			return true;
		}

		return super.onBackPressed();
	}

}
