/*
 * Runs the client main screen for a host acting for a client, with the profile's hosted state
 * already set. Finishing the activity clears that state: the hosted profile, the features, the
 * cached explore map models and the theme. A features-updated notification does the same while the
 * profile reports a client, closing the task's activities.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.models.explore.ExploreMapModelFactory;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.utils.NotificationCenter;

public class HostClientMainActivity extends ClientMainActivity {

    public void initializeLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_client_main);

        // Bumps Chat's wrap count before the client screens use it.
        Chat.shared.addWrapCount();

        NotificationCenter.shared.addObserver(HostClientMainActivity.this,
                FeatureStore.NOTIFICATION_FEATURES_UPDATED,
                notification -> {
                    // On a features change while the profile reports a client: a toast appears
                    // only when the window has focus, then the hosted state is cleared and
                    // finishAffinity closes the activities in this task.
                    if (ProfileStore.shared.isClient()) {
                        if (HostClientMainActivity.this.hasWindowFocus()) {
                            Toast.makeText(HostClientMainActivity.this, R.string.features_changed_host, Toast.LENGTH_LONG).show();
                        }
                        clearHostedState();
                        HostClientMainActivity.this.finishAffinity();
                    }
                });
    }

    protected void onDestroy() {
        super.onDestroy();
        // Removes the features observer registered in initializeLayout, so the notification no
        // longer reaches this activity.
        NotificationCenter.shared.removeObserver(HostClientMainActivity.this);
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing here covers every path that finishes this activity.
        clearHostedState();
    }

    private void clearHostedState() {
        ProfileStore.shared.clearHosted();
        FeatureStore.shared.reset();
        ExploreMapModelFactory.shared.flushExploreMapModels();
        ThemeStore.shared.clearTheme();
    }
}
