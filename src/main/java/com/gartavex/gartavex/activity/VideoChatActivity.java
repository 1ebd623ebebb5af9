/*
 * Runs one video call on screen, either placed from this device or received, through the modes
 * calling, receiving and inCall. onCreate reads the call details from the intent extras and builds
 * two layout constraint sets: a full-screen local preview and a small one. An outgoing call checks
 * camera and microphone permission and then connects, with a 30-second timeout. An incoming call
 * shows a preview, rings and waits for the answer button. start() creates the local tracks and
 * takes a VideoChannel from the view model, then observes its debug text, remote track changes and
 * status. Those changes switch the layout to in-call, reconnect for a replacing call, show errors
 * or finish. Server notifications arrive through onNewIntent and can reject or cancel the call, or
 * offer a second incoming call that replaces the current one.
 */
package com.gartavex.gartavex.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.VideoChatViewModel;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.twilio.chat.VideoChannel;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.utils.VideoNetworkUtil;
import com.gartavex.gartavex.view.buttons.RoundImageButton;
import com.gartavex.gartavex.view.text.LabelView;
import com.twilio.video.CameraCapturer;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoView;

import java.util.TimerTask;

import tvi.webrtc.Camera1Enumerator;

// Activity for making/taking a video call with another client
public class VideoChatActivity extends BaseNetworkActivity {

    // Mode of video call
    private enum Mode {
        /**
         * Set only when the extras say this device is calling; it is the only mode that schedules
         * the 30-second timeout and rings on the channel's calling status.
         */
        calling, // this device initiated the call
        /**
         * In this mode the reject button sends a 'reject' to the server instead of hanging up a
         * channel.
         */
        receiving, // this device received the call
        /**
         * Set only by updateVideoStatus when the channel reports connected; a new call
         * notification arriving in this mode is held as a replacement call.
         */
        inCall // call is connected
    }

    private Mode mode;

    private ConstraintLayout rootLayout;
    private LabelView nameView;
    private LabelView statusView;
    private LabelView videoOffView;
    private VideoView videoView;
    private VideoView previewView;
    private View previewBorderView;
    private RoundImageButton flipVideoButton;
    private RoundImageButton answerButton;
    private RoundImageButton rejectButton;
    private RoundImageButton muteButton;
    private RoundImageButton videoButton;

    // Sound pool to play incoming ring
    private SoundPool soundPool;
    /**
     * Sound ID returned by SoundPool.load and passed to play.
     */
    private int ringToneID;
    /**
     * Stream ID of the playing ring; 0 means nothing is playing, and stopRingtonePlay resets it to
     * 0.
     */
    private int ringStreamID;
    /**
     * Records that ringing is wanted, so the asynchronous load-complete callback knows whether to
     * start playback.
     */
    private boolean ringShouldPlay;
    /**
     * Set once loading finishes; until then play calls would have no loaded sound.
     */
    private boolean ringIsLoaded;

    // UI View constraints
    private ConstraintSet fullPreviewConstraintSet;
    private ConstraintSet shrunkPreviewConstraintSet;
    /**
     * True from onCreate until the first connection; it makes shrinkVideoPreview act only once.
     */
    private boolean previewIsFullScreen;

    // Bundle-supplied variables
    private String contactName;
    private String channelID;
    /**
     * Identifies the call in every server API request and is compared against the work order in
     * later intents.
     */
    private int workOrderID;
    private boolean isCalling;

    /**
     * Cancelled on answer, reject, connection and destroy, so the timeout fires only for an
     * outgoing call that stays unanswered.
     */
    private TimerTask callTimerTask; // timeout for call
    private VideoChannel videoChannel;
    private VideoChatViewModel model;
    private Handler handler; // used for scheduling timeout events
    /**
     * Passed negated to VideoChannel.hangup, so a call already marked as rejected does not also
     * get an 'end'.
     */
    private boolean sentReject = false; // used when auto-shutting down the channel after user rejects call

    // For switching successive incoming calls,
    // By hanging up current call and connecting successive call
    private boolean replacing; // receiving a call while in an active call
    /**
     * Extras of the pending second call, read by hangupAndAnswerCall and cancelIncomingCall.
     */
    private Bundle replacingData;
    /**
     * Set just before hanging up for a replacement, so the disconnected status reconnects with the
     * new call data instead of finishing.
     */
    private boolean hangupAndAnswerFlag;

