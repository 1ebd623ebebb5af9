/*
 * Hosts InboxProviderFragment in fragment_container, passing it the provider id from the intent;
 * the title stays as the layout sets it until setProviderName is called.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.fragment.InboxProviderFragment;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * The support tickets with one provider ("providerID"), shown by InboxProviderFragment, which sets
 * the provider's name as the title once it has loaded.
 */
public class InboxProviderActivity extends BaseNetworkActivity {

    private LabelView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_provider);

        titleView = findViewById(R.id.textTitle);

        // After recreation the fragment manager restores the fragment with its arguments, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // getInt gives 0 when "providerID" is missing.
            bundle.putInt("providerID", getIntent().getExtras().getInt("providerID"));

            InboxProviderFragment fragment = new InboxProviderFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    public void setProviderName(String providerName) {
        titleView.setText(providerName);
    }
}
