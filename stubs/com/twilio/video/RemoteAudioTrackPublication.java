// Stand-in for com.twilio.video.RemoteAudioTrackPublication of the Twilio Video Android SDK (not
// usable here).
package com.twilio.video;

public class RemoteAudioTrackPublication {

    final RemoteAudioTrack track;

    RemoteAudioTrackPublication(RemoteAudioTrack track) {
        this.track = track;
    }

    public RemoteAudioTrack getRemoteAudioTrack() {
        return track;
    }

    public boolean isTrackEnabled() {
        return track.isEnabled();
    }
}
