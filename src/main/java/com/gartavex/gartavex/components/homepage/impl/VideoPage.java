package com.gartavex.gartavex.components.homepage.impl;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.fragment.NewClientHomePageFragment;
import com.gartavex.gartavex.utils.MimeHelper;
import com.gartavex.gartavex.view.AnimatedImageView;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

import java.util.HashMap;

/**
 * A video page for the new client homepage video carousel.
 */

public class VideoPage implements View.OnAttachStateChangeListener, AbstractHomePagerAdapter.ComponentItem {
    /**
     * The root view of this component.
     */
    public final View rootView;

    /**
     * The fragment that is being used to hold this video page.
     */
    private NewClientHomePageFragment parentFragment;

    /**
     * The view group that holds the video.
     */
    public final ViewGroup videoContainer;

    /**
     * The view that displays the video player.
     */
    public final PlayerView playerView;

    /**
     * The big "Play" button in the middle of the screen.
     */
    public final ImageButton playButton;

    /**
     * The video card's background image.
     */
    public final AnimatedImageView backgroundImage;

    /**
     * The title frame.
     */
    public final View titleFrame;

    /**
     * The video card's text.
     */
    public final LabelView titleText;

    /**
     * The data record for this video.
     */
    public final Data vrecord;

    /**
     * MIME helper used to resolve the video's type before playback.
     */
    private MimeHelper videoMimeHelper;

    /**
     * Whether the title frame is shown when the video is not playing.
     */
    public final boolean titleVisible;

    /**
     * All the data required to play, pause, and display videos.
     */
    public interface Data {
        /**
         * The video's media library.
         * @return Media mapping.
         */
        HashMap<String, GartavexMediaFile> getMedia();

        /**
         * The video title.
         * @return The title.
         */
        String getTitle();

        /**
         * The video URL.
         * @return URL string.
         */
        String getUrl();

        /**
         * The record id
         * @return Record id
         */
        int getId();
    }

    /**
     * Constructor.
     * @param data The data model to use, cannot be null.
     * @param root The view to use, cannot be null.
     * @param parentFrag The parent fragment.
     */
    public VideoPage(Data data, View root, NewClientHomePageFragment parentFrag) {
        rootView = root;
        parentFragment = parentFrag;

        vrecord = data;
        playerView = root.findViewById(R.id.video);
        playButton = root.findViewById(R.id.videoPlay);
        videoContainer = root.findViewById(R.id.videoContainer);
        backgroundImage = root.findViewById(R.id.backgroundImage);
        titleFrame = root.findViewById(R.id.titleFrame);
        titleText = root.findViewById(R.id.titleText);

        // Prefers the "cover" media entry and falls back to "hero"; with neither, or no library,
        // the background gets null.
        GartavexMediaFile cover = null;
        HashMap<String, GartavexMediaFile> mediaLibrary = data.getMedia();
        if (mediaLibrary != null) {
            cover = mediaLibrary.get("cover");
            if (cover == null) {
                cover = mediaLibrary.get("hero");
            }
        }

        backgroundImage.setMedia(cover);
        playerView.setVisibility(View.GONE);

        // Set up the title texts, if any.
        if (data.getTitle() != null && !data.getTitle().isEmpty()) {
            // Remembered so reset() only restores the title frame when there is a title to show.
            titleVisible = true;
            titleText.setText(data.getTitle());
            titleFrame.setVisibility(View.VISIBLE);
        } else {
            titleVisible = false;
            titleFrame.setVisibility(View.GONE);
        }

        // Start playback when the play button is clicked.
        playButton.setOnClickListener((View v) -> startVideo());
    }

    public void hideVideoMediaController() {
    }

