/*
 * Routes an incoming link to the place where it should open. The link comes from the intent's data
 * URI, or else from its "click-action" extra. Plain http or https links go to a browser, with the
 * in-app WebViewActivity as a fallback, and then the activity closes. Every other link, including
 * portal links under "l", is handed to URLDispatcher. This happens only after a network check and
 * a successful fetch of the logged-in user; when that fetch fails, the link is saved as pending
 * and the app restarts at the splash screen.
 */
package com.gartavex.gartavex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.NetworkConnectivity;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.URIComponents;
import com.gartavex.gartavex.utils.URLDispatcher;

import java.util.List;

public class GartavexUriActivity extends AppCompatActivity {
    public GartavexUriActivity() {
        super();
    }

    /**
     * Returns true for links that belong in an external browser. That means any http or https URL,
     * except one on the two portal hosts whose path list has at least two entries and a first
     * entry of "l" in any case. For example, ["l", "x"] gives false, while ["l"] alone or ["m",
     * "x"] gives true. Other schemes, and URLs missing a scheme, host or path, give false and take
     * the dispatch route in onCreate.
     */
    private static boolean isWebLink(@NonNull String urlstring) {
        URIComponents uri = new URIComponents(urlstring);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        List<String> path = uri.getPath();

        if (scheme == null || host == null || path == null) {
            return false;
        }

        // 1.  http or https scheme
        if (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http")) {

            // 2.  platform.portal.example or api-dev.portal.example (URLDispatcher.isUniversalLink's hosts)
            // 2.1 path does not start with "/l"
            if (host.equalsIgnoreCase("platform.portal.example") || host.equalsIgnoreCase("api-dev.portal.example")) {
                if (path.size() < 2) {
                    return true;
                } else if (path.get(0).equalsIgnoreCase("l")) {
                    return false;
                } else {
                    return true;
                }
            }

            return true;
        }

        return false;
    }

    private void openNonDeepLink(@NonNull String urlstring) {
        try {
            // A main selector for the browser category opens the URL in a browser app rather than
            // in whichever app claims the link; with no browser installed, the in-app web view is
            // used.
            final Intent selectorIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
            selectorIntent.setData(Uri.parse(urlstring));
            startActivity(selectorIntent);
        } catch (ActivityNotFoundException e) {
            openInternalWeb(urlstring);
        }
    }

    /**
     * The URL travels under the "url" extra.
     */
    private void openInternalWeb(@NonNull String urlstring) {
        Bundle bundle = new Bundle();
        bundle.putString("url", urlstring);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_relocityforward);

        //  note:  we want to  anchor this calling activity to the top of the window
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP;
        // Clearing FLAG_DIM_BEHIND keeps the content behind this window from being darkened while
        // it shows.
        params.flags &= ~(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(params);

        //  configure
        String urlstring = null;
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            urlstring = data.toString();
        }

        // The data URI takes priority, and the extra is read only when there is none. With
        // neither, the activity closes without doing anything.
        if (urlstring == null) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                finish();
                return;
            }

            String temp = extras.getString("click-action");
            if (temp != null) {
                urlstring = temp;
            } else {
                finish();
                return;
            }
        }

        //  outsource to the browser if not one of the app's own web or deep links
        if (isWebLink(urlstring)) {
            openNonDeepLink(urlstring);
            finish();
        } else {
            // A final copy is required because urlstring is assigned more than once, so the
            // callback below cannot capture it.
            final String link = urlstring;
            if (NetworkConnectivity.shared.hasInternet()) {
                //  fetch the profile information
                ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
                    @Override
                    public void failure(NetworkError error) {
                        //  save the deep link, and return to the splash screen
                        ClientMainActivity.setPendingLaunchURL(link);

                        Intent intent = new Intent(GartavexUriActivity.this, SplashActivity.class);
                        // NEW_TASK with CLEAR_TASK drops the current task's activities, so the
                        // splash screen becomes the new root and nothing of this task stays behind
                        // it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void success(UserProfile result) {
                        //  dispatch the link
                        // The completion callback finishes once the dispatch is done. A false
                        // return means nothing was opened, so the activity closes at once.
                        boolean success = URLDispatcher.shared.openURL(link, GartavexUriActivity.this, () -> {
                            finish();
                        });

                        if (!success) {
                            finish();
                        }
                    }
                });
            } else {
                // With no internet, the link is dropped and the activity closes without any
                // message.
                finish();
            }
        }
    }
}
