// Stand-in for com.twilio.video.RemoteVideoTrackPublication of the Twilio Video Android SDK (not
// usable here).
package com.twilio.video;

public class RemoteVideoTrackPublication {

    final RemoteVideoTrack track;

    RemoteVideoTrackPublication(RemoteVideoTrack track) {
        this.track = track;
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return track;
    }

    public boolean isTrackEnabled() {
        return track.isEnabled();
    }
}
