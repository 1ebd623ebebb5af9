package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.LabelView;

/**
 * The full biography of the client's host. Shows the "biography" it was opened with at once, then
 * the host's profile ("host_id") from ProfileStore for the name, avatar and current biography.
 */
public class BiographyActivity extends BaseNetworkActivity {

    private LabelView nameView;
    private BorderedImageView avatarImage;
    private TextView biographyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biography);

        nameView = findViewById(R.id.textTitle);
        avatarImage = findViewById(R.id.avatarImageView);
        biographyView = findViewById(R.id.contents);

        // The intent must carry extras, at least "biography".
        Bundle extras = getIntent().getExtras();
        biographyView.setText(extras.getString("biography"));

        String hostID = extras.getString("host_id");
        // Without a host id only the biography passed in is shown.
        if (hostID == null) {
            return;
        }
        ProfileStore.shared.getDetail(hostID, false, new Callback<UserProfile>() {
            @Override
            public void success(UserProfile host) {
                showHost(host);
            }

            @Override
            public void failure(NetworkError error) {
                handleNetworkError(error);
            }
        });
    }

    private void showHost(UserProfile host) {
        // The profile can arrive after the screen has closed; it is ignored then.
        if (host == null || isFinishing()) {
            return;
        }
        // "Meet" followed by the first name, as on the host's profile page.
        nameView.setText(getString(R.string.label_meet) + " " + host.getFirstName());
        avatarImage.loadUrlImage(host.getAvatar());
        // An empty or missing biography in the profile keeps the text passed in.
        if (host.getBio() != null && !host.getBio().isEmpty()) {
            biographyView.setText(host.getBio());
        }
    }
}
