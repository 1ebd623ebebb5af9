/*
 * Shows a tab bar over a container, with a timesheets screen on tab 0 and a host bookings screen
 * on tab 1. Each child fragment is created on first use and cached in a map by tab index.
 * Selecting a tab swaps the container's child through the child fragment manager, and the Today
 * button forwards to whichever child is current. openSubtab lets a caller switch tabs by index.
 */
package com.gartavex.gartavex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.gartavex.gartavex.R;

import java.util.HashMap;

public class TimeBillingFragment extends BaseFragment {

    private View rootView;
    private TabLayout tabLayout;
    private View todayButton;
    private FrameLayout fragmentContainer;

    /**
     * -1 never matches a real tab, so the first openFragmentByIndex always swaps in a child.
     */
    private int selIndex = -1;
    private HashMap<Integer, AbstractTodayFragment> fragments = new HashMap<Integer, AbstractTodayFragment>();
    /**
     * The child currently added to the container; gotoToday is sent to it.
     */
    private AbstractTodayFragment fragment;

    public TimeBillingFragment() {
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timebilling, null);

        tabLayout = rootView.findViewById(R.id.tabLayout);
        todayButton = rootView.findViewById(R.id.todayButton);
        fragmentContainer = rootView.findViewById(R.id.fragment_container);

        // Tab 0 is selected before the listener is added, so it fires no callback; the
        // updateFrameSetting call below opens tab 0 instead.
        tabLayout.selectTab(tabLayout.getTabAt(0), true);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateFrameSetting();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing while no child is shown.
                if(fragment != null) {
                    fragment.gotoToday();
                }
            }
        });

        updateFrameSetting();

        return rootView;
    }

    private AbstractTodayFragment pageFragment(int selIndex) {
        // Index 1 gives a HostBookingsFragment and any other index a TimesheetsFragment. Each is
        // cached under its own index, so index 2 would get a separate timesheets instance.
        AbstractTodayFragment fragment = fragments.get(selIndex);
        if (fragment == null) {

            switch (selIndex) {
                case 0:
                    fragment = new TimesheetsFragment();
                    break;
                case 1:
                    fragment = new HostBookingsFragment();
                    break;
                default:
                    fragment = new TimesheetsFragment();
                    break;
            }
            fragments.put(selIndex, fragment);
        }

        return fragment;
    }

    private void updateFrameSetting() {
        openFragmentByIndex(tabLayout.getSelectedTabPosition());
    }

    private void openFragmentByIndex(int index) {
        // Repeating the current index does nothing. getSelectedTabPosition returns -1 when no tab
        // is selected, which equals the starting selIndex, so nothing opens in that case.
        if (this.selIndex != index) {
            this.selIndex = index;

            AbstractTodayFragment fragment = pageFragment(index);

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            // Falls back to whatever the container holds when no child is tracked yet.
            Fragment shown = this.fragment != null ? this.fragment : fm.findFragmentById(R.id.fragment_container);
            if (shown != null) {
                // The old child is removed, not hidden, so its view is torn down while the cached
                // instance stays in the map and is added again later.
                transaction.remove(shown);
            }

            this.fragment = fragment;

            if (this.fragment != null) {
                transaction.add(R.id.fragment_container, this.fragment);
            }
            transaction.commit();
        }
    }

    public void openSubtab(int index) {
        // The fragment is opened first, so the tab-selected callback that follows passes the same
        // index and the selIndex check turns it into a no-op.
        openFragmentByIndex(index);
        tabLayout.selectTab(tabLayout.getTabAt(index), true);
    }
}
