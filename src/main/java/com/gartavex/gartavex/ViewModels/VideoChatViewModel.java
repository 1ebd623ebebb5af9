/*
 * Holds the one video channel opened for a work order; openChannel builds a new channel from the
 * application context each time it is called, replacing the previous reference, and
 * getVideoChannel returns that latest one or null before any call.
 */
package com.gartavex.gartavex.ViewModels;

import android.content.Context;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.twilio.chat.VideoChannel;

public class VideoChatViewModel extends AbstractViewModel {
    private int workOrderID;

    private VideoChannel videoChannel;

    public VideoChannel openChannel(int workOrderID, String channelID) {
        this.workOrderID = workOrderID;

        Context context = MainApplication.getContext();
        videoChannel = new VideoChannel(context, workOrderID, channelID);

        return videoChannel;
    }

    public VideoChannel getVideoChannel() {
        return videoChannel;
    }

    @Override
    public void runNetworkRequest() {
    }
}