    /**
     * Begin video playback for this player.
     */
    private void startVideo() {
        playButton.setVisibility(View.GONE);
        titleFrame.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        // The fragment holds one shared player. Resetting the playing page releases it and
        // restores that page's poster; a player with no owning page is released directly.
        if (parentFragment.currentPlayer != null) {
            if (parentFragment.currentPlayingVideo != null) {
                parentFragment.currentPlayingVideo.reset();
            } else {
                parentFragment.currentPlayer.release();
                parentFragment.currentPlayer = null;
            }
        }

        // A fresh player is built for every start, so no media items or listeners carry over from
        // an earlier video.
        parentFragment.currentPlayer = new ExoPlayer.Builder(parentFragment.getContext()).build();
        final ExoPlayer player = parentFragment.currentPlayer;
        playerView.setPlayer(parentFragment.currentPlayer);
        parentFragment.currentPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(@Player.State int playbackState) {
                // On natural end the page returns to its poster and the video is recorded as
                // complete.
                if (playbackState == Player.STATE_ENDED) {
                    reset();
                    parentFragment.setVideoComplete(vrecord);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (!isPlaying) {
                    Properties properties = new Properties();
                    properties.put("link_id", vrecord.getId());
                    properties.put("link_title", vrecord.getTitle());
                    properties.put("link_url", vrecord.getUrl());
                    properties.put("section", "Benefits Walkthrough Videos");
                    properties.put("action", "paused");
                    parentFragment.analyticsTrack("Video", properties);
                } else {
                    Properties properties = new Properties();
                    properties.put("link_id", vrecord.getId());
                    properties.put("link_title", vrecord.getTitle());
                    properties.put("link_url", vrecord.getUrl());
                    properties.put("section", "Benefits Walkthrough Videos");
                    properties.put("action", "play");
                    parentFragment.analyticsTrack("Video", properties);
                }
            }
        });

        // Playback waits for the MIME lookup. The helper is cleared in its callback so reset()
        // only cancels a lookup that is still pending.
        videoMimeHelper = new MimeHelper(vrecord.getUrl());
        videoMimeHelper.getType(() -> {
            Uri uri = Uri.parse(videoMimeHelper.getUri());
            String mimeType = videoMimeHelper.getMime();
            videoMimeHelper = null;

            MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
            if (mimeType != null) {
                builder.setMimeType(mimeType);
            }

            MediaItem mediaItem = builder.build();

            // currentPlayer is read when the lookup finishes, not when it starts; if it is no
            // longer the player built for this page, the media is not loaded.
            if (parentFragment.currentPlayer != player) {
                return;
            }
            parentFragment.currentPlayer.addMediaItem(mediaItem);
            parentFragment.currentPlayer.setPlayWhenReady(true);
            // Seeks to 1 ms rather than 0 before preparing, in the first window.
            parentFragment.currentPlayer.seekTo(0, 1L);
            parentFragment.currentPlayer.prepare();
        });

        // Mark this video as the current playing video.
        parentFragment.currentPlayingVideo = this;
    }

    /**
     * Revert the front video/audio card back to its normal appearance.
     */
    public void reset() {
        // A pause event is logged only if the video was still playing. Detaching the view before
        // release keeps the PlayerView from holding a released player.
        if (parentFragment.currentPlayer != null && parentFragment.currentPlayingVideo == this) {
            if (parentFragment.currentPlayer.isPlaying()) {
                Properties properties = new Properties();
                properties.put("link_id", vrecord.getId());
                properties.put("link_title", vrecord.getTitle());
                properties.put("link_url", vrecord.getUrl());
                properties.put("section", "Benefits Walkthrough Videos");
                properties.put("action", "paused");
                parentFragment.analyticsTrack("Video", properties);
            }
            playerView.setPlayer(null);
            parentFragment.currentPlayer.release();
            parentFragment.currentPlayer = null;
        }

        playerView.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        if (titleVisible) {
            titleFrame.setVisibility(View.VISIBLE);
        }

        if (videoMimeHelper != null) {
            videoMimeHelper.cancel();
        }
    }

    /**
     * Implementation of View.OnAttachStateChangeListener.  Nothing is done when the view is
     * attached to the window.
     *
     * @param v The current view.
     */
    @Override
    public void onViewAttachedToWindow(View v) {
    }

    /**
     * Implementation of View.OnAttachStateChangeListener.  When the view is detached from the
     * window, we want to reset the state of the view.
     *
     * @param v The current view.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
        // Scrolling a page off screen or tearing down the pager stops and frees the player through
        // reset().
        reset();
    }

    /**
     * The root view.  Do not change the contained references in any way.
     * @return The root view.
     */
    @Override
    public View getRootView() {
        return rootView;
    }
}
