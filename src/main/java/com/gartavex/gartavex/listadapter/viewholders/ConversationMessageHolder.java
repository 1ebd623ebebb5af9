/*
 * Binds one message row of a community conversation: a header with avatar, name and relative date,
 * then either linkified text or media fetched through the IClientCommon passed to setContents.
 * Media already in the client's cache is shown at once; otherwise the client's loadMedia streams
 * progress into a bar, and the finished file is shown as a square bitmap or in a VideoView. The
 * client, row, message, cached file and pending handle are kept in fields because detach cancels
 * the load through that client and attach either re-shows the cached file or rebinds the same row
 * to restart the load.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.listadapter.CommunityListAdapter;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.twilio.chat.ChatMediaCache;
import com.gartavex.gartavex.twilio.chat.IChatMediaCompletion;
import com.gartavex.gartavex.twilio.chat.IChatMessage;
import com.gartavex.gartavex.twilio.chat.IClientCommon;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.LinkTransformer;
import com.gartavex.gartavex.view.images.BorderedImageView;
import com.gartavex.gartavex.view.text.LabelView;
import com.gartavex.gartavex.view.widgets.HorizontalProgress;

import java.io.File;

public class ConversationMessageHolder extends RecyclerView.ViewHolder
{
    private BorderedImageView avatar;
    private LabelView name;
    private LabelView date;
    private ViewGroup videoContainer;
    private VideoView video;
    private ImageButton videoPlay;
    private TextView contents;
    private ViewGroup imageContainer;
    private ImageView imageView;

    private HorizontalProgress progressBar;

    private ViewGroup constraintView;

    private IChatMessage chatMessage;
    private File cachedMediaFile;

    /**
     * Client from the latest bind. The attach and detach listeners use it to cancel and restart
     * loads, since they receive no client of their own.
     */
    private IClientCommon client;
    /**
     * Handle for the download in flight, non-null only while a load is pending.
     */
    private IChatMediaCompletion completion;
    /**
     * Row from the latest bind, used by viewAttached to rebind after a cancelled load.
     */
    private CommunityListAdapter.MessageRow row;

    public ConversationMessageHolder(View itemView)
    {
        super(itemView);

        constraintView = (ViewGroup)itemView.findViewById(R.id.container);
        avatar = (BorderedImageView)itemView.findViewById(R.id.avatar);
        name = (LabelView)itemView.findViewById(R.id.name);
        date = (LabelView)itemView.findViewById(R.id.date);
        videoContainer = (ViewGroup) itemView.findViewById(R.id.videoContainer);
        video = (VideoView) itemView.findViewById(R.id.video);
        videoPlay = (ImageButton) itemView.findViewById(R.id.videoPlay);
        contents = (TextView)itemView.findViewById(R.id.contents);
        ThemeStore.shared.getCurrentTheme().themify(contents);
        imageContainer = (ViewGroup) itemView.findViewById(R.id.imageContainer);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        progressBar = (HorizontalProgress) itemView.findViewById(R.id.progressBar);

        videoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doVideoPlay();
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoPlay.setVisibility(View.VISIBLE);
            }
        });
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

    public void setContents(CommunityListAdapter.MessageRow item, IClientCommon client)
    {
        this.client = client;
        this.row = item;

        // Any pending load from the previous bind is cancelled before the row is repainted.
        if (completion != null) {
            client.cancelLoadMedia(completion);
            completion = null;
        }

        // Unknown senders get a cleared avatar and the unknown-user label. Known senders without a
        // profile get the loading label until they are bound again with one, and all others show
        // their avatar URL and abbreviated name.
        if (item.unknownSender) {
            avatar.clearImage();
            name.setText(R.string.label_unknown_user);
        } else {
            if (item.profile != null) {
                avatar.loadUrlImage(item.profile.getAvatar());
                name.setText(item.profile.getAbbreviatedName());
            } else {
                avatar.clearImage();
                name.setText(R.string.label_loading_user);
            }
        }

        chatMessage = item.getMessage();

        // The date is formatted once at bind time; nothing in this holder refreshes it later.
        this.date.setText(DateFormatter.shared.formatDeltaTime(chatMessage.getDate()));

        // Type 0 is a plain text message
        if (chatMessage.getType() == IChatMessage.TYPE_TEXT) {
            videoContainer.setVisibility(View.GONE);
            imageContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            contents.setVisibility(View.VISIBLE);

            String message = chatMessage.getMessage();

            // A null body becomes a single space so the text view keeps one line of height; other
            // bodies are trimmed.
            if (message == null)
                message = " "; // Blank space
            else
                message = message.trim();

            contents.setText(message);

            LinkTransformer.addLinks(contents);

            // A null file plus the text-type check in viewAttached means attaching a text row
            // neither redisplays nor reloads anything.
            cachedMediaFile = null;
        } else {
            cachedMediaFile = client.cachedMediaFile(chatMessage);

            if (cachedMediaFile != null) {
                showMedia(cachedMediaFile);
            } else {
                videoContainer.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // The bar is reset to 0 of 100 so a recycled holder does not show the previous
                // download's progress; onStart then replaces the max with the real size.
                progressBar.setMax(100);
                progressBar.setProgress(0);

                contents.setVisibility(View.GONE);

                // Each callback returns early when chatMessage is no longer the same object as the
                // message reported, so callbacks from an earlier binding cannot touch the row.
                completion = client.loadMedia(chatMessage, new IChatMediaCompletion() {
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

                        // For example, bytes 300 of size 1200 fills a quarter of the bar.
                        progressBar.setMax(size);
                        progressBar.setProgress(bytes);
                    }

                    @Override
                    public void onSuccess(IChatMessage message, File cachedFile) {
                        if (chatMessage != message)
                            return;

                        // loadImage records the file and shows it only while attached;
                        // viewAttached handles the detached case.
                        loadImage(cachedFile);
                    }

                    @Override
                    public void onCompleted(IChatMessage message) {
                        if (chatMessage != message)
                            return;

                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(IChatMessage message, NetworkError networkError) {

                    }
                });
            }
        }
    }

    /**
     * Picks a layout by message type once the file is local. Images decode asynchronously, videos
     * get the file URI, and other types show the unknown-media label.
     */
    private void showMedia(File file) {
        progressBar.setVisibility(View.GONE);

        switch (chatMessage.getType()) {
            case IChatMessage.TYPE_IMAGE: { // image
                videoContainer.setVisibility(View.GONE);
                imageContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                contents.setVisibility(View.GONE);

                // The bitmap is requested as a square of the container's current width, which is 0
                // before layout.
                int size = constraintView.getWidth();
                ChatMediaCache.shared.getBitmapAsync(file, size, size, new ChatMediaCache.OnBitmapLoaded() {
                    @Override
                    public void finishLoading(File sourceFile, Bitmap thumbnail) {
                        // The bitmap is set only if the decoded file still equals cachedMediaFile,
                        // so a stale decode after a rebind is dropped.
                        if (sourceFile == null)
                            return;

                        if (sourceFile.equals(cachedMediaFile))
                            imageView.setImageBitmap(thumbnail);
                    }
                });
            }
            break;

            case IChatMessage.TYPE_VIDEO: { // video
                videoContainer.setVisibility(View.VISIBLE);
                imageContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                contents.setVisibility(View.GONE);
                // Only the URI is set; playback starts from the play button.
                video.setVideoURI(Uri.fromFile(file));
            }
            break;

            default: {
                videoContainer.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                contents.setVisibility(View.VISIBLE);
                contents.setText(R.string.label_unknown_media);
            }
            break;
        }
    }

    private void loadImage(File file) {
        cachedMediaFile = file;

        // While detached the file is only remembered until viewAttached shows it.
        if (constraintView.isAttachedToWindow())
            showMedia(cachedMediaFile);
    }

    private void doVideoPlay() {
        // Playback restarts from position 0 and hides the play button until the video completes or
        // is paused.
        video.seekTo(0);
        video.start();
        videoPlay.setVisibility(View.GONE);
    }

    private void viewAttached(View v) {
        // Re-show the cached media shortly after the view is attached again
        if (cachedMediaFile != null) {
            // cachedMediaFile is read when the runnable runs 100 ms later, so a rebind in between
            // shows the newer file.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMedia(cachedMediaFile);
                }
            }, 100);
        } else if (completion == null && row != null && client != null
                && chatMessage != null && chatMessage.getType() != IChatMessage.TYPE_TEXT) {
            // The load was cancelled on detach; start it again
            setContents(row, client);
        }

        updateThemes();
    }

    /**
     * Clearing completion here is what lets viewAttached detect the cancelled load and rebind;
     * cachedMediaFile is kept for redisplay.
     */
    private void viewDetached(View v) {
        if (completion != null) {
            client.cancelLoadMedia(completion);
            completion = null;
        }
    }

    /**
     * Themes only the contents text view, with whatever theme is current when called.
     */
    public void updateThemes()
    {
        ThemeStore.shared.getCurrentTheme().themify(contents);
    }
}
