// Stand-in for com.twilio.conversations.MediaUploadListener of the Twilio Conversations Android
// SDK (not served here). The in-process stand-in calls it on the main thread while it copies the
// media into its store.
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

public interface MediaUploadListener {

    void onStarted();

    void onProgress(long bytesSent);

    void onCompleted(String mediaSid);

    void onFailed(ErrorInfo errorInfo);
}
