// Stand-in for com.twilio.video.CameraCapturer of the Twilio Video Android SDK (no camera and no
// native WebRTC here): remembers which of tvi.webrtc.Camera1Enumerator's cameras it captures from.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer {

    private String cameraId;
    private boolean capturing = true;

    public CameraCapturer(Context context, String cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraId() {
        return cameraId;
    }

    /**
     * Takes the new camera at once and reports nothing, whereas the SDK switches cameras
     * asynchronously.
     */
    public void switchCamera(String newCameraId) {
        cameraId = newCameraId;
    }

    public void stopCapture() {
        capturing = false;
    }

    public boolean isCapturing() {
        return capturing;
    }
}
