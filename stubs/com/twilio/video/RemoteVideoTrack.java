// Stand-in for com.twilio.video.RemoteVideoTrack of the Twilio Video Android SDK (not usable
// here): another participant's LocalVideoTrack as this room sees it, with its sinks; no frames.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteVideoTrack {

    final LocalVideoTrack source;
    private final ArrayList<VideoView> sinks = new ArrayList<>();

    RemoteVideoTrack(LocalVideoTrack source) {
        this.source = source;
    }

    public boolean isEnabled() {
        return source.isEnabled();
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
}
