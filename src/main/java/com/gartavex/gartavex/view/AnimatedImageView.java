/*
 * Renders one media item: a solid color, a dimmed tiled placeholder pattern, an image or video
 * thumbnail from ImageCache scaled to fill, or a muted looping video. The video is played by a
 * MediaPlayer onto a TextureView child drawn over the view's own drawing. setMedia loads only once
 * the view is attached and sized; onAttachedToWindow and onLayout post it again until then. State
 * picks what onDraw paints, while MediaState tracks the player through data source, surface
 * arrival, prepareAsync and start. shutdownMediaPlayer drops player, TextureView and video path
 * together: on detach, on load failure, and when setMedia moves away from the current video.
 */
package com.gartavex.gartavex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.GartavexMediaFile;
import com.gartavex.gartavex.data.providers.ProviderMediaAsset;
import com.gartavex.gartavex.network.ImageCache;

import java.io.IOException;

/**
 * Shows a color, a cached image, or a muted looping video from a GartavexMediaFile over a tiled
 * placeholder; the video is drawn in a TextureView child.
 */
public class AnimatedImageView extends ViewGroup implements TextureView.SurfaceTextureListener
{
        /**
         * Shared by every instance. commonInit takes the next value as identity, which only tags
         * log lines so that messages from different views can be told apart.
         */
        private static int identityCounter = 0;
        /**
         * If this were false, setMedia would still show a video's thumbnail but would never create
         * a player or TextureView.
         */
        private static final boolean ENABLEVIDEO = true;
        private int identity;
        /**
         * Last bitmap ImageCache delivered for imagePath. setMedia reuses it without a new request
         * when the same path comes back, and onDraw needs it for IMAGE and THUMBNAIL.
         */
        private Bitmap imageBitmap;
        private Paint paint;
        private Bitmap pattern;
        /**
         * Target density for the placeholder tiles, 200 times density. At density 2.0 that is 400,
         * so tile size follows the screen density.
         */
        private int renderDensity;
        private float radius;
        private float density;
        /**
         * Read by onDraw. After commonInit it changes only through setState, which also
         * invalidates.
         */
        private State internalState;
        private int color;
        /**
         * Latest media passed to setMedia, kept so that the posted retries from onAttachedToWindow
         * and onLayout can load it.
         */
        private GartavexMediaFile asset;
        /**
         * Path of the last image or thumbnail requested. Bitmap callbacks compare against it,
         * ignoring case, to drop answers for a path no longer wanted.
         */
        private String imagePath;
        /**
         * URL given to the current player's setDataSource. A repeat of it in setMedia leaves
         * playback alone, and shutdown clears it so the same URL can load again.
         */
        private String videoPath;
        private String animatedPath;
        @SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal", "unused"})
        private byte[] animatedData;
        private TextureView textureView;
        private MediaPlayer mediaPlayer;
        /**
         * Kept by hand alongside mediaPlayer, since MediaPlayer does not report its own state.
         * onPrepared and onSurfaceTextureAvailable branch on it.
         */
        private MediaState mediaPlayerState;
        /**
         * Wraps the TextureView's SurfaceTexture. It is null until the texture is available and
         * again after the texture is destroyed; resolveMovieLayout does nothing while it is null.
         */
        private Surface surface;
        /**
         * False when the last setMedia stopped on a zero size, which makes onLayout post another
         * attempt.
         */
        private boolean hadSizeOnLoad = false;
        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * COLOR paints color. IMAGE and THUMBNAIL paint imageBitmap scaled to fill, and VIDEO
         * paints a dark fill under the TextureView. EMPTY, and any state other than COLOR while
         * imageBitmap is null, paints the pattern.
         */
        private enum State
        {
                EMPTY,
                COLOR,
                IMAGE,
                THUMBNAIL,
                VIDEO,
                ANIMGIF,
        }

