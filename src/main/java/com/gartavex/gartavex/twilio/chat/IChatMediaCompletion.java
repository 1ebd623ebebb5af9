/*
 * Callbacks for one message's media transfer: start with its length, progress, success with the
 * resulting file, error, and completion.
 */
package com.gartavex.gartavex.twilio.chat;

import com.gartavex.gartavex.network.NetworkError;

import java.io.File;

public interface IChatMediaCompletion {

    void onStart(IChatMessage chatMessage, int length);
    void onProgress(IChatMessage chatMessage, int current, int outOf);
    void onSuccess(IChatMessage chatMessage, File file);
    void onError(IChatMessage chatMessage, NetworkError error);
    void onCompleted(IChatMessage chatMessage);

}
