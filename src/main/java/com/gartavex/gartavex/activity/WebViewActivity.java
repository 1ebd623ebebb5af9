/*
 * In-app browser screen around a WebViewFragment from the layout, with back, forward, refresh and
 * share controls. Back and forward are enabled only when the fragment's history allows, and they
 * are rechecked at start and on each user interaction. The system back key steps back through page
 * history before leaving the activity. Share sends the URL from the "url" extra. The favorite
 * button is hidden, and its click goes to the overridable doToggleFavorite.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.fragment.WebViewFragment;
import com.gartavex.gartavex.view.buttons.FavoritesButton;
import com.gartavex.gartavex.view.images.Icon;

public class WebViewActivity extends BaseNetworkActivity {
    private Icon prev;
    private Icon next;
    private Icon refresh;
    private Icon share;
    protected FavoritesButton favoriteButton;

    private WebViewFragment webViewFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Bundle bundle = getIntent().getExtras();
        // Defaults to null when the extra is absent. Here it is used only as the text of the share
        // intent.
        final String url = bundle.getString("url", null);

        prev = findViewById(R.id.back);
        next = findViewById(R.id.next);
        refresh = findViewById(R.id.refresh);
        share = findViewById(R.id.share);
        favoriteButton = findViewById(R.id.favorite);
        // The fragment must be present in activity_webview, because redoButtonState dereferences
        // it straight away.
        webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webViewFragment);

        // Set here, and again before each touch as the user navigates (onUserInteraction).
        redoButtonState();

        prev.setOnClickListener(view -> webViewFragment.goBack());
        next.setOnClickListener(view -> webViewFragment.goForward());
        refresh.setOnClickListener(view -> webViewFragment.reload());

        // Shares the URL this activity was opened with, not the page the user has navigated to
        // since.
        share.setOnClickListener(view -> {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_dialog_title)));
        });
        favoriteButton.setOnClickListener(view -> doToggleFavorite());
        favoriteButton.setVisibility(View.GONE);
    }

    /**
     * Drops the fragment and view references once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        webViewFragment = null;
        prev = null;
        next = null;
        refresh = null;
        share = null;
        favoriteButton = null;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Links followed inside the page change the history; the buttons catch up before a touch
        // reaches them.
        redoButtonState();
    }

    private void redoButtonState() {
        prev.setEnabled(webViewFragment.canGoBack());
        next.setEnabled(webViewFragment.canGoForward());
    }

    /**
     * Example: after following two links, two back presses step back to the first page, and the
     * third finishes the activity through the base class.
     */
    @Override
    public void onBackPressed() {
        if (webViewFragment.canGoBack()) {
            webViewFragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing here. Subclasses can override it to act on favorite-button clicks.
     */
    protected void doToggleFavorite() {
    }
}
