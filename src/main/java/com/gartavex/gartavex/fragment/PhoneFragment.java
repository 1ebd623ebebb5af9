/*
 * Shows a three-tab phone screen with keypad, recent and voicemail tabs, and puts a new child
 * fragment into fragment_container whenever the selected tab changes. selIndex stops a repeated
 * tap from replacing the current page, and the recent tab (index 1) opens first.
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

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.buttons.UnderscoreTab;

public class PhoneFragment extends BaseFragment {
    private UnderscoreTab phoneTab;
    private UnderscoreTab recentTab;
    private UnderscoreTab voicemailTab;
    private FrameLayout fragmentContainer;
    /**
     * Starts at -1 so the first call with the default tab is not skipped as a repeat.
     */
    private int selIndex = -1;
    private View rootView;
    private Fragment fragment;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phones, null);

        phoneTab = rootView.findViewById(R.id.phoneTab);
        recentTab = rootView.findViewById(R.id.recentTab);
        voicemailTab = rootView.findViewById(R.id.voicemailTab);
        fragmentContainer = rootView.findViewById(R.id.fragment_container);

        phoneTab.setOnClickListener(view -> updateFrameSetting(0));
        recentTab.setOnClickListener(view -> updateFrameSetting(1));
        voicemailTab.setOnClickListener(view -> updateFrameSetting(2));

        // default
        updateFrameSetting(1);

        return rootView;
    }

    private void selectTab(int index) {
        phoneTab.setUnderscore(index == 0);
        recentTab.setUnderscore(index == 1);
        voicemailTab.setUnderscore(index == 2);
    }

    /**
     * Index 1 gives recent and 2 gives voicemail; 0 or any other value falls back to the keypad.
     */
    private Fragment pageFragment(int index) {
        Fragment fragment = null;

        if (index == 1) {
            fragment = new PhoneRecentFragment();
        }
        else if (index == 2) {
            fragment = new PhoneVoicemailFragment();
        }
        else {
            fragment = new PhoneKeyboardFragment();
        }

        return fragment;
    }

    private void updateFrameSetting(int index) {
        if (selIndex == index) {
            return;
        }

        selIndex = index;
        selectTab(index);

        // A new instance is created on every switch, so a tab's page does not keep its state
        // across switches.
        Fragment fragment = pageFragment(index);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();

        // The old child is removed and the new one put in its place within one transaction,
        // committed together below.
        if (this.fragment != null) {
            trans.remove(this.fragment);
        }

        this.fragment = fragment;

        if (this.fragment != null) {
            trans.replace(R.id.fragment_container, this.fragment);
        }

        trans.commit();
    }
}
