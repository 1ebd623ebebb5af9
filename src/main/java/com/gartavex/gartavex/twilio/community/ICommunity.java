/*
 * Contract for the connection to one community, identified by its community ID. It exposes startup
 * progress, the last network error and a running flag as observable values. It hands out
 * conversations through a completion callback and can refresh its token or log out.
 */
package com.gartavex.gartavex.twilio.community;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.twilio.chat.IClientCommon;
import com.gartavex.gartavex.utils.Finish;

/*
 * Encapsulation of the Data and Connection to a single Community.
 *
 * The Community is identified by a unique communityID
 *
 */

public interface ICommunity extends IClientCommon {

    public final static String COUNT_TOPIC = "community";
    /**
     * Status codes are plain ints with gaps between them, so compare against these constants
     * rather than assuming a contiguous range.
     */
    public final static int INITIALIZED = 0;
    public final static int OBTAININGTOKEN = 2;
    public final static int STARTINGTWILIO = 3;
    public final static int RUNNING = 7;
    public final static int TERMINATED = 8;

    @Override
    void updateAuthenticationToken();

    // communitySID
    void getConversation(@NonNull String communitySID, @NonNull Finish<IChannel> onCompletion);

    @NonNull MutableLiveData<Integer> getStartupStatus();
    MutableLiveData<NetworkError> getLastError();
    boolean isStartupError();
    MutableLiveData<Boolean> getIsRunning();

    void logout();

}
