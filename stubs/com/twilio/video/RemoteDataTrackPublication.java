// Stand-in for com.twilio.video.RemoteDataTrackPublication of the Twilio Video Android SDK (not
// usable here). The app names it only in RemoteParticipant.Listener; there are no data tracks.
package com.twilio.video;

public class RemoteDataTrackPublication {

    private RemoteDataTrackPublication() {
    }
}
