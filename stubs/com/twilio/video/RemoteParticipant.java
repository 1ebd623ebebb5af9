// Stand-in for com.twilio.video.RemoteParticipant of the Twilio Video Android SDK (not usable
// here): another connection to the same room in this process, as one room sees it, with the
// tracks that connection published. Its listener is called on the main thread.
package com.twilio.video;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Only the identity, SID and listener are public here, unlike the SDK's RemoteParticipant, which
 * also gives its track publications, connection state and network quality.
 */
public class RemoteParticipant {

    final Room source;
    private final String sid = "PA" + UUID.randomUUID().toString().replace("-", "");
    final ArrayList<RemoteAudioTrackPublication> audioPublications = new ArrayList<>();
    final ArrayList<RemoteVideoTrackPublication> videoPublications = new ArrayList<>();
    volatile Listener listener;

    RemoteParticipant(Room source) {
        this.source = source;
        // Each publication gets its track at once, so it looks subscribed from the start, unlike
        // the SDK, where a publication's track getter gives null until subscription.
        for (LocalAudioTrack track : source.audioTracks)
            audioPublications.add(new RemoteAudioTrackPublication(new RemoteAudioTrack(track)));
        for (LocalVideoTrack track : source.videoTracks)
            videoPublications.add(new RemoteVideoTrackPublication(new RemoteVideoTrack(track)));
    }

    public String getIdentity() {
        return source.identity;
    }

    public String getSid() {
        return sid;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onAudioTrackUnpublished(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onAudioTrackSubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication,
                RemoteAudioTrack track);

        void onAudioTrackSubscriptionFailed(RemoteParticipant participant, RemoteAudioTrackPublication publication,
                TwilioException exception);

        void onAudioTrackUnsubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication,
                RemoteAudioTrack track);

        void onVideoTrackPublished(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onVideoTrackUnpublished(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onVideoTrackSubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication,
                RemoteVideoTrack track);

        void onVideoTrackSubscriptionFailed(RemoteParticipant participant, RemoteVideoTrackPublication publication,
                TwilioException exception);

        void onVideoTrackUnsubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication,
                RemoteVideoTrack track);

        void onDataTrackPublished(RemoteParticipant participant, RemoteDataTrackPublication publication);

        void onDataTrackUnpublished(RemoteParticipant participant, RemoteDataTrackPublication publication);

        void onDataTrackSubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication,
                RemoteDataTrack track);

        void onDataTrackSubscriptionFailed(RemoteParticipant participant, RemoteDataTrackPublication publication,
                TwilioException exception);

        void onDataTrackUnsubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication,
                RemoteDataTrack track);

        void onAudioTrackEnabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onAudioTrackDisabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        default void onNetworkQualityLevelChanged(RemoteParticipant participant, NetworkQualityLevel level) {
        }
    }
}
