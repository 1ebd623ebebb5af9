// Stand-in for com.twilio.video.LocalAudioTrack of the Twilio Video Android SDK (no microphone and
// no native WebRTC here): a track without media that can be enabled, disabled and released; the
// other participants of the rooms it is published in hear of enable and disable.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {

    private volatile boolean enabled;
    private volatile boolean released;

    private LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
    }

    public boolean isEnabled() {
        return enabled && !released;
    }

    public void enable(boolean enable) {
        if (released || enabled == enable)
            return;
        enabled = enable;
        Video.trackEnabled(this, enable);
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
