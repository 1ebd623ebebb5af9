/*
 * Binds one outgoing chat row. Text messages go straight into a linkified TextView, while media
 * messages are shown from Chat.shared's cache or downloaded with a progress bar and then shown as
 * a square bitmap or in a VideoView. The holder keeps the bound row, message, cached file and
 * pending load handle, and every load callback compares its message with chatMessage by identity,
 * so late callbacks for an earlier binding are ignored. Detaching from the window cancels the
 * pending load. Attaching either re-shows the cached file after a short delay or calls setContents
 * again to restart the cancelled load, then reapplies the theme to the text view.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.ChatListAdapter;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.twilio.chat.ChatMediaCache;
import com.gartavex.gartavex.twilio.chat.IChatMediaCompletion;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.utils.LinkTransformer;
import com.gartavex.gartavex.view.widgets.HorizontalProgress;

import java.io.File;

public class ChatSendViewHolder extends RecyclerView.ViewHolder
{
    private HorizontalProgress progressBar;
    private FrameLayout progressContainer;
    private TextView message;
    private ImageView imageView;
    private ViewGroup videoContainer;
    private ViewGroup nonVideoContainer;
    private VideoView video;
    private ImageButton videoPlay;

    private ViewGroup constraintView;

    private IChatMessage chatMessage;
    /**
     * Local file of the bound media message, or null for text rows and while a download is
     * pending. viewAttached uses it to choose between redisplaying and restarting the load.
     */
    private File cachedMediaFile;

    /**
     * Handle returned by Chat.shared.loadMedia for the download in flight. It is non-null only
     * while a load is pending, and it is passed back to cancelLoadMedia on rebind or detach.
     */
    private IChatMediaCompletion completion;

    /**
     * Row currently bound, kept so a load cancelled on detach can be started again on attach.
     */
    private ChatListAdapter.SendRow row;

    public ChatSendViewHolder(View itemView)
    {
        super(itemView);

        progressBar = (HorizontalProgress) itemView.findViewById(R.id.progressBar);
        progressContainer = (FrameLayout) itemView.findViewById(R.id.progressContainer);
        message = (TextView)itemView.findViewById(R.id.contents);
        imageView = (ImageView)itemView.findViewById(R.id.imageContents);
        videoContainer = (ViewGroup) itemView.findViewById(R.id.videoContainer);
        nonVideoContainer = (ViewGroup) itemView.findViewById(R.id.nonVideoContainer);
        video = (VideoView) itemView.findViewById(R.id.video);
        videoPlay = (ImageButton) itemView.findViewById(R.id.videoPlay);
        videoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVideoPlay();
            }
        });
        // When playback ends the play button reappears, so doVideoPlay can run again from the
        // start.
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoPlay.setVisibility(View.VISIBLE);
            }
        });
        // Tapping a playing video pauses it and shows the play button; a tap while paused does
        // nothing.
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (video.isPlaying()) {
                    video.pause();
                    videoPlay.setVisibility(View.VISIBLE);
                }
            }
        });
        // Returning true reports the error as handled, so this listener's only visible effect is a
        // debug log line.
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("Gartavex", "Video for ID " + chatMessage.getMessageID() + " cannot be played.");
                return true;
            }
        });

        constraintView = (ViewGroup) itemView.findViewById(R.id.constraintContainer);
        // Window attach and detach drive the media load lifecycle, not the bind alone.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                viewAttached(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                viewDetached(v);
            }
        });

        updateThemes();
    }

    public void setContents(ChatListAdapter.SendRow item)
    {
        // The pending load from the previous binding is cancelled first, so a recycled holder
        // keeps at most one load and callbacks for the old message stop.
        if (completion != null) {
            Chat.shared.cancelLoadMedia(completion);
            completion = null;
        }

        row = item;
        chatMessage = item.getMessage();

        // Type 0 is a plain text message
        if (chatMessage.getType() == IChatMessage.TYPE_TEXT) {
            imageView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.GONE);
            nonVideoContainer.setVisibility(View.VISIBLE);
            message.setVisibility(View.VISIBLE);

            String contents = chatMessage.getMessage();

            // A null body shows as an empty string; otherwise surrounding whitespace is trimmed
            // before links are added.
            if (contents == null)
                contents = "";
            else
                contents = contents.trim();

            message.setText(contents);

            LinkTransformer.addLinks(message);

            // Clearing the file means a later attach does not redisplay media, and the attach
            // check also skips text rows, so no load starts either.
            cachedMediaFile = null;
        } else {
            // Media rows first ask for an already cached file; if one exists it is shown at once
            // with no download.
            cachedMediaFile = Chat.shared.cachedMediaFile(chatMessage);

            if (cachedMediaFile != null) {
                showMedia(cachedMediaFile);
            } else {
                // No file yet, so every view except the progress container is hidden while the
                // download runs.
                imageView.setVisibility(View.GONE);
                message.setVisibility(View.GONE);
                videoContainer.setVisibility(View.GONE);
                nonVideoContainer.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.VISIBLE);

                // The returned handle is stored so rebind or detach can cancel it. Each callback
                // returns early when chatMessage is no longer the same object as the message
                // reported.
                completion = Chat.shared.loadMedia(chatMessage, new IChatMediaCompletion() {
                    @Override
                    public void onStart(IChatMessage message, int size) {
                        if (chatMessage != message)
                            return;

                        progressBar.setMax(size);
                    }

                    @Override
                    public void onProgress(IChatMessage message, int bytes, int size) {
                        if (chatMessage != message)
                            return;

                        // The max is reset on every tick as well as in onStart. For example, bytes
                        // 512 of size 2048 fills a quarter of the bar.
                        progressBar.setMax(size);
                        progressBar.setProgress(bytes);
                    }

                    @Override
                    public void onSuccess(IChatMessage message, File cachedFile) {
                        if (chatMessage != message)
                            return;

                        // loadImage records the file and shows it only if the row is attached;
                        // otherwise viewAttached shows it later.
                        loadImage(cachedFile);
                    }

                    @Override
                    public void onCompleted(IChatMessage message) {
                        if (chatMessage != message)
                            return;

                        progressContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(IChatMessage message, NetworkError networkError) {

                    }
                });
            }
        }
    }

    /**
     * Hides the progress container and picks a layout by message type. Images decode
     * asynchronously into imageView, videos load the file into the VideoView, and any other type
     * shows the unknown-media label in the text view.
     */
    private void showMedia(File file) {
        progressContainer.setVisibility(View.GONE);

        switch (chatMessage.getType()) {
            case IChatMessage.TYPE_IMAGE: { // image
                imageView.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.GONE);
                nonVideoContainer.setVisibility(View.VISIBLE);
                message.setVisibility(View.GONE);

                // The bitmap is requested as a square whose side is the container's current width;
                // before layout that width is 0.
                int size = constraintView.getWidth();
                ChatMediaCache.shared.getBitmapAsync(file, size, size, new ChatMediaCache.OnBitmapLoaded() {
                    @Override
                    public void finishLoading(File sourceFile, Bitmap thumbnail) {
                        // The decoded bitmap is applied only if its source still equals
                        // cachedMediaFile, so a decode that finishes after the holder has moved to
                        // another file is dropped.
                        if (sourceFile == null)
                            return;

                        if (sourceFile.equals(cachedMediaFile))
                            imageView.setImageBitmap(thumbnail);
                    }
                });
            }
            break;

            case IChatMessage.TYPE_VIDEO: { // video
                imageView.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                nonVideoContainer.setVisibility(View.GONE);
                message.setVisibility(View.GONE);
                // Only the URI is set; playback waits for the play button.
                video.setVideoURI(Uri.fromFile(file));
            }
            break;

            default: {
                imageView.setVisibility(View.GONE);
                videoContainer.setVisibility(View.GONE);
                nonVideoContainer.setVisibility(View.VISIBLE);
                message.setVisibility(View.VISIBLE);
                message.setText(R.string.label_unknown_media);
            }
            break;
        }
    }

    private void loadImage(File file) {
        cachedMediaFile = file;

        // While detached the file is only remembered, and viewAttached shows it on the next
        // attach.
        if (constraintView.isAttachedToWindow())
            showMedia(cachedMediaFile);
    }

    /**
     * Playback restarts from position 0, and the play button stays hidden until the video
     * completes or is paused.
     */
    private void doVideoPlay() {
        video.seekTo(0);
        video.start();
        videoPlay.setVisibility(View.GONE);
    }

    private void viewAttached(View v) {
        // Re-show the cached media shortly after the view is attached again
        if (cachedMediaFile != null) {
            // The runnable reads cachedMediaFile when it runs 100 ms later, not when it is posted,
            // so a rebind in between shows the newer file.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMedia(cachedMediaFile);
                }
            }, 100);
        } else if (completion == null && row != null && chatMessage != null && chatMessage.getType() != IChatMessage.TYPE_TEXT) {
            // A load cancelled on detach starts again when the row is attached without a rebind.
            setContents(row);
        }

        updateThemes();
    }

    /**
     * Cancelling clears completion, which is the signal viewAttached uses to restart the load.
     * cachedMediaFile is left alone, so media that had already arrived is redisplayed instead.
     */
    private void viewDetached(View v) {
        if (completion != null) {
            Chat.shared.cancelLoadMedia(completion);
            completion = null;
        }
    }

    /**
     * Only the message text view is themed, using the theme current at the time of the call.
     */
    public void updateThemes()
    {
        ThemeStore.shared.getCurrentTheme().themify(message);
    }
}
