/*
 * Runs one two-party video call for a work order and reports its progress through LiveData.
 * connect GETs an access token, then joins a Twilio Video room named by channelUID with the local
 * tracks set beforehand; this object's Room and RemoteParticipant listener callbacks then drive
 * the call. On joining, a caller alone in the room POSTs a call request, a callee with someone
 * present accepts through the video API, and the first remote participant's track subscriptions
 * are published as TrackStatusRecord snapshots. hangup can tell the server to cancel or end, then
 * disconnects. Every update uses MutableLiveData.setValue, which Android allows only on the main
 * thread.
 */
package com.gartavex.gartavex.twilio.chat;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.utils.VideoNetworkUtil;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.NetworkQualityLevel;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VideoChannel implements Room.Listener, RemoteParticipant.Listener {

    /**
     * Error constants carry codes 1 to 5 through the int constructor; all other constants use the
     * no-arg constructor, so getErrorCode returns 0 for them.
     */
    public enum Status {
        starting,
        connecting,
        calling,
        connected,
        hungup,
        disconnecting,
        disconnected,
        error_notoken(1),
        error_malformed_token(2),
        error_video_call_api(3),
        error_video_accept_api(4),
        error_twilio_connect(5);

        Status(int error) {
            this.code = error;
        }

        Status() { this.code = 0; }
        private int code;
        public int getErrorCode() { return code; }
    }

    /**
     * adding and removing are published at the moment a remote track is subscribed or
     * unsubscribed; connected is only reported for the other track when it is still held.
     */
    public enum TrackStatus {
        adding,
        connected,
        removing,
        disconnected
    }

    /**
     * Set by buildVideoRoom and cleared in onDisconnected; hangup uses null here to skip the room
     * disconnect and go straight to disconnected.
     */
    private Room room;
    private RemoteParticipant remoteParticipant;
    private RemoteAudioTrack remoteAudioTrack;
    private RemoteVideoTrack remoteVideoTrack;
    private LocalAudioTrack localAudioTrack;
    private LocalVideoTrack localVideoTrack;

    /**
     * Snapshot of both remote track states; a new instance is published on every change, and the
     * private constructor means only VideoChannel creates them.
     */
    public static class TrackStatusRecord {
        private TrackStatus videoStatus;
        private TrackStatus audioStatus;

        private TrackStatusRecord(TrackStatus videoStatus, TrackStatus audioStatus) {
            this.videoStatus = videoStatus;
            this.audioStatus = audioStatus;
        }

        public TrackStatus getVideoStatus() { return videoStatus; }
        public TrackStatus getAudioStatus() { return audioStatus; }
    }

    /**
     * Kept alongside videoChannelStatus so getStatus and hangup can read the current state
     * directly; setStatus updates both together.
     */
    private Status status = Status.starting;
    private NetworkError lastError;
    private MutableLiveData<Status> videoChannelStatus;
    private MutableLiveData<String> debugLiveData;
    private MutableLiveData<TrackStatusRecord> trackStatus;
    private int workOrderID;
    private String channelUID;
    private Context context;
    /**
     * Overwritten by each connect call and read in onConnected to choose between calling,
     * accepting and hanging up.
     */
    private boolean isCaller = true;

    /**
     * Filled in by the token response in connect and read once by buildVideoRoom.
     */
    private String accessToken;
    private String roomName;

    public MutableLiveData<String> getDebugLiveData() {
        return debugLiveData;
    }
    public MutableLiveData<Status> getVideoChannelStatus() {
        return videoChannelStatus;
    }
    public MutableLiveData<TrackStatusRecord> getTrackStatus() { return trackStatus; }

    /**
     * The local track setters must run before connect: buildVideoRoom copies the tracks into
     * ConnectOptions, and this class does nothing with tracks set after that.
     */
    public LocalAudioTrack getLocalAudioTrack() { return localAudioTrack; }
    public void setLocalAudioTrack(LocalAudioTrack localAudioTrack) { this.localAudioTrack = localAudioTrack; }
    public LocalVideoTrack getLocalVideoTrack() { return localVideoTrack; }
    public void setLocalVideoTrack(LocalVideoTrack localVideoTrack) { this.localVideoTrack = localVideoTrack; }
    public RemoteParticipant getRemoteParticipant() { return remoteParticipant; }
    public void setRemoteParticipant(RemoteParticipant remoteParticipant) { this.remoteParticipant = remoteParticipant; }
    public RemoteAudioTrack getRemoteAudioTrack() { return remoteAudioTrack; }
    public RemoteVideoTrack getRemoteVideoTrack() { return remoteVideoTrack; }


    /**
     * Every LiveData gets a value here, so observers attached right after construction see
     * starting and both tracks disconnected.
     */
    public VideoChannel(Context context, int workOrderID, String channelUID) {
        this.context = context;
        this.workOrderID = workOrderID;
        this.channelUID = channelUID;

        // debug messages
        debugLiveData = new MutableLiveData<>();
        // Has to come after debugLiveData is created, because debug writes to it and would
        // otherwise throw a NullPointerException.
        debug(R.string.video_status_starting_up);

        videoChannelStatus = new MutableLiveData<>();
        videoChannelStatus.setValue(Status.starting);

        trackStatus = new MutableLiveData<>();
        trackStatus.setValue(new TrackStatusRecord(TrackStatus.disconnected, TrackStatus.disconnected));
    }

    /**
     * Resolves the string resource through the context and replaces the previous debug value, so
     * observers only see the latest message.
     */
    private void debug(int id) {
        String str = context.getString(id);
        debugLiveData.setValue(str);
    }

    private void setStatus(Status newStatus) {
        status = newStatus;
        videoChannelStatus.setValue(newStatus);
    }

    /**
     * The NetworkError is stored before the status changes, so an observer reacting to the error
     * status can already read it from getLastError.
     */
    private void setLastError(NetworkError e, Status status) {
        lastError = e;
        setStatus(status);
    }

    public Status getStatus() { return status; }
    public NetworkError getLastError() { return lastError; }

    /**
     * Starts the call. Only the token request runs synchronously here; the rest follows from the
     * network callback and then the room listener callbacks.
     */
    public void connect(boolean isCaller) {
        this.isCaller = isCaller;

        // request a token first
        String endpoint = "work-orders/"+ workOrderID +"/video-call/token";
        Network.shared.request("GET", endpoint, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object json) {
                try {
                    // If the response has no data object, optJSONObject returns null and the next
                    // line throws; a response that is not a JSONObject fails the cast. Both end in
                    // error_malformed_token.
                    JSONObject data = ((JSONObject) json).optJSONObject("data");
                    String accessToken = data.optString("access_token");

                    // set the access token
                    VideoChannel.this.accessToken = accessToken;

                    // This runs inside the try, so an exception thrown while building or
                    // connecting the room is also reported as error_malformed_token.
                    buildVideoRoom();
                } catch (Exception e) {
                    debug(R.string.video_status_no_token);
                    setLastError(new NetworkError(e), Status.error_malformed_token);
                }
            }

            @Override
            public void failure(NetworkError e) {
                debug(R.string.video_status_no_token);
                setLastError(e, Status.error_notoken);
            }
        });
    }

    /**
     * Null local tracks become empty lists, so the room is joined without publishing that kind of
     * track.
     */
    private void buildVideoRoom() {
        debug(R.string.video_status_connecting_to_room);

        List<LocalAudioTrack> audioTracks = new ArrayList<>();
        if (localAudioTrack != null) {
            audioTracks.add(localAudioTrack);
        }

        List<LocalVideoTrack> videoTracks = new ArrayList<>();
        if (localVideoTrack != null) {
            videoTracks.add(localVideoTrack);
        }

        ConnectOptions connectOptions = new ConnectOptions.Builder(accessToken)
                .roomName(channelUID)
                .audioTracks(audioTracks)
                .videoTracks(videoTracks)
                .build();

        // Video.connect returns at once; the outcome arrives later through onConnected or
        // onConnectFailure on this object.
        room = Video.connect(context, connectOptions, this);
    }

    /**
     * Only a caller that finds the room empty sends this. On success the status becomes calling,
     * and hangup later relies on that state to send cancel rather than end.
     */
    private void sendCallMessage() {
        debug(R.string.video_status_calling);

        String endpoint = "work-orders/"+ workOrderID +"/video-call/call";
        Network.shared.request("POST", endpoint, true, false, new Network.Callback() {

            @Override
            public void success(int status, Object json) {
                setStatus(Status.calling);
            }

            @Override
            public void failure(NetworkError e) {
                debug(R.string.video_status_calling_error);
                lastError = e;
                setStatus(Status.error_video_call_api);
            }
        });
    }

    /**
     * The callee reaches connected only when the server accepts; on failure the status becomes
     * error_video_accept_api and the room stays joined.
     */
    private void sendAnswerMessage() {
        debug(R.string.video_status_answering);

        VideoNetworkUtil.shared.videoAPI("accept", workOrderID, new Network.Callback() {
            @Override
            public void success(int status, Object json) {
                setStatus(Status.connected);
            }

            @Override
            public void failure(NetworkError e) {
                debug(R.string.video_status_answering_error);
                lastError = e;
                setStatus(Status.error_video_accept_api);
            }
        });
    }

    /**
     * The API call's result only changes the debug text, never the status. The room disconnect
     * below runs right away, without waiting for the server reply.
     */
    public void hangup(boolean sendAPIMessage) {

        debug(R.string.video_status_hanging_up);
        if (sendAPIMessage) {
            // send an api message of "end" or "cancel" depending on what state we're at
            String endpoint = (status == Status.calling ? "cancel" : "end");
            VideoNetworkUtil.shared.videoAPI(endpoint, workOrderID, new Network.Callback() {
                @Override
                public void success(int status, Object json) {
                    debug(R.string.video_status_hung_up);
                }

                @Override
                public void failure(NetworkError e) {
                    debug(R.string.video_status_hung_up_error);
                }
            });
        }

        // room.disconnect should lead to onDisconnected, which sets disconnected. The delayed
        // runnable forces disconnected only if status is still disconnecting, so a status set by a
        // callback in the meantime is left as it is.
        if (room != null) {
            setStatus(Status.disconnecting);
            room.disconnect();
            TimeService2.shared.delay(5000, new Runnable() {
                @Override
                public void run() {
                    if (status == Status.disconnecting) {
                        setStatus(Status.disconnected);
                    }
                }
            });
        } else {
            // No room exists, either because the token never arrived or because onDisconnected
            // already ran, so there is nothing to wait for.
            setStatus(Status.disconnected);
        }
    }

    /**
     * Publishes removing for each remote track still held and disconnected for the others. For
     * example, video held and audio null gives removing and disconnected. The track fields
     * themselves are left unchanged.
     */
    private void cleanupRemoteParticipant() {
        if (remoteParticipant != null) {
            if (trackStatus != null) {
                TrackStatus videoStatus = remoteVideoTrack == null ? TrackStatus.disconnected : TrackStatus.removing;
                TrackStatus audioStatus = remoteAudioTrack == null ? TrackStatus.disconnected : TrackStatus.removing;

                trackStatus.setValue(new TrackStatusRecord(videoStatus, audioStatus));
            }
            remoteParticipant = null;
        }

    }

    /**
     * Only the first listed remote participant is adopted; any later one goes through
     * onParticipantConnected, which ignores it while one is held.
     */
    @Override
    public void onConnected(Room room) {
        debug(R.string.video_status_connected_to_room);

        if (room.getRemoteParticipants().size() > 0) {
            remoteParticipant = room.getRemoteParticipants().get(0);
            remoteParticipant.setListener(this);

            // The callee is connected only once the server has accepted the call.
            if (!isCaller) {
                sendAnswerMessage();
            } else {
                // we're already connected so let's switch the status to connected locally
                // and not update the API
                setStatus(Status.connected);
            }
        } else {
            // no one else is in the room yet: the caller rings, the callee hangs up
            if (isCaller) {
                sendCallMessage();
            } else {
                // A callee finding an empty room has status starting here, so hangup sends end and
                // then disconnects the room.
                hangup(true);
            }
        }
    }

    /**
     * Reconnection is not shown in status, which keeps its last value while the SDK reconnects.
     */
    @Override
    public void onReconnecting(Room room, TwilioException twilioException) {
    }

    @Override
    public void onReconnected(Room room) {
    }

    /**
     * Only the status and the debug text change here; lastError is not set, so getLastError may
     * still return an earlier error.
     */
    @Override
    public void onConnectFailure(Room room, TwilioException e) {
        // Video connection failed
        // print the message along with the description
        Log.d("Gartavex", "Failed to connect to room: " + e.getLocalizedMessage());

        // signal the error
        debug(R.string.video_status_connecting_error);
        setStatus(Status.error_twilio_connect);


    }

    /**
     * Clearing room means a later hangup goes straight to disconnected. Setting disconnected here
     * makes hangup's pending delayed check do nothing.
     */
    @Override
    public void onDisconnected(Room room, TwilioException e) {
        debug(R.string.video_status_disconnected);
        cleanupRemoteParticipant();

        this.room = null;
        setStatus(Status.disconnected);
    }

    /**
     * This is how a caller in the calling state moves to connected once the callee joins. Extra
     * participants are ignored while one is held.
     */
    @Override
    public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
        if (this.remoteParticipant == null) {
            this.remoteParticipant = remoteParticipant;
            remoteParticipant.setListener(this);
            setStatus(Status.connected);
        }
    }

    /**
     * hungup is set before cleanup, so observers see hungup first and then the track removals. The
     * room itself stays joined until hangup is called.
     */
    @Override
    public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
        if (this.remoteParticipant == remoteParticipant) {
            setStatus(Status.hungup);
            cleanupRemoteParticipant();
        }
    }

    @Override
    public void onRecordingStarted(Room room) {
    }

    @Override
    public void onRecordingStopped(Room room) {
    }

    /**
     * Publication alone changes nothing; track state is reported only on subscription.
     */
    @Override
    public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
    }

    /**
     * Example: with video already held, this publishes video connected and audio adding; with no
     * video, it publishes video disconnected and audio adding.
     */
    @Override
    public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
        if (this.remoteParticipant == remoteParticipant) {
            this.remoteAudioTrack = remoteAudioTrack;
            TrackStatus videoStatus = remoteVideoTrack == null ? TrackStatus.disconnected : TrackStatus.connected;
            trackStatus.setValue(new TrackStatusRecord(videoStatus, TrackStatus.adding));
        }
    }

    @Override
    public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException) {
    }

    @Override
    public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
    }

    /**
     * The record is published before the field is cleared; after that, cleanupRemoteParticipant
     * reports audio as disconnected rather than removing.
     */
    @Override
    public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
        if (this.remoteParticipant == remoteParticipant) {
            TrackStatus videoStatus = remoteVideoTrack == null ? TrackStatus.disconnected : TrackStatus.connected;
            trackStatus.setValue(new TrackStatusRecord(videoStatus, TrackStatus.removing));
            this.remoteAudioTrack = null;
        }
    }

    @Override
    public void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
    }

    @Override
    public void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
    }

    @Override
    public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
    }

    /**
     * Mirrors audio subscription: video is published as adding, and audio as connected or
     * disconnected depending on whether an audio track is held.
     */
    @Override
    public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
        if (this.remoteParticipant == remoteParticipant) {
            this.remoteVideoTrack = remoteVideoTrack;
            TrackStatus audioStatus = remoteAudioTrack == null ? TrackStatus.disconnected : TrackStatus.connected;
            trackStatus.setValue(new TrackStatusRecord(TrackStatus.adding, audioStatus));
        }
    }

    @Override
    public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException) {
    }

    @Override
    public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
    }

    /**
     * As with audio, the field is cleared only after removing has been published.
     */
    @Override
    public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
        if (this.remoteParticipant == remoteParticipant) {
            TrackStatus audioStatus = remoteAudioTrack == null ? TrackStatus.disconnected : TrackStatus.connected;
            trackStatus.setValue(new TrackStatusRecord(TrackStatus.removing, audioStatus));
            this.remoteVideoTrack = null;
        }
    }

    @Override
    public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
    }

    @Override
    public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
    }

    /**
     * Data tracks are ignored entirely.
     */
    @Override
    public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
    }

    @Override
    public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
    }

    @Override
    public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException) {
    }

    @Override
    public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
    }

    @Override
    public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
    }

    /**
     * Dominant speaker and network quality changes are not reported.
     */
    @Override
    public void onDominantSpeakerChanged(Room room, RemoteParticipant remoteParticipant) {
    }

    @Override
    public void onNetworkQualityLevelChanged(RemoteParticipant remoteParticipant, NetworkQualityLevel networkQualityLevel) {
    }
}
