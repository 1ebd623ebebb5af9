/*
 * Shows the fragment_empty layout and nothing else; it observes no data and handles no input or
 * lifecycle events.
 */
package com.gartavex.gartavex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartavex.gartavex.R;

public class EmptyFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty, null);
    }
}
