package com.gartavex.gartavex.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.twilio.chat.IChatMediaCompletion;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.IClientCommon;
import com.gartavex.gartavex.utils.Transfer;
import com.gartavex.gartavex.view.ScrollableImageView;

import java.io.File;

/**
 * Full-screen view of one chat message's media: a zoomable image or a playable video. The chat
 * client, message and channel arrive as Transfer keys ("clientID", "messageID", "channelID"); the
 * media comes from the client's cache or is downloaded through it.
 */
public class ImageBrowserActivity extends BaseNetworkActivity {

    private ScrollableImageView imageView;
    private VideoView videoView;
    private ProgressBar progressBar;

    private IClientCommon client;
    private IChatMessage message;
    /**
     * Non-null only while a download is running; onDestroy uses it to cancel.
     */
    private IChatMediaCompletion completion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);

        imageView = findViewById(R.id.imageView);
        videoView = findViewById(R.id.videoView);
        progressBar = findViewById(R.id.progressBar);

        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras; each key is looked up in Transfer.
        client = Transfer.shared.get(extras.getString("clientID"));
        message = Transfer.shared.get(extras.getString("messageID"));
        // The channel is taken out of Transfer with the others, so no entry is left behind.
        IChatChannel channel = Transfer.shared.get(extras.getString("channelID"));

        // Transfer entries can be read only once, so a recreated screen has nothing to show.
        if (client == null || message == null) {
            finish();
            return;
        }

        // Media that is already cached is shown at once, with no download and no progress bar.
        File file = client.cachedMediaFile(message);
        if (file != null) {
            showMedia(file);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // 100 is a placeholder maximum until onStart reports the length.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        completion = client.loadMedia(message, new IChatMediaCompletion() {
            @Override
            public void onStart(IChatMessage chatMessage, int length) {
                // The maximum is set to the reported length so that progress values are measured
                // against it.
                progressBar.setMax(length);
            }

            @Override
            public void onProgress(IChatMessage chatMessage, int current, int outOf) {
                // The maximum is reset on every update in case the total reported differs from the
                // length given at the start.
                progressBar.setMax(outOf);
                progressBar.setProgress(current);
            }

            @Override
            public void onSuccess(IChatMessage chatMessage, File file) {
                // Cleared before showing, so onDestroy does not cancel a download that has already
                // finished.
                completion = null;
                showMedia(file);
            }

            @Override
            public void onError(IChatMessage chatMessage, NetworkError error) {
                completion = null;
                // The dialog offers only OK, which closes the screen through abortNetworkRequest.
                handleNetworkError(error);
            }

            @Override
            public void onCompleted(IChatMessage chatMessage) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void abortNetworkRequest() {
        // After a failed load there is nothing to show, so dismissing the error closes the screen.
        finish();
    }

    private void showMedia(File file) {
        progressBar.setVisibility(View.GONE);

        // Any type other than video is shown as an image.
        if (message.getType() == IChatMessage.TYPE_VIDEO) {
            videoView.setVisibility(View.VISIBLE);
            MediaController controller = new MediaController(this);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            videoView.setVideoURI(Uri.fromFile(file));
            videoView.start();
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageFile(file.getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        // A download still running is stopped when the screen closes.
        if (completion != null) {
            // client is non-null here, because completion is set only after the null check in
            // onCreate.
            client.cancelLoadMedia(completion);
            completion = null;
        }
        super.onDestroy();
    }
}
