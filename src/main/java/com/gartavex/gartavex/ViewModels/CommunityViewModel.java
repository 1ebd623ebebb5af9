/*
 * Loads the community screen's data for the logged-in user as a chain of asynchronous calls. The
 * chain fetches the profile, then the client work order, then the community user, then the online
 * related users, the topics and the conversations. Each step starts the next from its success
 * callback and publishes its result to a LiveData. After the first full chain, refresh() reruns
 * only the last three requests, reusing the stored work order and community user. A 30-second
 * timer and a conversation-refresh broadcast trigger refresh(), and inAPI with repeat merges
 * overlapping refreshes into at most one follow-up run.
 */
package com.gartavex.gartavex.ViewModels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.community.CommunityConversations;
import com.gartavex.gartavex.data.community.CommunityTopics;
import com.gartavex.gartavex.data.community.CommunityUser;
import com.gartavex.gartavex.data.community.CommunityUsers;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.CommunityUserStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.TimeService2;

import java.util.TimerTask;

import org.json.JSONObject;

public class CommunityViewModel extends AbstractViewModel {

    /**
     * Loading indicator for observers: set true when a load starts, and set false by completeAPI
     * only when no repeat is pending.
     */
    private MutableLiveData<Boolean> refreshState;
    private MutableLiveData<UserProfile> userProfile = new MutableLiveData<>();

    private MutableLiveData<WorkOrderData> workOrderData = new MutableLiveData<>();
    private MutableLiveData<CommunityUser> me = new MutableLiveData<>();

    private MutableLiveData<CommunityUsers> online = new MutableLiveData<>();
    private MutableLiveData<CommunityTopics> topics = new MutableLiveData<>();
    private MutableLiveData<CommunityConversations> conversations = new MutableLiveData<>();

    /**
     * Gate for refresh(). It turns true only inside loadCommunityUserData, which needs me and
     * workOrderData already set, so any refresh() before the first full chain gets that far does
     * nothing.
     */
    private boolean hasLoaded = false;

    /**
     * True while a refresh chain is in flight; completeAPI clears it at the end of the chain,
     * whether it succeeded or failed.
     */
    private boolean inAPI = false;
    /**
     * Set when refresh() is called during an in-flight chain; any number of such calls collapse
     * into one extra run.
     */
    private boolean repeat = false;
    /**
     * Timer delay and period in milliseconds, so the first refresh comes 30 seconds after
     * construction and then every 30 seconds.
     */
    private static final long DURATION = 30000;

    private TimerTask timer;
    /**
     * Moves timer callbacks onto the main looper; onCleared drops anything still queued so no
     * refresh runs after clearing.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CommunityViewModel() {
        refreshState = new MutableLiveData<>();
        // Starts false so observers get a defined value before any load begins.
        refreshState.setValue(false);
        // Schedule the periodic refresh once, if no timer is running yet.
        if (timer == null) {
            // The timer thread only posts; refresh() sets LiveData, so it runs on the main thread.
            timer = TimeService2.shared.schedule(() -> mainHandler.post(this::refresh), DURATION, DURATION);
        }

        // refresh when a conversation refresh is broadcast
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Constants.BROADCAST_REFRESH_CONVERSATIONS)) {
                    refresh();
                }
            }
        }, new IntentFilter(Constants.BROADCAST_REFRESH_CONVERSATIONS));
    }

    @Override
    public void runNetworkRequest() {
        // Starts the full chain from the profile lookup; later refresh() calls skip the first
        // three lookups and reuse their stored results.
        refreshState.setValue(true);
        loadCommunityUserID();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        repeat = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each nested callback starts the next lookup only on success, so a failure at any step is
     * reported and ends the chain there. The profile from the first step is captured and passed to
     * getCommunityUser.
     */
    private void loadCommunityUserID() {
        ProfileStore.shared.getLoggedInUser(new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }

            @Override
            public void success(UserProfile profile) {
                userProfile.setValue(profile);
                ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                    }

                    @Override
                    public void success(WorkOrderDetail data) {
                        workOrderData.setValue(data);
                        CommunityUserStore.shared.getCommunityUser(profile, new Callback<CommunityUser>() {
                            @Override
                            public void failure(NetworkError error) {
                                handleError(error);
                            }

                            @Override
                            public void success(CommunityUser data) {
                                // me must be set before loadCommunityUserData runs, because that
                                // method reads it back with getValue().
                                me.setValue(data);
                                loadCommunityUserData();
                            }
                        });
                    }
                });
            }
        });
    }
    private void loadCommunityUserData() {
        hasLoaded = true;
        CommunityUser user = me.getValue();
        // With work order id 12 and community user id 5, this builds
        // "community-users?filter[related_community_users]=12&filter[is_online]=true&include=user&filter[exclude]=5",
        // which asks for the work order's related online users except the current one.
        String url = "community-users?filter[related_community_users]=" +
                workOrderData.getValue().getId() +
                "&filter[is_online]=true&include=user&filter[exclude]=" +
                user.id;
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                CommunityUsers users = new CommunityUsers((JSONObject) data, true);
                online.setValue(users);
                loadCommunityTopics();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                // Failure still ends the chain so inAPI is cleared; otherwise every later refresh
                // would only set repeat and never run.
                completeAPI();
            }
        });
    }
    private void loadCommunityTopics() {
        // Topics and conversations are keyed only by the work order id, so both reuse the value
        // stored during the first chain.
        String url = "work-orders/" + workOrderData.getValue().getId() + "/topics";
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                CommunityTopics topicsData = new CommunityTopics((JSONObject) data);
                topics.setValue(topicsData);
                loadUserConversations();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                completeAPI();
            }
        });
    }
    private void loadUserConversations() {
        String url = "work-orders/" + workOrderData.getValue().getId() + "/conversations?include=participants.communityUser.user,topic";
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object data) {
                CommunityConversations conversationsData = new CommunityConversations((JSONObject) data);
                conversations.setValue(conversationsData);
                // Last step of a successful chain; the three list LiveData have all been updated
                // by now.
                completeAPI();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
                completeAPI();
            }
        });
    }

    /**
     * Ends a chain. If a refresh was requested meanwhile, it starts that refresh at once and
     * leaves refreshState true; otherwise it clears the indicator.
     */
    private void completeAPI() {
        inAPI = false;
        if (repeat) {
            // repeat is cleared before refresh() so the new run starts with nothing pending; inAPI
            // was already cleared above, so refresh() takes its start branch.
            repeat = false;
            refresh();
        } else {
            refreshState.setValue(false);
        }
    }

    /**
     * Shared entry for the timer and the broadcast. It does nothing until the first load, queues
     * one rerun if a chain is active, and otherwise starts a chain at the online-users step.
     */
    public void refresh() {
        if (!hasLoaded) return;

        if (inAPI) {
            repeat = true;
        } else {
            inAPI = true;
            refreshState.setValue(true);
            loadCommunityUserData();
        }
    }

    public MutableLiveData<Boolean> getRefreshState() {
        return refreshState;
    }
    public MutableLiveData<UserProfile> getUserProfile() {
        return userProfile;
    }

    public MutableLiveData<WorkOrderData> getWorkOrderData() {
        return workOrderData;
    }
    public MutableLiveData<CommunityUser> getMe() {
        return me;
    }

    public MutableLiveData<CommunityUsers> getOnline() {
        return online;
    }
    public MutableLiveData<CommunityTopics> getTopics() {
        return topics;
    }

    public MutableLiveData<CommunityConversations> getConversations() {
        return conversations;
    }
}
