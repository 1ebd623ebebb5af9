/*
 * Bound and started service that plays one audio file at a time through a MediaPlayer and
 * publishes the file, the playback state and the percent progress as LiveData. A start command or
 * a PLAY_NEW_AUDIO broadcast supplies the path in the "media" extra; initMediaPlayer builds a
 * fresh player, sets the source and prepares asynchronously, and onPrepared starts playback and a
 * progress poll every 200 ms. Audio focus changes, the becoming-noisy broadcast and completion
 * pause, stop or release the player, and completion or stopMedia also stop the service. Clients
 * bind through LocalBinder to call the public controls and observe the LiveData.
 */
package com.gartavex.gartavex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.utils.TimeService2;

import java.util.TimerTask;

public class MediaPlayerService extends Service implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Timer ticks are posted here so that the player is read on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer mediaPlayer;
    private String mediaFile;

    private MutableLiveData<String> mediaFileLiveData = new MutableLiveData<String>();
    private MutableLiveData<State> stateLiveData = new MutableLiveData<State>();
    private MutableLiveData<Integer> progressLiveData = new MutableLiveData<Integer>();

    /**
     * Saved by pauseMedia and used by resumeMedia to seek back before restarting.
     */
    private int resumePosition;

    private AudioManager audioManager;

    /**
     * Non-null only while progress is being tracked; it guards against starting a second timer.
     */
    private TimerTask task;

    public static final String PLAY_NEW_AUDIO = "com.gartavex.gartavex.PLAY_NEW_AUDIO";

    private BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching files stops the current playback, resets the old player and builds a new
            // one for the new path.
            mediaFile = intent.getExtras().getString("media");

            stopPlayback();

            // reset() runs on the old instance, if one exists, before initMediaPlayer replaces it.
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            initMediaPlayer();
            mediaFileLiveData.setValue(mediaFile);
            progressLiveData.setValue(0);
        }
    };

    /**
     * Seeds the LiveData so observers see STOPPED, 0 and no file before anything plays.
     */
    public MediaPlayerService() {
        stateLiveData.setValue(State.STOPPED);
        progressLiveData.setValue(0);
        mediaFileLiveData.setValue(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On API 33 and later a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playNewAudio, new IntentFilter(PLAY_NEW_AUDIO), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(playNewAudio, new IntentFilter(PLAY_NEW_AUDIO));
        }
        registerBecomingNoisyReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped before it is released, then focus, both receivers and the timer
        // are given up.
        if(mediaPlayer != null) {
            stopPlayback();
            mediaPlayer.release();
        }
        removeAudioFocus();
        unregisterReceiver(playNewAudio);
        unregisterReceiver(becomingNoisyReceiver);
        if(task != null) {
            task.cancel();
            task = null;
        }
    }

    private final IBinder iBinder = new LocalBinder();

    /**
     * Returns this service instance, so clients in the same process call its methods directly.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * Any earlier player is released first, so references to it become unusable. State is set to
     * PLAYING before preparation finishes.
     */
    private void initMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();

        //Set up MediaPlayer event listeners
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);

        //Reset so that the MediaPlayer is not pointing to another data source
        mediaPlayer.reset();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        // On a bad data source the service asks to stop and the player is not prepared.
        try {
            mediaPlayer.setDataSource(mediaFile);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            return;
        }

        //NOTE: set mediaFile in live data for other listeners to update
        mediaFileLiveData.setValue(mediaFile);
        progressLiveData.setValue(0);
        stateLiveData.setValue(State.PLAYING);
        // Returns at once; playback begins in onPrepared once the source is ready.
        mediaPlayer.prepareAsync();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //in bundle called "media"
        try {
            mediaFile = intent.getExtras().getString("media");
        } catch (NullPointerException e) {
            stopSelf();
        }

        //Request audio focus
        if (!requestAudioFocus()) {
            //Couldn't get focus, stop the service.
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // A null or empty path skips player setup.
        if (mediaFile != null && !mediaFile.equals("")) {
            initMediaPlayer();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startTrackingProgress() {
        if(task == null) {
            // Runs every 200 ms after a 200 ms delay; for example, position 30000 ms of 120000 ms
            // gives 30000 * 100 / 120000 = 25 percent.
            task = TimeService2.shared.scheduleAtFixedRate(() -> {
                handler.post(() -> {
                    if(mediaPlayer == null) {
                        return;
                    }

                    if(mediaPlayer.isPlaying()) {
                        int position = mediaPlayer.getCurrentPosition();
                        int duration = mediaPlayer.getDuration();
                        progressLiveData.postValue(position * 100 / duration);
                    }
                });
            }, 200, 200);
        }
    }

    private void stopTrackingProgress() {
        if(task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Does nothing if already playing, so it cannot start a second progress timer.
     */
    private void playMedia() {
        if(mediaPlayer == null) {
            return;
        }
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            startTrackingProgress(); //NOTE: update user screen with progress
            stateLiveData.setValue(State.PLAYING);
        }
    }

    /**
     * Acts only while playing; a paused player keeps its PAUSED state.
     */
    private void stopPlayback() {
        if(mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            stopTrackingProgress();
            stateLiveData.setValue(State.STOPPED);
        }
    }

    /**
     * Does nothing when no player exists; otherwise it stops playback and asks the service to
     * stop.
     */
    public void stopMedia() {
        if(mediaPlayer == null) {
            return;
        }

        stopPlayback();
        stopSelf();
    }

    public void pauseMedia() {
        if(mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The position is recorded after pausing so resumeMedia can seek back to it.
            resumePosition = mediaPlayer.getCurrentPosition();
            stopTrackingProgress();
            stateLiveData.setValue(State.PAUSED);
        }
    }

    public void resumeMedia() {
        if(mediaPlayer == null) {
            return;
        }
        if (!mediaPlayer.isPlaying()) {
            // If pauseMedia never ran, resumePosition is 0 and playback restarts from the
            // beginning.
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();
            startTrackingProgress();
            stateLiveData.setValue(State.PLAYING);
        }
    }

    @Override
    public void onAudioFocusChange(int focusState) {
        switch (focusState) {
            /*NOTE: Gained audio focus.*/
            case AudioManager.AUDIOFOCUS_GAIN: {
                // A player released by an earlier full loss is rebuilt here; full volume is
                // restored after any ducking.
                if (mediaPlayer == null) {
                    initMediaPlayer();
                }
                else if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            }

            /*NOTE: Lost audio focus.*/
            case AudioManager.AUDIOFOCUS_LOSS: {
                //Media player no longer has audio focus.
                if (mediaPlayer == null) break;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // After release the field is nulled, so the public controls return early until
                // focus is regained.
                mediaPlayer.release();
                mediaPlayer = null;
                break;
            }

            /*NOTE: Lost audio focus, but will gain it back (shortly)*/
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
                break;
            }

            /*NOTE: Lost audio focus, but will gain it back (shortly)
                    Lost focus for a short time,
                    Lower the volume while the audio focus is lost*/
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
                break;
            }
        }
    }

    private boolean requestAudioFocus() {
        // The manager is kept here for removeAudioFocus; the method returns true only when focus
        // is granted.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private boolean removeAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.abandonAudioFocus(this);

    }

    //NOTE: audio output is about to switch to the device speaker
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pauseMedia();
        }
    };

    private void registerBecomingNoisyReceiver() {
        // Registered in onCreate and removed in onDestroy; each broadcast pauses playback.
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // After completion the player is normally no longer playing, so stopPlayback may do
        // nothing; tracking, state and a final 100 percent are therefore set directly here.
        stopPlayback();
        stopTrackingProgress();
        stateLiveData.setValue(State.STOPPED);
        progressLiveData.setValue(100);
        stopSelf();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        //NOTE: Invoked indicating buffering status of a media resource being streamed over the network.
    }

    //NOTE: Invoked indicating the completion of a seek operation.
    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Codes not listed here are not logged. Returning false makes MediaPlayer then call
        // onCompletion, which stops the service.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("Gartavex", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("Gartavex", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("Gartavex", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached after prepareAsync finishes, so playback starts as soon as the source is ready.
        playMedia();
    }

    public enum State {
        STOPPED,
        PAUSED,
        PLAYING,
    };

    /**
     * The LiveData objects are returned directly, not as read-only views.
     */
    public MutableLiveData<State> getStateLiveData() {
        return stateLiveData;
    }

    public MutableLiveData<Integer> getProgressLiveData() { return progressLiveData; }

    public MutableLiveData<String> getMediaFileLiveData() {
        return mediaFileLiveData;
    }
}
