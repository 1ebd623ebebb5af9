// Stand-in for com.twilio.video.RemoteAudioTrack of the Twilio Video Android SDK (not usable
// here): another participant's LocalAudioTrack as this room sees it; no audio.
package com.twilio.video;

public class RemoteAudioTrack {

    final LocalAudioTrack source;

    RemoteAudioTrack(LocalAudioTrack source) {
        this.source = source;
    }

    public boolean isEnabled() {
        return source.isEnabled();
    }
}