        /**
         * Named after MediaPlayer's lifecycle states. setMedia, the listeners and
         * shutdownMediaPlayer set IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, ERROR and END.
         */
        private enum MediaState
        {
                IDLE,          // no state or data
                INITIALIZED,   // has state or data
                PREPARING,     // prepareAsync
                PREPARED,      // ready, must start again
                STARTED,       // playback
                STOPPED,       // must start from IDLE
                PAUSED,        // by pause
                COMPLETED,     // done, start from IDLE
                END,           // shutdown
                ERROR
        }

        @SuppressWarnings("UnusedDeclaration")
        public AnimatedImageView(Context context)
        {
                super(context);
                commonInit();
        }

        @SuppressWarnings("UnusedDeclaration")
        public AnimatedImageView(Context context, AttributeSet attrs)
        {
                super(context, attrs);
                commonInit();
        }

        @SuppressWarnings("UnusedDeclaration")
        public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr)
        {
                super(context, attrs, defStyleAttr);
                commonInit();
        }

        @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
        @SuppressWarnings("UnusedDeclaration")
        public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
                super(context, attrs, defStyleAttr, defStyleRes);
                commonInit();
        }

        /**
         * Shared by all four constructors, so each view gets an identity, paint and pattern
         * however it is created or inflated.
         */
        private void commonInit()
        {
                identity = ++AnimatedImageView.identityCounter;
                internalState = State.EMPTY;
                // densityDpi divided by the 160 dpi baseline; for example, 480 dpi gives 3.0, and
                // radius becomes 16 * 3.0 = 48 pixels.
                density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
                radius = 16.0f * density;

                paint = new Paint();
                paint.setColor(Color.DKGRAY);
                paint.setShadowLayer(radius, 0f, 4 * density, 0xFFBBBBBB);

                /**
                 * Get the image.
                 */
                pattern = BitmapFactory.decodeResource(getResources(), R.drawable.gartavex_pattern);
                renderDensity = (int) (200 * density);

                // A ViewGroup skips onDraw by default; without this call the color, pattern and
                // image would never paint.
                setWillNotDraw(false);
        }

        private void setState(State state)
        {
                internalState = state;
                invalidate();
        }

        private void setMediaPlayerState(MediaState state)
        {
                mediaPlayerState = state;
                Log.d("Gartavex", "###" + identity + " media state = " + mediaPlayerState);
        }

        private State getState()
        {
                return internalState;
        }

        /**
         * Last-chance release if the view is garbage-collected while still holding a player, for
         * example without ever being detached. When finalizers run is up to the garbage collector.
         */
        @Override
        protected void finalize() throws Throwable
        {
                // we can not hold on to this...
                if (mediaPlayer != null)
                {
                        mediaPlayer.release();
                }

                super.finalize();
        }

        /**
         * Overrides the View method without calling super, so the base background is untouched and
         * onDraw paints the color in COLOR state instead. A later setMedia that gets past its size
         * check switches the state back to EMPTY.
         */
        @Override
        public void setBackgroundColor(int color)
        {
                this.color = color;
                setState(State.COLOR);
        }

        /**
         * Remembers the media and then, once attached and sized, resets to EMPTY and loads. For a
         * video, the thumbnail goes through ImageCache while a new MediaPlayer and TextureView
         * play the URL; for any other type, the URL is loaded as an image. A path or URL that is
         * already loaded is not requested again.
         */
        public void setMedia(GartavexMediaFile media)
        {
                asset = media;

                // do this later
                if (!isAttachedToWindow())
                {
                        // Before attachment only asset is stored; onAttachedToWindow posts this
                        // call again.
                        return;
                }

                // attempt to get a reasonable size
                int width = (int) (getWidth() / density);
                // The size is converted to density-independent units and passed to ImageCache; for
                // example, 600 px wide at density 2.0 requests 300.
                int height = (int) (getHeight() / density);

                // wait until we have a real size
                if ((width == 0) || (height == 0))
                {
                        // Before the first layout the size is zero. Clearing hadSizeOnLoad makes
                        // the next changed onLayout post this call again.
                        hadSizeOnLoad = false;
                        return;
                }

                hadSizeOnLoad = true;
                setState(State.EMPTY);
                invalidate();

                // Exact, case-sensitive type match; every other type takes the image branch below.
                if (media.getType().contentEquals("video"))
                {
                        ProviderMediaAsset prov = media.getAsset();

                        if (prov == null)
                        {
                                return;
                        }

                        // we use the thumbnail until the video is ready
                        String thumb = prov.getThumbnail();

                        if (prov.getThumbnail() != null)
                        {
                                // Same thumbnail path with its bitmap still held: show it at once
                                // instead of asking ImageCache again.
                                if ((imagePath != null) && (imageBitmap != null) && imagePath.contentEquals(thumb))
                                {
                                        setState(State.THUMBNAIL);
                                        invalidate();
                                }
                                else
                                {
                                        imagePath = prov.getThumbnail();
                                        ImageCache.shared.requestBitmap(imagePath, width, height, this, new ImageCache.Callback()
                                        {
                                                @Override
                                                public void bitmap(String path, int srcW, int srcH, Bitmap b)
                                                {
                                                        // Accepts the thumbnail only while nothing else is
                                                        // shown and the path is still current. A late
                                                        // thumbnail therefore does not replace a video that
                                                        // onPrepared has already switched to VIDEO.
                                                        if (
                                                                ((getState() == State.EMPTY)) &&
                                                                (imagePath != null) &&
                                                                imagePath.equalsIgnoreCase(path)
                                                        )
                                                        {
                                                                imageBitmap = b;
                                                                setState(State.THUMBNAIL);
                                                                invalidate();
                                                        }
                                                }
                                        });
                                }
                        }

                        if (prov.getUrl() != null)
                        {
                                // Same URL as the current player: playback continues and nothing
                                // is rebuilt.
                                if ((videoPath != null) && videoPath.contentEquals(prov.getUrl()))
                                {
                                        return;
                                }

                                // clean up, if we are here we have a video path
                                if (mediaPlayer != null)
                                {
                                        // The old player and its TextureView are released before
                                        // new ones replace them.
                                        shutdownMediaPlayer();
                                }

                                if (ENABLEVIDEO)
                                {
                                        // A fresh TextureView for each video. If its texture is
                                        // already available the surface is made here; otherwise
                                        // onSurfaceTextureAvailable supplies it later.
                                        textureView = new TextureView(getContext());
                                        textureView.setSurfaceTextureListener(this);

                                        if (textureView.isAvailable())
                                        {
                                                surface = new Surface(textureView.getSurfaceTexture());
                                        }

                                        // Fully transparent until onPrepared, so the thumbnail or
                                        // pattern this view paints stays visible beneath it.
                                        textureView.setAlpha(0.0f);
                                        textureView.setOpaque(false);
                                        addView(textureView);
                                        textureView.invalidate();

                                        // media player gets allocated
                                        Log.d("Gartavex", "###" + identity + " Media Player allocated");
                                        mediaPlayer = new MediaPlayer();
                                        setMediaPlayerState(MediaState.IDLE);

                                        // Looping at zero volume makes the video a silent
                                        // background loop.
                                        mediaPlayer.setLooping(true);
                                        mediaPlayer.setScreenOnWhilePlaying(false);
                                        mediaPlayer.setVolume(0.0f, 0.0f);
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                                        {
                                                @Override
                                                public void onPrepared(MediaPlayer mediaPlayer)
                                                {
                                                        Log.d("Gartavex", "###" + identity + " Media Player prepared");
                                                        Log.d("Gartavex", "###" + identity + " onPrepared");
                                                        // VIDEO is set on every prepare, but the reveal and
                                                        // start happen only while the state still reads
                                                        // PREPARING, so a player moved to ERROR in between
                                                        // is not started.
                                                        setState(State.VIDEO);
                                                        invalidate();

                                                        // special case -- set in preparing
                                                        if (mediaPlayerState == MediaState.PREPARING)
                                                        {
                                                                // we are ready to show
                                                                setMediaPlayerState(MediaState.PREPARED);

                                                                // show the video above the thumbnail
                                                                textureView.setAlpha(1.0f);

                                                                mediaPlayer.start();

                                                                // now we are playing!
                                                                setMediaPlayerState(MediaState.STARTED);
                                                        }
                                                }
                                        });

                                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                                        {
                                                @Override
                                                public boolean onError(MediaPlayer mp, int what, int extra)
                                                {
                                                        // Only the state is recorded; the player stays
                                                        // allocated until the next shutdown.
                                                        setMediaPlayerState(MediaState.ERROR);
                                                        Log.d("Gartavex", "###" + identity + " MediaPlayer error " + what + ":" + extra);
                                                        return false;
                                                }
                                        });

                                        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
                                        {
                                                @Override
                                                public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
                                                {
                                                        Log.d("Gartavex", "###" + identity + " onVideoSizeChanged");
                                                        Log.d("Gartavex", "size: " + width + "," + height + "...");
                                                        // The texture transform depends on the video size,
                                                        // so it is recomputed when that size becomes known
                                                        // or changes.
                                                        resolveMovieLayout();
                                                }
                                        });

                                        try
                                        {
                                                // set data source
                                                mediaPlayer.setDataSource(prov.getUrl());
                                                videoPath = prov.getUrl();
                                                setMediaPlayerState(MediaState.INITIALIZED);

                                                // Preparing needs a surface. Without one, the player
                                                // waits in INITIALIZED until
                                                // onSurfaceTextureAvailable starts prepareAsync.
                                                if (surface != null)
                                                {
                                                        mediaPlayer.setSurface(surface);
                                                        mediaPlayer.prepareAsync();
                                                        setMediaPlayerState(MediaState.PREPARING);
                                                }
                                        }

                                        catch (IOException e)
                                        {
                                                // A failed data source tears down the new player and
                                                // its TextureView at once.
                                                Log.d("Gartavex", "###" + identity + " Media Player load exception");
                                                shutdownMediaPlayer();
                                        }
                                }
                        }
                        else if (mediaPlayer != null)
                        {
                                // A video without a URL keeps no player.
                                Log.d("Gartavex", "###" + identity + " Media Player MURDER!");
                                shutdownMediaPlayer();
                        }
                }
                else
                {
                        // kill anything playing on video
                        if (mediaPlayer != null)
                        {
                                Log.d("Gartavex", "###" + identity + " Media Player MURDER!");
                                shutdownMediaPlayer();
                        }

                        // Without a URL the state stays EMPTY and the pattern shows.
                        if (media.getUrl() == null)
                        {
                                return;
                        }

                        String path = media.getUrl();

                        if ((imagePath != null) && (imageBitmap != null) && imagePath.contentEquals(path))
                        {
                                setState(State.IMAGE);
                                invalidate();
                        }
                        else
                        {
                                imagePath = path;
                                ImageCache.shared.requestBitmap(imagePath, width, height, this, new ImageCache.Callback()
                                {
                                        @Override
                                        public void bitmap(String path, int srcW, int srcH, Bitmap b)
                                        {
                                                // Unlike the thumbnail callback, this accepts an
                                                // image in any state, as long as its path is still
                                                // current.
                                                if ((imagePath != null) && imagePath.equalsIgnoreCase(path))
                                                {
                                                        imageBitmap = b;
                                                        setState(State.IMAGE);
                                                        invalidate();
                                                }
                                        }
                                });
                        }
                }
        }

        /**
         * Does nothing without a player. The player is released and nulled before removeView,
         * because removing the TextureView triggers onSurfaceTextureDestroyed, which must not
         * touch a released player. Clearing videoPath lets the same URL load again, and the state
         * drops to EMPTY.
         */
        private void shutdownMediaPlayer()
        {
                if (mediaPlayer != null)
                {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        videoPath = null;
                        setMediaPlayerState(MediaState.END);

                        removeView(textureView);
                        textureView = null;
                        setState(State.EMPTY);
                }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
        {
                Log.d("Gartavex", "###" + identity + " onSurfaceTextureAvailable");
                // Handles the TextureView becoming ready after setMedia: it attaches the surface
                // and, if the player so far only has its data source, starts preparing it.
                surface = new Surface(surfaceTexture);
                if (mediaPlayer != null)
                {
                        mediaPlayer.setSurface(surface);

                        if (mediaPlayerState == MediaState.INITIALIZED)
                        {
                                mediaPlayer.prepareAsync();
                                setMediaPlayerState(MediaState.PREPARING);
                        }
                }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
        {
                Log.d("Gartavex", "###" + identity + " onSurfaceTextureSizeChanged (" + width + "," + height + ")");
                resolveMovieLayout();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
        {
                Log.d("Gartavex", "###" + identity + " onSurfaceTextureDestroyed");
                // Drops the surface wrapper and detaches any player from the dead surface.
                surface = null;
                // the player is already released when the view is removed on shutdown
                if (mediaPlayer != null)
                {
                        mediaPlayer.setSurface(null);
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
        {
        }

        /**
         * Crops the video to fill the TextureView without distortion. The TextureView stretches
         * frames to its bounds, so the transform scales the squeezed axis back up by the ratio of
         * the two aspect ratios, around the center, and the overflow is clipped equally on both
         * sides.
         */
        private void resolveMovieLayout()
        {
                // actually, draw on any of these is a *FAIL*
                if (surface == null)
                {
                        return;
                }

                if (mediaPlayer == null)
                {
                        return;
                }

                // *THIS* is the surface view bounds
                float displayWidth = textureView.getWidth();
                float displayHeight = textureView.getHeight();

                // can happen here, trivial corner case 
                if (displayHeight == 0)
                {
                        return;
                }

                float videoWidth = mediaPlayer.getVideoWidth();
                float videoHeight = mediaPlayer.getVideoHeight();

                // Zero until the player knows the video size; onVideoSizeChanged calls back in
                // once it does.
                if (videoHeight == 0)
                {
                        return;
                }

                // compute the aspect ratios
                float videoProportion = videoWidth / videoHeight;
                float screenProportion = displayWidth / displayHeight;
                float sx;
                float sy;

                // Example: a 1920x1080 video (1.78) in a 1000x1000 view (1.0) takes the else
                // branch, giving sx = 1.78 and sy = 1, so the width overflows by 78% and is
                // cropped equally left and right. A 720x1280 video in the same view gives sy = 1.0
                // / 0.5625 = 1.78 instead.
                if (videoProportion < screenProportion)
                {
                        sx = 1;
                        sy = screenProportion / videoProportion;
                }
                else
                {
                        sx = videoProportion / screenProportion;
                        sy = 1;
                }

                Matrix matrix = new Matrix();
                // scale around the center of the view
                matrix.setScale(sx, sy, displayWidth / 2.0f, displayHeight / 2.0f);

                textureView.setTransform(matrix);
        }

        /**
         * Paints the view's own layer. The TextureView child is drawn over it and stays
         * transparent until the video is prepared.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
                State state = getState();

                if (state == State.COLOR)
                {
                        canvas.drawColor(color);
                }
                else if ((state == State.EMPTY) || (imageBitmap == null))
                {
                        paint.setColor(0xFF141414);
                        canvas.drawColor(0xFF141414);
                        // The pattern tiles at alpha 32 of 255, about 12.5%, over the dark fill,
                        // scaled by renderDensity.
                        BitmapDrawable drawable = new BitmapDrawable(pattern);
                        drawable.setAlpha(32);
                        drawable.setTargetDensity(renderDensity);
                        drawable.setBounds(0, 0, getWidth(), getHeight());
                        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        drawable.draw(canvas);
                }
                else
                {
                        if ((state == State.IMAGE) || (state == State.THUMBNAIL))
                        {
                                int mW = imageBitmap.getWidth();
                                int mH = imageBitmap.getHeight();
                                int vW = getWidth();
                                int vH = getHeight();

                                // source rectangle
                                Rect src = new Rect(0, 0, mW, mH);
                                // If the bitmap has a zero side, dst stays equal to src.
                                Rect dst = src;

                                // Covers the view while keeping the aspect ratio;
                                // cross-multiplying compares the bitmap's and the view's
                                // width-to-height ratios without division. Example: a 400x300
                                // bitmap in a 200x200 view has 400*200 >= 200*300, so scaledWidth
                                // = 200*400/300 = 266 and x = -33. dst then spans -33 to 233,
                                // cropping the sides.
                                if ((mW > 0) && (mH > 0))
                                {
                                        /**
                                         * Scale the bitmap proportionally so that it fills the view,
                                         * centered along the axis that overflows.
                                         */

                                        // picks the axis that needs to be scaled
                                        if (((mW * vH) < (vW * mH)))
                                        {
                                                // scale, then center pixel rectangle vertically
                                                int scaledHeight = (vW * mH) / mW;
                                                int y = (vH - scaledHeight) / 2;

                                                // destination rectangle
                                                dst = new Rect(0, y, vW, y + scaledHeight);
                                        }
                                        else
                                        {
                                                int scaledWidth = (vH * mW) / mH;
                                                int x = (vW - scaledWidth) / 2;

                                                // destination rectangle
                                                dst = new Rect(x, 0, x + scaledWidth, vH);
                                        }
                                }

                                // draw the bitmap scaled to fill the view
                                canvas.drawBitmap(imageBitmap, src, dst, paint);
                        }
                        else if (state == State.VIDEO)
                        {
                                // The dark fill sits under the TextureView; VIDEO without a bitmap
                                // is caught by the pattern branch above.
                                canvas.drawColor(0xFF141414);
                        }
                }
        }

        /**
         * Attachment makes isAttachedToWindow true, so the stored media can now load. Posting runs
         * the load after this callback, and if the size is still zero by then, onLayout retries.
         */
        @Override
        protected void onAttachedToWindow()
        {
                super.onAttachedToWindow();

                // kick visuals once attached
                if (asset != null)
                {
                        handler.post(new Runnable()
                        {
                                @Override
                                public void run()
                                {
                                        setMedia(asset);
                                }
                        });
                }

        }

        /**
         * Removes this view as an ImageCache observer and releases any player; a later attach
         * reloads from asset.
         */
        @Override
        protected void onDetachedFromWindow()
        {
                super.onDetachedFromWindow();
                ImageCache.shared.removeObserver(this);
                shutdownMediaPlayer();
        }

        /**
         * Measures as large as its largest non-GONE child, and at least the suggested minimum,
         * resolved against each spec with the children's combined states. Without a TextureView
         * child only the minimum counts; for example, under AT_MOST 500 with a minimum of 0, the
         * view measures 0 wide.
         */
        @Override
        protected void onMeasure(
                int widthMeasureSpec,
                int heightMeasureSpec)
        {
                int maxWidth = 0;
                int maxHeight = 0;
                int resolvedState = 0;
                int childCount = getChildCount();

                for (int i = 0; i < childCount; i++)
                {
                        View child = getChildAt(i);

                        if (child.getVisibility() == GONE)
                        {
                                continue;
                        }

                        child.measure(widthMeasureSpec, heightMeasureSpec);
                        maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                        maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
                        resolvedState = combineMeasuredStates(resolvedState, child.getMeasuredState());
                }

                maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
                maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

                maxWidth = resolveSizeAndState(maxWidth, widthMeasureSpec, resolvedState);
                maxHeight = resolveSizeAndState(maxHeight, heightMeasureSpec, resolvedState);

                setMeasuredDimension(maxWidth, maxHeight);
        }

        @Override
        protected void onLayout(boolean changed,
                                int left,
                                int top,
                                int right,
                                int bottom)
        {
                // give every visible child the full bounds
                int childCount = getChildCount();

                for (int i = 0; i < childCount; i++)
                {
                        View child = getChildAt(i);

                        if (child.getVisibility() == GONE)
                        {
                                continue;
                        }

                        // The layout coordinates are in the parent's space, so children get
                        // them translated to this view's own origin.
                        child.layout(0, 0, right - left, bottom - top);
                }

                // Posts another load only after a layout change while the last setMedia lacked a
                // size. Once a load has run with a size, later layout changes do not reload.
                if (changed && !hadSizeOnLoad)
                {
                        // kick for the load
                        if (asset != null)
                        {
                                handler.post(new Runnable()
                                {
                                        @Override
                                        public void run()
                                        {
                                                setMedia(asset);
                                        }
                                });
                        }
                }
        }
}
