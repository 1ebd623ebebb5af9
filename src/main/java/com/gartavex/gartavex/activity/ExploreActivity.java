/*
 * Hosts one ExploreFragment and passes layer-picker results on to it. On first creation the
 * fragment is added with the activity's extras as its arguments. After a recreation the fragment
 * manager has already restored it, so it is looked up by its container instead of being added a
 * second time.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.fragment.ExploreFragment;

/**
 * The explore map of one work order on its own screen, used for a past destination. The extras
 * ("mapIdent", "host", ...) are handed to ExploreFragment as its arguments.
 */
public class ExploreActivity extends BaseNetworkActivity {

    private ExploreFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);

        if (savedInstanceState == null) {
            fragment = new ExploreFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        } else {
            // The lookup returns null if the container holds no fragment, which is why
            // onActivityResult checks fragment before using it.
            fragment = (ExploreFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the layer picker the map opens; its choice is applied to the map.
        if (requestCode == Constants.REQUEST_SELECTLAYERS && resultCode == RESULT_OK && fragment != null) {
            fragment.setSelectedLayers();
        }
    }
}
