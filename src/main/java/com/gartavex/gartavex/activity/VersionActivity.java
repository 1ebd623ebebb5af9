/*
 * Upgrade prompt configured by the "force", "url" and "isClient" extras. Upgrade opens the URL
 * with an ACTION_VIEW intent. Skip, offered only when not forced, loads the logged-in profile from
 * ProfileStore and routes to the client or host screen according to isClient, passing failures to
 * handleNetworkError. Each button records an analytics event before it acts.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.view.buttons.SubmitButton;

public class VersionActivity extends BaseAccountActivity {
    private boolean force;
    private String url;
    private boolean isClient;

    private SubmitButton skipButton;
    private SubmitButton upgradeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        Bundle bundle = getIntent().getExtras();
        force = bundle.getBoolean("force");
        url = bundle.getString("url");
        isClient = bundle.getBoolean("isClient");

        upgradeButton = findViewById(R.id.upgradeButton);
        skipButton = findViewById(R.id.skipButton);

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VersionActivity.this.analyticsTrack("Upgrade Application");
                doUpgrade();
            }
        });

        // When forced, the skip button is hidden and gets no listener, so upgrading is the only
        // way forward from this screen.
        if (force) {
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VersionActivity.this.analyticsTrack("Skip Upgrade Application");
                    doSkip();
                }
            });
        }
    }

    /**
     * The URL is handed to whichever installed app handles ACTION_VIEW for it. This activity does
     * not track the outcome.
     */
    private void doUpgrade() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The profile is fetched first because both destination screens take it as an argument.
     * isClient, read once in onCreate, picks between them.
     */
    private void doSkip() {
        ProfileStore.shared.getLoggedInUser((new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError error) {
                handleNetworkError(error);
            }

            @Override
            public void success(UserProfile profile) {
                if (isClient) {
                    openClientActivity(profile);
                } else {
                    openHostActivity(profile);
                }
            }
        }));
    }
}
