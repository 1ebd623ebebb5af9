// Stand-in for com.twilio.video.LocalVideoTrack of the Twilio Video Android SDK (no camera and no
// native WebRTC here): a track without frames from a CameraCapturer, with its sinks; it can be
// enabled, disabled and released, and the rooms it is published in hear of enable and disable.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoTrack {

    private final CameraCapturer capturer;
    private final ArrayList<VideoView> sinks = new ArrayList<>();
    private volatile boolean enabled;
    private volatile boolean released;

    private LocalVideoTrack(boolean enabled, CameraCapturer capturer) {
        this.enabled = enabled;
        this.capturer = capturer;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer) {
        return new LocalVideoTrack(enabled, capturer);
    }

    public CameraCapturer getVideoCapturer() {
        return capturer;
    }

    public void addSink(VideoView sink) {
        if (!sinks.contains(sink))
            sinks.add(sink);
    }

    public void removeSink(VideoView sink) {
        sinks.remove(sink);
    }

    public List<VideoView> getSinks() {
        return new ArrayList<>(sinks);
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
        sinks.clear();
    }

    public boolean isReleased() {
        return released;
    }
}
