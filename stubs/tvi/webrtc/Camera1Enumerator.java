// Stand-in for tvi.webrtc.Camera1Enumerator of the Twilio Video Android SDK (its native WebRTC
// libraries don't load on this JVM and there is no camera): a device with one back and one front
// camera, named the way Camera1Enumerator names them.
package tvi.webrtc;

public class Camera1Enumerator {

    static final String[] DEVICE_NAMES = {
            "Camera 0, Facing back, Orientation 90",
            "Camera 1, Facing front, Orientation 270"
    };

    public Camera1Enumerator() {
    }

    /**
     * Always these two; the SDK queries the device.
     */
    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName != null && deviceName.contains("Facing front");
    }

    public boolean isBackFacing(String deviceName) {
        return deviceName != null && deviceName.contains("Facing back");
    }
}
