/*
 * Contract for a ticket client. Startup progress is published as one of the int status codes below
 * through getStartupStatus, and errors and running state are published as LiveData. It also covers
 * token refresh, conversation lookup through a callback, and logout.
 */
package com.gartavex.gartavex.twilio.tickets;

import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.twilio.chat.IClientCommon;
import com.gartavex.gartavex.utils.Finish;

public interface ITickets extends IClientCommon {
    int INITIALIZED = 0;
    int OBTAININGTOKEN = 2;
    int STARTINGTWILIO = 3;
    int RUNNING = 7;
    int TERMINATED = 8;
    String COUNT_TOPIC = "tickets";

    MutableLiveData<NetworkError> getLastError();
    MutableLiveData<Integer> getStartupStatus();
    void updateAuthenticationToken();
    MutableLiveData<Boolean> getIsRunning();
    boolean isStartupError();
    void getConversation(String conversationID, Finish<ITicketChannel> callback);
    void logout();
}
