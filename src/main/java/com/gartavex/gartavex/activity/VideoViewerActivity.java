/*
 * Plays a video from the "url" extra in a PlayerView created in code. One ExoPlayer lives from
 * onCreate to onDestroy. A MimeHelper resolves the URI and optional MIME type, then its callback
 * sets the media item and starts playback. A listener logs any playback error and shows it in a
 * dialog, with a message chosen by error code. For an unsupported container, the message names the
 * container MIME type taken from the current tracks.
 */
package com.gartavex.gartavex.activity;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.MimeHelper;

public class VideoViewerActivity extends BaseNetworkActivity {
    private PlayerView playerView;
    private ExoPlayer player;
    private MimeHelper mimeHelper;

    @UnstableApi
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playerView = new PlayerView(this);
        setContentView(playerView);

        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.e("Gartavex", "An error occurred: " + error.getMessage(), error);

                String message;
                // Example: ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT shows "Network connection
                // timed out". Codes not listed fall back to "Playback error: " plus the code's
                // name.
                switch (error.errorCode) {
                    case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                        message = "Invalid HTTP status code";
                        break;
                    case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                        message = "Network connection timed out";
                        break;
                    case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                        message = "Network connection failed";
                        break;
                    case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
                        message = containerErrorMessage();
                        break;
                    default:
                        message = "Playback error: " + error.getErrorCodeName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(VideoViewerActivity.this);
                builder.setMessage(message);
                builder.setTitle("Playback Error");
                builder.setCancelable(true);
                // A null listener means OK simply dismisses the dialog; playback is not retried.
                builder.setPositiveButton(R.string.button_ok, null);
                builder.create().show();
            }
        });

        // The field stays non-null only while the lookup is pending. The callback clears it, so
        // onDestroy cancels only an unfinished lookup.
        mimeHelper = new MimeHelper(url);
        mimeHelper.getType(() -> {
            Uri uri = Uri.parse(mimeHelper.getUri());
            String mimeType = mimeHelper.getMime();
            mimeHelper = null;

            MediaItem.Builder builder = new MediaItem.Builder();
            builder.setUri(uri);
            // With no MIME type, ExoPlayer infers the format from the URI itself.
            if (mimeType != null) {
                builder.setMimeType(mimeType);
            }
            MediaItem mediaItem = builder.build();

            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
        });
    }


    @UnstableApi
    private String getContainerFormat() {
        if (player.getCurrentTracks().getGroups().isEmpty()) {
            return null;
        }

        String mimeType = null;

        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            Format format = group.getTrackFormat(0);
            if (format.containerMimeType != null) {
                mimeType = format.containerMimeType;
                break;
            }
        }

        if (mimeType == null) {
            mimeType = "Unknown";
        }

        return mimeType;
    }

    @UnstableApi
    private String containerErrorMessage() {
        String containerFormat = getContainerFormat();

        if (containerFormat == null) {
            return "No current track found; unable to determine container format";
        }

        return "Unsupported video file container format: " + containerFormat;
    }

    @Override
    protected void onDestroy() {
        // Stops a type lookup that has not finished, so its callback does not touch the player
        // after teardown.
        if (mimeHelper != null) {
            mimeHelper.cancel();
        }
        super.onDestroy();
        player.release();
    }
}
