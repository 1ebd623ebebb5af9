// Stand-in for com.twilio.video.VideoView of the Twilio Video Android SDK (native WebRTC, not
// usable here): a plain FrameLayout for layouts; tracks add it as a sink, nothing is drawn.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VideoView extends FrameLayout {

    private boolean mirror;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean getMirror() {
        return mirror;
    }
}
