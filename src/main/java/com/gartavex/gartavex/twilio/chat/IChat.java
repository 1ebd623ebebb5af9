/*
 * Declares the app-wide chat service: its startup, shutdown and logout, channel and message
 * lookup, and search. It publishes search results, errors, startup status and running state as
 * LiveData for observers. It extends IClientCommon, so ChatNotificationHandler can pass it tokens
 * and notifications.
 */
package com.gartavex.gartavex.twilio.chat;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Finish;

public interface IChat extends IClientCommon {

    String COUNT_TOPIC = "chat";

    /**
     * Integer status codes, numbered 0 through 8.
     */
    int INITIALIZED = 0;
    int STARTINGUP = 1;
    int OBTAININGTOKEN = 2;
    int STARTINGTWILIO = 3;
    int LOADINGCHANNELS = 4;
    int UNLOADED = 5;
    int UNCOUNTED = 6;
    int RUNNING = 7;
    int TERMINATED = 8;

    /**
     * Called by ChatNotificationHandler on each client when the application becomes active.
     */
    @Override
    void updateAuthenticationToken();
    void initialize();
    void shutdownChatClient();
    void logoutFromChatClient();
    void addWrapCount();
    void getChannel(String sid, Finish<IChatChannel> then);
    void getChatMessage(String sid, long index, Callback<IChatMessage> then);
    void search(String query);

    MutableLiveData<IChatChannel[]> getSearchResultLiveData();
    MutableLiveData<NetworkError> getLastError();
    MutableLiveData<Integer> getChatStartupStatus();
    MutableLiveData<Boolean> getChatIsRunning();
    void delaySearchReorder(int delayInSeconds);
}