    // Switching front/rear camera
    private Camera1Enumerator cameraEnumerator = new Camera1Enumerator();

    // Used to create the local Twilio video track
    private LocalAudioTrack localAudioTrack;
    private LocalVideoTrack localVideoTrack;
    private CameraCapturer camera;

    // used when the call is shutdown without user input
    private boolean disconnectClosesActivity = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_videochat);
        nameView = findViewById(R.id.nameSubtitle);
        statusView = findViewById(R.id.statusText);
        previewView = findViewById(R.id.localVideo);
        videoView = findViewById(R.id.remoteVideo);
        previewBorderView = findViewById(R.id.videoBorder);
        rejectButton = findViewById(R.id.rejectButton);
        answerButton = findViewById(R.id.answerButton);
        muteButton = findViewById(R.id.muteButton);
        videoButton = findViewById(R.id.videoMuteButton);
        flipVideoButton = findViewById(R.id.flipButton);
        videoOffView = findViewById(R.id.videoOffLabel);
        videoOffView.setVisibility(View.GONE);

        // An empty status string clears the status label before any channel reports.
        setDebugStatus("");

        rootLayout = findViewById(R.id.rootLayout);
        // The shrunk set is cloned from the layout as inflated, before the full set is applied, so
        // it keeps the layout's small preview placement.
        shrunkPreviewConstraintSet = new ConstraintSet();
        shrunkPreviewConstraintSet.clone(rootLayout);
        fullPreviewConstraintSet = new ConstraintSet();
        fullPreviewConstraintSet.clone(rootLayout);
        // Clearing every constraint on the preview and pinning it to all four parent edges with
        // MATCH_CONSTRAINT width and height makes it fill the screen.
        fullPreviewConstraintSet.clear(previewView.getId());
        fullPreviewConstraintSet.connect(previewView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        fullPreviewConstraintSet.connect(previewView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        fullPreviewConstraintSet.connect(previewView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        fullPreviewConstraintSet.connect(previewView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        fullPreviewConstraintSet.constrainWidth(previewView.getId(), ConstraintSet.MATCH_CONSTRAINT);
        fullPreviewConstraintSet.constrainHeight(previewView.getId(), ConstraintSet.MATCH_CONSTRAINT);
        // The preview starts full screen with its border hidden; shrinkVideoPreview switches to
        // the cloned small layout once the call connects.
        fullPreviewConstraintSet.applyTo(rootLayout);
        previewBorderView.setVisibility(View.INVISIBLE);
        previewIsFullScreen = true;

        // Reject button can either reject a call or hang one up depending on mode
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every reject path silences the ring first.
                stopRingtonePlay();
                if (callTimerTask != null) {
                    callTimerTask.cancel();
                }
                // While a second call is pending, reject refuses only that call and the current
                // call stays up.
                if (replacing) {
                    hideAnswerButton();
                    cancelIncomingCall();
                } else if (mode == Mode.receiving) {
                    // Refuses the original incoming call; the activity finishes once the reject
                    // request returns.
                    rejectIncomingCall();
                } else {
                    // When calling or in a call, this hangs up the channel or finishes if there is
                    // none.
                    onClose();
                }
            }
        });
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnswerButton();
                if (callTimerTask != null) {
                    callTimerTask.cancel();
                }
                // For a pending second call, the current channel is hung up and the new call
                // connects when the disconnected status arrives.
                if (replacing) {
                    hangupAndAnswerCall();
                } else {
                    answerCall();
                }
            }
        });
        flipVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCamera();
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The track is null until permission-gated creation, so taps before then do
                // nothing.
                if (localAudioTrack != null) {
                    if (localAudioTrack.isEnabled()) {
                        localAudioTrack.enable(false);
                        // The icon shows the new state of the microphone after the toggle.
                        muteButton.setDrawableID(R.drawable.ic_mutemicrophone);
                    } else {
                        localAudioTrack.enable(true);
                        muteButton.setDrawableID(R.drawable.ic_showmicrophone);
                    }
                }
            }
        });
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localVideoTrack != null) {
                    if (localVideoTrack.isEnabled()) {
                        localVideoTrack.enable(false);
                        videoButton.setDrawableID(R.drawable.ic_mutevideo);
                        // The "video off" label stays visible as long as the local camera track is
                        // disabled.
                        videoOffView.setVisibility(View.VISIBLE);
                    } else {
                        localVideoTrack.enable(true);
                        videoButton.setDrawableID(R.drawable.ic_showvideo);
                        videoOffView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Get startup information from Intent Bundle
        Bundle extras = getIntent().getExtras();
        // Without extras there is no call to show.
        if (extras == null) { // if missing, have to resort to quitting
            finish();
            return;
        }
        String type = extras.getString("call_type");
        // Two extra formats are accepted. A call_type of "Video" (any letter case, so "video" also
        // matches) carries string keys, and the work order number is parsed from text. Otherwise
        // the typed keys isCalling, workOrderID, channelID and contactName are used.
        if (type != null && type.equalsIgnoreCase("Video")) {
            // The call_type form is always treated as an incoming call.
            isCalling = false;
            workOrderID = Integer.parseInt(extras.getString("work_order_id"));
            channelID = extras.getString("room");
            contactName = extras.getString("caller_name");
        } else {
            isCalling = extras.getBoolean("isCalling");
            workOrderID = extras.getInt("workOrderID");
            channelID = extras.getString("channelID");
            contactName = extras.getString("contactName");
        }

        if (isCalling) {
            mode = Mode.calling;
            hideAnswerButton();
            // Video call attempt times out if not answered within 30 seconds
            handler = new Handler(Looper.myLooper());
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            autoShutdownCall();
                        }
                    });
                }
            };
            // 30 * 1000L = 30000 milliseconds before an unanswered outgoing call is shut down.
            callTimerTask = TimeService2.shared.schedule(task, 30 * 1000L);
        } else {
            mode = Mode.receiving;
            // Showing the answer button also starts the ringtone.
            showAnswerButton();
        }

        if (contactName != null) {
            nameView.setText(contactName);
        }

        // An outgoing call connects at once after the permission check. An incoming one only
        // previews with permissions already granted, and connecting waits for answerCall.
        if (isCalling) {
            startupCall();
        } else {
            softStartVideoPreview();
        }

    }
    private void hideAnswerButton() {
        // Every path that hides the answer button also stops the ring.
        stopRingtonePlay();
        answerButton.setVisibility(View.GONE);
    }
    private void startRingtonePlay() {
        // The pool is built on first use and then reused for later rings.
        if (soundPool == null) {
            // Create sound pool to play ringtone
            SoundPool.Builder builder = new SoundPool.Builder();
            AudioAttributes.Builder attr = new AudioAttributes.Builder();
            attr.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
            attr.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST);
            builder.setAudioAttributes(attr.build());
            soundPool = builder.build();
            // load() is asynchronous, so playback for an early start request begins here once
            // loading completes, if the ring is still wanted.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    ringIsLoaded = true;
                    if (ringShouldPlay) {
                        // The arguments are left and right volume 1.0, priority 0, loop -1 (repeat
                        // until stopped) and rate 1.0; play returns 0 if it fails.
                        ringStreamID = soundPool.play(ringToneID, 1.0f, 1.0f, 0, -1, 1.0f);
                    }
                }
            });
            // The returned sound ID is kept for later play calls.
            ringToneID = soundPool.load(this, R.raw.calling, 1);
        }
        ringShouldPlay = true;
        // Checking ringStreamID == 0 keeps a repeated start request from stacking a second looping
        // stream on one already playing.
        if (ringIsLoaded && ringStreamID == 0) {
            ringStreamID = soundPool.play(ringToneID, 1.0f, 1.0f, 0, -1, 1.0f);
        }
    }
    private void stopRingtonePlay() {
        // Clearing the request first stops a pending load completion from starting the ring after
        // it was stopped.
        ringShouldPlay = false;
        if (soundPool != null && ringStreamID != 0) {
            soundPool.stop(ringStreamID);
            // Resetting to 0 lets a later startRingtonePlay play again.
            ringStreamID = 0;
        }
    }
    private void showAnswerButton() {
        startRingtonePlay();
        answerButton.setVisibility(View.VISIBLE);
    }
    private void shrinkVideoPreview() {
        // Runs only on the first connection; later connected statuses leave the layout as is.
        if (previewIsFullScreen) {
            previewBorderView.setVisibility(View.VISIBLE);
            previewIsFullScreen = false;
            shrunkPreviewConstraintSet.applyTo(rootLayout);
            hideAnswerButton();
        }
    }
    private void autoShutdownCall() {
        // Stops the coming disconnect from closing the activity while the timeout dialog is on
        // screen.
        disconnectClosesActivity = false;
        hangup();
        stopRingtonePlay();

        // A dialog cannot be shown on a finishing activity, so the disconnect is allowed to close
        // it instead.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning_unaccepted_video_call_title);
            builder.setMessage(R.string.warning_unaccepted_video_call_message);
            builder.setCancelable(false); // modal behavior
            builder.setPositiveButton(R.string.warning_unaccepted_video_call_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // With no channel left, no disconnect status will arrive, so the activity
                    // finishes here. Otherwise the flag lets the pending disconnect finish it.
                    if (videoChannel == null) {
                        VideoChatActivity.this.finish();
                    } else {
                        disconnectClosesActivity = true;
                        // wait until disconnect message is received
                    }
                }
            });
            builder.show();
        } else {
            // can't show a dialog
            disconnectClosesActivity = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // This local shadows the field; this.workOrderID below is the current call.
        int workOrderID = extras.getInt("workOrderID");
        // The empty default keeps equalsIgnoreCase working when the notification has no category.
        String category = extras.getString("category", "");

        // A rejection counts only for our own outgoing call; any other rejection is ignored by the
        // return below.
        if (category.equalsIgnoreCase("Rejected")) {
            if (mode == Mode.calling && this.workOrderID == workOrderID) {
                // Other party rejected our attempt to video chat
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warning_unaccepted_video_call_title);
                builder.setMessage(R.string.warning_unaccepted_video_call_message);
                builder.setCancelable(false); // modal behavior
                builder.setPositiveButton(R.string.warning_unaccepted_video_call_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Mark the call as rejected so hanging up doesn't send 'end'
                        sentReject = true;
                        hangup(); // let disconnect close the activity...
                    }
                });
                builder.show();
            }
            return;
        } else if (category.equalsIgnoreCase("Cancelled")) {
            Log.d("VideoChat", "Cancelling call");
        }

        // For the current call, only a cancellation matters, and it closes the activity.
        if (workOrderID == this.workOrderID) {
            if (category.equalsIgnoreCase("Cancelled")) {
                finish();
            }
            // else any other status changes can be ignored for now
            return;
        }
        // The caller of the pending second call cancelled, so the offer is withdrawn and its ring
        // stopped.
        if (replacing && replacingData.getInt("workOrderID") == workOrderID) {
            if (category.equalsIgnoreCase("Cancelled")) {
                replacing = false;
                replacingData = null;
                hideAnswerButton();
            }
            return;
        }
        // The first extra call during a connected call is held as a replacement offer; the user
        // can answer it, which hangs up the current call, or reject it.
        if (!replacing && mode == Mode.inCall) {
            setDebugStatus("Incoming call from " + extras.getString("contactName"));
            replacing = true;
            replacingData = extras;
            showAnswerButton();
            return;
        }
        // Reached while still ringing or connecting, or while another second call is pending. The
        // call that is rejected is the one in the new intent, not this activity's work order.
        VideoNetworkUtil.shared.videoAPI("reject", workOrderID, new Network.Callback() {

            // The result is only logged; the current call is unaffected either way.
            @Override
            public void success(int statusCode, Object data) {
                Log.d("VideoChat", "Video call rejected");
            }

            @Override
            public void failure(NetworkError error) {
                Log.d("VideoChat", "Video call reject API error: " + error.errorMessage());
            }
        });

    }

    @Override
    protected void onDestroy() {

        // Tracks are disabled and the camera stopped before the tracks are released.
        shutdownVideo();
        if (localVideoTrack != null) {
            localVideoTrack.release();
        }

        if (localAudioTrack != null) {
            localAudioTrack.release();
        }
        // Stops any ring still playing.
        hideAnswerButton();
        // Cancelled so the timeout cannot fire autoShutdownCall on a destroyed activity.
        if (callTimerTask != null) {
            callTimerTask.cancel();
            callTimerTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With a live channel, back hangs up, and the activity closes when the disconnected status
        // arrives.
        if (videoChannel != null) {
            hangup();
        } else {
            super.onBackPressed();
        }
    }

    private void onClose() {
        if (videoChannel != null) {
            hangup();
        } else {
            finish();
        }
    }
    /**
     * With permissions missing, a request is made and the result continues in
     * onRequestPermissionsResult. If a rationale is due, no request is made and the call fails at
     * once.
     */
    private void startupCall() {
        if (!checkPermissionForCameraAndMicrophone()) {
            if (!requestPermissionForCameraAndMicrophone()) {
                permissionNotGranted();
            }
        } else {
            start();
        }
    }

    private void rejectIncomingCall() {
        setDebugStatus("");
        // Send reject (ignoring result) then finish activity
        sentReject = true;
        VideoNetworkUtil.shared.videoAPI("reject", this.workOrderID, new Network.Callback() {

            @Override
            public void success(int statusCode, Object data) {
                Log.d("VideoChat", "Video call rejected");
                // The activity stays open until the reject request returns.
                finish(); // wait to close activity until call rejected API returns...
            }

            @Override
            public void failure(NetworkError error) {
                Log.d("VideoChat", "Video call reject API error: " + error.errorMessage());
                finish(); // error or not, finish the activity
            }
        });
    }

    private void cancelIncomingCall() {
        hideAnswerButton();
        // This is called when current call is in-progress/connecting
        // and another incoming call is rejected. So only the replacing
        // call is cancelled and this is done asynchronously
        setDebugStatus("");
        replacing = false;
        // The second call's work order, not the current one, goes into the reject request.
        int workOrderID = replacingData.getInt("workOrderID");
        VideoNetworkUtil.shared.videoAPI("reject", workOrderID, new Network.Callback() {

            @Override
            public void success(int statusCode, Object data) {
                Log.d("VideoChat", "Video call rejected");
            }

            @Override
            public void failure(NetworkError error) {
                Log.d("VideoChat", "Video call reject API error: " + error.errorMessage());
            }
        });
    }
    /**
     * The fields are overwritten with the second call's data. After the hangup, the disconnected
     * status sees hangupAndAnswerFlag and calls connectVideoChannel, which opens a channel with
     * these values.
     */
    private void hangupAndAnswerCall() {
        replacing = false;
        hideAnswerButton();
        setDebugStatus("");
        // Replace the data set by the new call, get the current channel to hang up
        isCalling = replacingData.getBoolean("isCalling");
        workOrderID = replacingData.getInt("workOrderID");
        channelID = replacingData.getString("channelID");
        contactName = replacingData.getString("contactName");

        if (videoChannel != null) {
            hangupAndAnswerFlag = true;
            videoChannel.hangup(!sentReject); // don't send 'end' if already sent 'reject'
        }
    }
    private void answerCall() {
        // Notify the server of acceptance and start the video inside callback
        hideAnswerButton();
        // The call starts whether or not the accept request succeeds.
        VideoNetworkUtil.shared.videoAPI("accept", workOrderID, new Network.Callback() {
            @Override
            public void success(int statusCode, Object data) {
                startupCall();
            }

            @Override
            public void failure(NetworkError error) {
                startupCall();
            }
        });
    }

    private void hangup() {
        if (videoChannel != null) {
            videoChannel.hangup(!sentReject); // don't send 'end' if already sent 'reject'
        }
    }
    private void shutdownVideo() {

        // Disable local tracks and stop the camera
        if (localVideoTrack != null) {
            localVideoTrack.enable(false);
        }

        if (localAudioTrack != null) {
            localAudioTrack.enable(false);
        }

        if (camera != null) {
            camera.stopCapture();
        }
    }

    private boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        // Both camera and microphone must be granted.
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED;
    }
    private boolean requestPermissionForCameraAndMicrophone() {
        // When a rationale should be shown, no request is made and false tells startupCall to
        // treat the permission as denied.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            return false;
        } else {
            // The request code is matched in onRequestPermissionsResult to continue with start()
            // or fail.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO},
                    Constants.PERMISSION_REQUEST_VIDEO_CALL);
            return true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.PERMISSION_REQUEST_VIDEO_CALL: {
                boolean granted = grantResults.length > 0;
                // Granted only if every result is granted. An empty result array, which a
                // cancelled request can produce, counts as not granted here.
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                if (granted) {
                    start();
                } else {
                    permissionNotGranted();
                }
                break;
            }
        }
    }
    private void permissionNotGranted() {
        // Only an incoming call reports 'end' to the server; an outgoing call has nothing open to
        // end yet.
        if (!isCalling) {
            // Notify server that the call ended
            VideoNetworkUtil.shared.videoAPI("end", workOrderID, new Network.Callback() {

                @Override
                public void success(int statusCode, Object data) {
                    Log.d("VideoChat", "Video call rejected");
                }

                @Override
                public void failure(NetworkError error) {
                    Log.d("VideoChat", "Video call reject API error: " + error.errorMessage());
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_video_title);
        builder.setMessage(R.string.error_video_message);
        builder.setPositiveButton(R.string.error_video_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Goes through onBackPressed, so a live channel is hung up and otherwise the
                // activity closes.
                onBackPressed();
            }
        });
        builder.show();
    }
    /**
     * The preview must create the local tracks before connectVideoChannel hands them to the
     * channel.
     */
    private void start() {
        startVideoPreview();
        model = new ViewModelProvider(this).get(VideoChatViewModel.class);
        addFailureObserver(model);

        connectVideoChannel();

    }

    private void connectVideoChannel() {
        // Use this channel instance for the video call
        boolean needsConnect;
        // The view model can still hold a channel, for example across a configuration change, and
        // an existing one is reused without reconnecting.
        videoChannel = model.getVideoChannel();
        if (videoChannel == null) {
            // Channel is new, need to connect it
            videoChannel = model.openChannel(workOrderID, channelID);
            needsConnect = true;
        } else {
            // Channel is active from previous call, no need to reconnect
            needsConnect = false;
        }
        // The current local tracks are handed to the channel on every call, whether the channel is
        // new or reused.
        videoChannel.setLocalAudioTrack(localAudioTrack);
        videoChannel.setLocalVideoTrack(localVideoTrack);
        if (needsConnect) {
            // isCalling tells the channel whether this side placed the call.
            videoChannel.connect(isCalling);
        }

        // Listen for status changes
        videoChannel.getDebugLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String status) {
                setDebugStatus(status);
            }
        });
        // The current value is shown at once, because a reused channel may already have status
        // text.
        setDebugStatus(videoChannel.getDebugLiveData().getValue());

        videoChannel.getTrackStatus().observe(this, new Observer<VideoChannel.TrackStatusRecord>() {
            @Override
            public void onChanged(VideoChannel.TrackStatusRecord trackStatusData) {
                updateRemoteTrackData(trackStatusData);
            }
        });
        // Attaches a remote track the channel already has; later changes arrive through the
        // observer above.
        startRemoteTrackData();

        videoChannel.getVideoChannelStatus().observe(this, new Observer<VideoChannel.Status>() {
            @Override
            public void onChanged(VideoChannel.Status videoChannelStatus) {
                updateVideoStatus(videoChannelStatus);
            }
        });
        // If the channel is already disconnected, setVideoStatus finishes the activity right away.
        setVideoStatus(videoChannel.getVideoChannelStatus().getValue());
    }
    /**
     * Returns the first camera facing the requested way, else the first camera of any kind, else
     * null when the device lists none.
     */
    private String cameraName(boolean lookForFrontFacing) {
        String[] names = cameraEnumerator.getDeviceNames();
        for (String name : names) {
            if (lookForFrontFacing) {
                if (cameraEnumerator.isFrontFacing(name)) {
                    return name;
                }
            } else {
                if (cameraEnumerator.isBackFacing(name)) {
                    return name;
                }
            }
        }
        // No match of the type we're looking for, return the first one if present
        if (names.length == 0) {
            return null;
        } else {
            return names[0];
        }
    }
    private void startVideoPreview() {
        if (localAudioTrack == null) {
            // The microphone track is created enabled.
            localAudioTrack = LocalAudioTrack.create(this, true);

            // Route audio to the speaker
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Audio is sent to the speakerphone for a hands-free call.
            audioManager.setSpeakerphoneOn(true);
        }
        if (localVideoTrack == null) {
            // The front camera is preferred; cameraName falls back to the first camera.
            camera = new CameraCapturer(this, cameraName(true));
            localVideoTrack = LocalVideoTrack.create(this, true, camera);
            localVideoTrack.addSink(previewView);
            // The front camera preview is mirrored so it looks like a mirror image.
            previewView.setMirror(true);
        }
    }

    // Switches the front/rear camera
    private void flipCamera() {
        // There is no camera when the track was never created, for example without permission.
        if (camera == null) {
            return;
        }
        String cameraId = camera.getCameraId();
        if (cameraEnumerator.isFrontFacing(cameraId)) {
            camera.switchCamera(cameraName(false));
        } else {
            camera.switchCamera(cameraName(true));
        }
        // The ID is read again after switching, and the preview is mirrored only when the active
        // camera faces front.
        cameraId = camera.getCameraId();
        if (cameraEnumerator.isFrontFacing(cameraId)) {
            previewView.setMirror(true);
        } else {
            previewView.setMirror(false);
        }
    }
    /**
     * Creates only the tracks whose permission is already granted and never asks, so an incoming
     * call can preview before it is answered.
     */
    private void softStartVideoPreview() {
        if (localAudioTrack == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                localAudioTrack = LocalAudioTrack.create(this, true);

                // Route audio to the speaker
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(true);
            }
        }
        if (localVideoTrack == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                camera = new CameraCapturer(this, cameraName(true));
                localVideoTrack = LocalVideoTrack.create(this, true, camera);
                localVideoTrack.addSink(previewView);
            }
        }
    }
    /**
     * A null status becomes a single space, so the label never gets null text.
     */
    private void setDebugStatus(String status) {
        if (status == null) {
            statusView.setText(" ");
        } else {
            statusView.setText(status);
        }
    }
    private void setVideoStatus(VideoChannel.Status videoChannelStatus) {
        // A disconnected status drops the channel reference and closes the activity.
        if (videoChannelStatus == VideoChannel.Status.disconnected) {
            videoChannel = null;
            finish();
        }
    }
    /**
     * The connected status shrinks the preview, hides the status text and answer button, stops the
     * ring and cancels the timeout. Any other status shows the status text again.
     */
    private void updateVideoStatus(VideoChannel.Status videoChannelStatus) {
        if (videoChannelStatus == VideoChannel.Status.connected) {
            mode = Mode.inCall;
            statusView.setText(" ");
            statusView.setVisibility(View.INVISIBLE);
            shrinkVideoPreview();
            stopRingtonePlay();
            if (callTimerTask != null) {
                callTimerTask.cancel();
                callTimerTask = null;
            }
        } else {
            statusView.setVisibility(View.VISIBLE);
        }
        // Ringback plays only while our own outgoing call is dialing.
        if (videoChannelStatus == VideoChannel.Status.calling && mode == Mode.calling) {
            // Ring while the call is dialing (timeout shuts it down)
            startRingtonePlay();
        }
        if (videoChannelStatus == VideoChannel.Status.disconnected) {
            videoChannel = null;
            // A replacement is pending: the freed channel is reopened with the second call's data
            // already copied into the fields.
            if (hangupAndAnswerFlag) {
                hangupAndAnswerFlag = false;
                connectVideoChannel(); // use the data member for call variables
            } else {
                // This is false while the timeout dialog is open, so the activity stays until the
                // user confirms it.
                if (disconnectClosesActivity) {
                    finish();
                }
            }
        } else if (videoChannelStatus == VideoChannel.Status.hungup) {
            // A hung-up status from the channel closes our side too, and a disconnected status
            // then follows.
            hangup();
        } else {
            setVideoStatus(videoChannelStatus);
            // A nonzero error code stops the timeout and the ring and shows a dialog whose OK
            // button finishes the activity.
            if (videoChannelStatus.getErrorCode() != 0) {
                if (callTimerTask != null) {
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                stopRingtonePlay();
                // Show error dialog then finish activity
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                NetworkError error = videoChannel.getLastError();
                String message;
                // Without a stored error the message is the generic text plus "Code: 5" for code
                // 5. With one it reads like "message (#5)".
                if (error == null) {
                    message = getString(R.string.error_videochat_message) + "\n\n";
                    message += "Code: " + videoChannelStatus.getErrorCode();
                } else {
                    message = error.errorMessage() + " (#" + videoChannelStatus.getErrorCode() + ")";
                }
                builder.setTitle(R.string.error_videochat_title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.error_videochat_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        }
    }
    private void startRemoteTrackData() {
        // The view is attached only when a remote video track is available.
        if (videoChannel.getRemoteVideoTrack() != null) {
            videoChannel.getRemoteVideoTrack().addSink(videoView);
        }
    }
    private void updateRemoteTrackData(VideoChannel.TrackStatusRecord trackStatusData) {
        // Changes in the remote video track need to be reflected in the video data sink here
        if (trackStatusData.getVideoStatus() == VideoChannel.TrackStatus.adding) {
            videoChannel.getRemoteVideoTrack().addSink(videoView);
        } else if (trackStatusData.getVideoStatus() == VideoChannel.TrackStatus.removing) {
            videoChannel.getRemoteVideoTrack().removeSink(videoView);
        }
    }

}
