/*
 * Plays one video from the "url" extra in an immersive PlayerView. The ExoPlayer is built in
 * onStart and released in onStop, so each stop/start cycle gets a fresh player. A MimeHelper works
 * out the URI and MIME type, and its callback adds the media item only if that helper is still the
 * pending one and a player exists. onDestroy cancels a lookup that is still pending. The URL is
 * also attached to this screen's analytics properties.
 */
package com.gartavex.gartavex.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.MimeHelper;
import com.segment.analytics.Properties;

public class Video360ViewerActivity extends BaseNetworkActivity {
    private String playURL;
    private PlayerView playerView;
    private ExoPlayer player;
    /**
     * Holds the lookup whose callback has not yet run. The callback sets it back to null, and a
     * newer initializePlayer call replaces it.
     */
    private MimeHelper videoMimeHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_360viewer);

        Bundle bundle = getIntent().getExtras();

        playURL = bundle.getString("url");
        playerView = findViewById(R.id.video);
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        playerView.setSystemUiVisibility(
                // Keep the layout stable while the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Hide the status bar and dim the remaining system UI
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        // Keep the app in sticky immersive mode.
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Adds the played URL to the properties reported for this screen.
     */
    @Override
    protected Properties getScreenProperties() {
        Properties properties = new Properties();
        properties.put("URL", playURL);
        return properties;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with releasePlayer in onStop: every start builds a new player and begins a new
        // type lookup.
        initializePlayer(playURL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The immersive flags are set again on every resume.
        hideSystemUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }

    private void initializePlayer(String urlString) {
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        final MimeHelper helper = new MimeHelper(urlString);
        videoMimeHelper = helper;
        helper.getType(() -> {
            // A stale callback returns here. Example: start creates helper A, then stop and start
            // again create helper B; when A finishes, videoMimeHelper is B, so A's result is
            // dropped.
            if (videoMimeHelper != helper) {
                return;
            }
            Uri uri = Uri.parse(helper.getUri());
            String mimeType = helper.getMime();
            videoMimeHelper = null;
            // The player is null if the activity stopped after the lookup began and has not
            // started again. The result is then discarded, and the next onStart looks it up again.
            if (player == null) {
                return;
            }

            MediaItem.Builder builder = new MediaItem.Builder();
            builder.setUri(uri);
            if (mimeType != null) {
                builder.setMimeType(mimeType);
            }
            MediaItem mediaItem = builder.build();

            player.addMediaItem(mediaItem);
            player.setPlayWhenReady(true);
            // Window 0, position 0, so a rebuilt player always starts from the beginning.
            player.seekTo(0, 0);
            player.prepare();
        });
    }


    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Only a lookup whose callback has not run is cancelled; after it runs the field is null.
        if (videoMimeHelper != null) {
            videoMimeHelper.cancel();
        }
        super.onDestroy();
    }
}
