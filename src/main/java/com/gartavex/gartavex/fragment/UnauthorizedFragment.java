/*
 * Fragment that only inflates a fixed layout for the unauthorized screen and has no behaviour of
 * its own.
 */
package com.gartavex.gartavex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartavex.gartavex.R;

public class UnauthorizedFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_unauthorized, null);
    }
}
