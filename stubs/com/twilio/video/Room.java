// Stand-in for com.twilio.video.Room of the Twilio Video Android SDK (native WebRTC and Twilio's
// servers, not usable here): one connection of one identity to a room named in ConnectOptions.
// Connections to the same room name in this process see each other as RemoteParticipants (see
// Video). The listener is called on the main thread.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Room {

    public enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }

    final String name;
    final String identity;
    final Listener listener;
    final List<LocalAudioTrack> audioTracks;
    final List<LocalVideoTrack> videoTracks;
    final ArrayList<RemoteParticipant> remoteParticipants = new ArrayList<>();
    /**
     * Made up at creation, even when connecting fails; in the SDK the server assigns a room's sid.
     */
    private final String sid = "RM" + UUID.randomUUID().toString().replace("-", "");
    volatile State state = State.CONNECTING;

    Room(String name, String identity, List<LocalAudioTrack> audioTracks, List<LocalVideoTrack> videoTracks,
            Listener listener) {
        this.name = name;
        this.identity = identity;
        this.audioTracks = audioTracks;
        this.videoTracks = videoTracks;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public String getSid() {
        return sid;
    }

    public State getState() {
        return state;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        synchronized (Video.class) {
            return new ArrayList<>(remoteParticipants);
        }
    }

    public void disconnect() {
        Video.leave(this);
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException exception);

        void onReconnecting(Room room, TwilioException exception);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException exception);

        void onParticipantConnected(Room room, RemoteParticipant participant);

        void onParticipantDisconnected(Room room, RemoteParticipant participant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);

        default void onDominantSpeakerChanged(Room room, RemoteParticipant participant) {
        }
    }
}
