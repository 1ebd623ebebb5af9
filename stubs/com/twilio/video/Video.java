// Stand-in for com.twilio.video.Video of the Twilio Video Android SDK (native WebRTC, a camera and
// Twilio's servers, none usable here). Rooms live in this process, by name: connect() joins one
// with the identity of the access token ("twilio:<service>:<identity>", as the Conversations
// stand-in), and every other connection to that room name sees the newcomer connect, publish and
// subscribe its audio and video tracks, enable or disable them, and leave. No media flows.
// Room and RemoteParticipant listeners are called on the main thread.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public class Video {

    private static final HashMap<String, ArrayList<Room>> rooms = new HashMap<>();

    private Video() {
    }

    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        // Unlike the SDK, whose access token is a signed JWT checked by Twilio's servers, this
        // stub takes the identity straight from a "twilio:<service>:<identity>" string, so
        // "twilio:svc:alice" joins as "alice", and any other form fails with 20101 before a room
        // is joined.
        String identity = identity(options.accessToken);
        Room room = new Room(options.roomName, identity, options.audioTracks, options.videoTracks, listener);
        if (identity == null || options.roomName == null) {
            room.state = Room.State.DISCONNECTED;
            TwilioException error = identity == null
                    ? new TwilioException(20101, "Invalid Access Token")
                    : new TwilioException(53100, "Room name missing");
            post(() -> listener.onConnectFailure(room, error));
            return room;
        }
        post(() -> join(room));
        return room;
    }

    private static void join(Room room) {
        ArrayList<Room> others;
        ArrayList<RemoteParticipant> newcomers = new ArrayList<>();
        synchronized (Video.class) {
            if (room.state != Room.State.CONNECTING)
                return;
            ArrayList<Room> members = rooms.computeIfAbsent(room.name, k -> new ArrayList<>());
            others = new ArrayList<>(members);
            for (Room other : others) {
                room.remoteParticipants.add(new RemoteParticipant(other));
                RemoteParticipant newcomer = new RemoteParticipant(room);
                other.remoteParticipants.add(newcomer);
                newcomers.add(newcomer);
            }
            members.add(room);
            room.state = Room.State.CONNECTED;
        }
        room.listener.onConnected(room);
        for (RemoteParticipant participant : room.getRemoteParticipants())
            post(() -> subscribe(participant));
        for (int i = 0; i < others.size(); i++) {
            Room other = others.get(i);
            RemoteParticipant newcomer = newcomers.get(i);
            post(() -> {
                if (other.state != Room.State.CONNECTED)
                    return;
                other.listener.onParticipantConnected(other, newcomer);
                post(() -> subscribe(newcomer));
            });
        }
    }

    /** Publishes and subscribes a participant's tracks to whoever listens to it by now. */
    private static void subscribe(RemoteParticipant participant) {
        RemoteParticipant.Listener listener = participant.listener;
        if (listener == null)
            return;
        for (RemoteAudioTrackPublication publication : participant.audioPublications) {
            listener.onAudioTrackPublished(participant, publication);
            listener.onAudioTrackSubscribed(participant, publication, publication.track);
        }
        for (RemoteVideoTrackPublication publication : participant.videoPublications) {
            listener.onVideoTrackPublished(participant, publication);
            listener.onVideoTrackSubscribed(participant, publication, publication.track);
        }
    }

    static void leave(Room room) {
        boolean wasConnected;
        ArrayList<Room> others = new ArrayList<>();
        ArrayList<RemoteParticipant> leaving = new ArrayList<>();
        synchronized (Video.class) {
            if (room.state == Room.State.DISCONNECTED)
                return;
            wasConnected = room.state == Room.State.CONNECTED;
            room.state = Room.State.DISCONNECTED;
            ArrayList<Room> members = rooms.get(room.name);
            if (members != null) {
                members.remove(room);
                if (members.isEmpty())
                    rooms.remove(room.name);
                for (Room other : members) {
                    RemoteParticipant participant = remoteFor(other, room);
                    if (participant != null) {
                        other.remoteParticipants.remove(participant);
                        others.add(other);
                        leaving.add(participant);
                    }
                }
            }
            room.remoteParticipants.clear();
        }
        if (wasConnected) {
            for (int i = 0; i < others.size(); i++) {
                Room other = others.get(i);
                RemoteParticipant participant = leaving.get(i);
                post(() -> {
                    RemoteParticipant.Listener listener = participant.listener;
                    if (listener != null) {
                        for (RemoteAudioTrackPublication publication : participant.audioPublications) {
                            listener.onAudioTrackUnsubscribed(participant, publication, publication.track);
                            listener.onAudioTrackUnpublished(participant, publication);
                        }
                        for (RemoteVideoTrackPublication publication : participant.videoPublications) {
                            listener.onVideoTrackUnsubscribed(participant, publication, publication.track);
                            listener.onVideoTrackUnpublished(participant, publication);
                        }
                    }
                    if (other.state == Room.State.CONNECTED)
                        other.listener.onParticipantDisconnected(other, participant);
                });
            }
        }
        post(() -> room.listener.onDisconnected(room, null));
    }

    /**
     * Stands in for the SDK's signalling: enabling or disabling a local track reaches only
     * observers in this process, through their participant listeners, and not other devices.
     */
    static void trackEnabled(LocalAudioTrack track, boolean enabled) {
        synchronized (Video.class) {
            for (ArrayList<Room> members : rooms.values()) {
                for (Room other : members) {
                    for (RemoteParticipant participant : other.remoteParticipants) {
                        for (RemoteAudioTrackPublication publication : participant.audioPublications) {
                            if (publication.track.source == track)
                                post(() -> {
                                    RemoteParticipant.Listener listener = participant.listener;
                                    if (listener == null)
                                        return;
                                    if (enabled)
                                        listener.onAudioTrackEnabled(participant, publication);
                                    else
                                        listener.onAudioTrackDisabled(participant, publication);
                                });
                        }
                    }
                }
            }
        }
    }

    static void trackEnabled(LocalVideoTrack track, boolean enabled) {
        synchronized (Video.class) {
            for (ArrayList<Room> members : rooms.values()) {
                for (Room other : members) {
                    for (RemoteParticipant participant : other.remoteParticipants) {
                        for (RemoteVideoTrackPublication publication : participant.videoPublications) {
                            if (publication.track.source == track)
                                post(() -> {
                                    RemoteParticipant.Listener listener = participant.listener;
                                    if (listener == null)
                                        return;
                                    if (enabled)
                                        listener.onVideoTrackEnabled(participant, publication);
                                    else
                                        listener.onVideoTrackDisabled(participant, publication);
                                });
                        }
                    }
                }
            }
        }
    }

    private static RemoteParticipant remoteFor(Room observer, Room source) {
        for (RemoteParticipant participant : observer.remoteParticipants) {
            if (participant.source == source)
                return participant;
        }
        return null;
    }

    /** The identity in a "twilio:<service>:<identity>" token, or null. */
    private static String identity(String token) {
        if (token == null || !token.startsWith("twilio:"))
            return null;
        int colon = token.indexOf(':', 7);
        if (colon <= 7 || colon == token.length() - 1)
            return null;
        return token.substring(colon + 1);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
