// Stand-in for com.twilio.video.RemoteDataTrack of the Twilio Video Android SDK (not usable here).
// The app names it only in RemoteParticipant.Listener; the stand-in has no data tracks.
package com.twilio.video;

public class RemoteDataTrack {

    private RemoteDataTrack() {
    }
}
