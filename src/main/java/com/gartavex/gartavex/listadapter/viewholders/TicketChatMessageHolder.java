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
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.twilio.chat.ChatMediaCache;
import com.gartavex.gartavex.twilio.chat.IChatMediaCompletion;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.tickets.messages.MessageRow;
import com.gartavex.gartavex.utils.LinkTransformer;
import com.gartavex.gartavex.view.widgets.HorizontalProgress;

import java.io.File;

/**
 * Chat bubble for a text, image or video message. Media is downloaded through Chat.shared, and the
 * pending download is tracked in completion so a recycled or detached holder can cancel it.
 */
public class TicketChatMessageHolder extends RecyclerView.ViewHolder {
    private TextView message;
    private HorizontalProgress progressBar;
    private ImageView imageView;
    private FrameLayout progressContainer;
    private VideoView video;
    private ImageButton videoPlay;
    private ViewGroup videoContainer;
    private ViewGroup nonVideoContainer;
    private ViewGroup constraintView;

    private IChatMessage chatMessage;
    private File cachedMediaFile;
    private IChatMediaCompletion completion;
    private IChatMediaCompletion mediaCallback;

    public TicketChatMessageHolder(View itemView) {
        super(itemView);
        this.progressBar = itemView.findViewById(R.id.progressBar);
        this.progressContainer = itemView.findViewById(R.id.progressContainer);
        this.message = itemView.findViewById(R.id.contents);
        this.imageView = itemView.findViewById(R.id.imageContents);
        this.videoContainer = itemView.findViewById(R.id.videoContainer);
        this.nonVideoContainer = itemView.findViewById(R.id.nonVideoContainer);
        this.video = itemView.findViewById(R.id.video);
        this.videoPlay = itemView.findViewById(R.id.videoPlay);
        this.videoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doVideoPlay();
            }
        });
        this.video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoPlay.setVisibility(View.VISIBLE);
            }
        });
        this.video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (video.isPlaying()) {
                    video.pause();
                    videoPlay.setVisibility(View.VISIBLE);
                }
            }
        });
        // Returning true marks the error as handled, so the default error dialog is not shown.
        this.video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("Gartavex", "Video for ID " + chatMessage.getMessageID() + " cannot be played.");
                return true;
            }
        });
        this.constraintView = itemView.findViewById(R.id.constraintContainer);
        // Media display is tied to window attachment. Images need the laid-out width, and
        // downloads are cancelled on detach.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                viewAttached(view);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                viewDetached(view);
            }
        });
        this.updateThemes();
    }

    public void setContents(MessageRow row) {
        // Cancel the previous row's download before rebinding, so it does not keep running for a
        // message no longer shown.
        if (this.completion != null) {
            Chat.shared.cancelLoadMedia(this.completion);
            this.completion = null;
        }
        this.chatMessage = row.message;
        this.mediaCallback = null;
        // type 0 is a plain text message
        if (this.chatMessage.getType() == IChatMessage.TYPE_TEXT) {
            this.imageView.setVisibility(View.GONE);
            this.progressContainer.setVisibility(View.GONE);
            this.videoContainer.setVisibility(View.GONE);
            this.nonVideoContainer.setVisibility(View.VISIBLE);
            this.message.setVisibility(View.VISIBLE);
            String msg = this.chatMessage.getMessage();
            // A null text becomes empty; anything else is trimmed before links are detected.
            if (msg == null)
                msg = "";
            else
                msg = msg.trim();
            this.message.setText(msg);
            LinkTransformer.addLinks(this.message);
            this.cachedMediaFile = null;
        }
        else {
            // Media already cached is shown at once, and no download or progress bar is needed.
            this.cachedMediaFile = Chat.shared.cachedMediaFile(this.chatMessage);
            if (this.cachedMediaFile != null) {
                this.showMedia(this.cachedMediaFile);
                return;
            }

            this.imageView.setVisibility(View.GONE);
            this.message.setVisibility(View.GONE);
            this.videoContainer.setVisibility(View.GONE);
            this.nonVideoContainer.setVisibility(View.VISIBLE);
            this.progressContainer.setVisibility(View.VISIBLE);
            this.mediaCallback = new IChatMediaCompletion() {
                @Override
                public void onStart(IChatMessage message, int max) {
                    // Each callback checks that the message is still the bound one, since the
                    // holder may have been rebound while loading.
                    if (chatMessage == message) {
                        progressBar.setMax(max);
                    }
                }

                @Override
                public void onProgress(IChatMessage message, int current, int total) {
                    if (chatMessage == message) {
                        // The maximum is reset on each progress call, so a total learned
                        // mid-download replaces the value given to onStart.
                        progressBar.setMax(total);
                        progressBar.setProgress(current);
                    }
                }

                @Override
                public void onCompleted(IChatMessage message) {
                    if (chatMessage == message) {
                        progressContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSuccess(IChatMessage message, File file) {
                    if (chatMessage == message) {
                        loadImage(file);
                    }
                }

                @Override
                public void onError(IChatMessage message, NetworkError error) {
                }
            };
            this.completion = Chat.shared.loadMedia(this.chatMessage, this.mediaCallback);
        }
    }

    /**
     * Type 2 is an image, type 1 is a video, and any other type shows the unknown-media label.
     */
    private void showMedia(File file) {
        this.progressContainer.setVisibility(View.GONE);
        switch (this.chatMessage.getType()) {
            case IChatMessage.TYPE_IMAGE: { // image
                this.imageView.setVisibility(View.VISIBLE);
                this.videoContainer.setVisibility(View.GONE);
                this.nonVideoContainer.setVisibility(View.VISIBLE);
                this.message.setVisibility(View.GONE);

                // Decodes to a square bounded by the container width. Before layout this width can
                // be 0.
                int width = this.constraintView.getWidth();

                ChatMediaCache.shared.getBitmapAsync(file, width, width, new ChatMediaCache.OnBitmapLoaded() {
                    @Override
                    public void finishLoading(File image, Bitmap bitmap) {
                        if (image == null)
                            return;

                        // The bitmap is applied only if the file is still this holder's current
                        // media, so late decodes for recycled rows are dropped.
                        if (image.equals(cachedMediaFile))
                        {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
                break;
            }
            case IChatMessage.TYPE_VIDEO: { // video
                this.imageView.setVisibility(View.GONE);
                this.videoContainer.setVisibility(View.VISIBLE);
                this.nonVideoContainer.setVisibility(View.GONE);
                this.message.setVisibility(View.GONE);
                this.video.setVideoURI(Uri.fromFile(file));
                break;
            }
            default: {
                this.imageView.setVisibility(View.GONE);
                this.videoContainer.setVisibility(View.GONE);
                this.nonVideoContainer.setVisibility(View.VISIBLE);
                this.message.setVisibility(View.VISIBLE);
                this.message.setText(R.string.label_unknown_media);
                break;
            }
        }
    }

    private void loadImage(File file) {
        this.cachedMediaFile = file;
        // When the holder is detached, the file is only remembered here; viewAttached shows it
        // later.
        if (this.constraintView.isAttachedToWindow())
            this.showMedia(this.cachedMediaFile);
    }

    private void doVideoPlay() {
        // Playback always restarts from the beginning.
        this.video.seekTo(0);
        this.video.start();
        this.videoPlay.setVisibility(View.GONE);
    }

    private void viewAttached(View view) {
        if (this.cachedMediaFile != null) {
            // Delayed by 100 ms so layout has run and constraintView has a width before the image
            // is decoded.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMedia(cachedMediaFile);
                }
            }, 100);
        } else if (this.completion == null && this.mediaCallback != null) {
            this.progressContainer.setVisibility(View.VISIBLE);
            this.completion = Chat.shared.loadMedia(this.chatMessage, this.mediaCallback);
        }
        this.updateThemes();
    }

    private void viewDetached(View view) {
        // Detaching cancels the download without clearing cachedMediaFile, so a file that already
        // arrived is still shown on reattach.
        if (this.completion != null) {
            Chat.shared.cancelLoadMedia(this.completion);
            this.completion = null;
        }
    }

    public void updateThemes() {
        ThemeStore.shared.getCurrentTheme().themify(this.message);
    }
}
