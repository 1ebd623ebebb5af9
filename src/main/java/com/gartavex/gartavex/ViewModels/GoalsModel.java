/*
 * Loads the client's profile, then the client's work order, then that work order's goals,
 * publishing each in its own LiveData. The constructor starts this chain. When the work order
 * arrives, the code subscribes to work order events and loads goals. Each event reloads goals, and
 * isLoading and reload collapse overlapping loads. onCleared unsubscribes if a subscription was
 * stored.
 */
package com.gartavex.gartavex.ViewModels;

import androidx.lifecycle.MutableLiveData;

import com.pusher.client.channel.PusherEvent;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.goals.Goals;
import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.PusherCore;

import org.json.JSONObject;

public class GoalsModel extends AbstractViewModel {

    private MutableLiveData<UserProfile> userProfileData;
    private MutableLiveData<WorkOrderData> workOrderRecord;
    private MutableLiveData<Goals> goalsData;
    private PusherCore.Subscription subscription;
    private boolean isLoading;
    private boolean reload;
    private int componentID;

    public GoalsModel() {
        super();
        userProfileData = new MutableLiveData<>();
        userProfileData.setValue(null);
        workOrderRecord = new MutableLiveData<>();
        workOrderRecord.setValue(null);
        goalsData = new MutableLiveData<>();
        goalsData.setValue(null);
        runNetworkRequest();
    }

    @Override
    public void runNetworkRequest() {
        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void success(UserProfile user) {
                userProfileData.setValue(user);
                // The work order lookup starts only after a profile is returned. A failure at
                // either step goes to handleError and ends the chain.
                ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                    @Override
                    public void success(WorkOrderDetail details) {
                        workOrderRecord.setValue(details);
                        subscribeGoals(details);
                        loadGoals(details);
                    }

                    @Override
                    public void failure(NetworkError error) {
                        handleError(error);
                    }
                });
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if(subscription != null) {
            subscription.unsubscribe();
        }
    }

    private void subscribeGoals(WorkOrderData w) {
        PusherCore.shared.subscribeWithWorkOrderID(w.getId(), subscription -> {
            // Skips storing and subscribing when isInUse reports false; otherwise the subscription
            // is kept for onCleared.
            if(!isInUse()) { return; }
            this.subscription = subscription;
            subscription.subscribe("workOrderTask\\..*", event -> {
                // Events call loadGoals directly, not through a Handler.
                loadGoals(w);
            });
        });

    }

    /**
     * synchronized makes the isLoading check and set one step between callers. The resets in the
     * network callbacks run outside that lock.
     */
    private synchronized void loadGoals(WorkOrderData w) {
        // A call during a load sets reload, so any number of calls lead to one extra load after
        // success. After a failure, reload stays set until a later load succeeds.
        if(isLoading) {
            reload = true;
            return;
        }
        isLoading = true;
        String goalsURL = "work-orders/" + w.getId() + "/goals";
        // For example, work order 12 with component 5 requests
        // work-orders/12/goals?subsection_component_id=5; zero leaves the filter out.
        if(componentID != 0) {
            goalsURL = goalsURL + "?subsection_component_id=" + componentID;
        }
        Network.shared.request("GET", goalsURL, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object json) {
                Goals goals = new Goals((JSONObject) json);
                goalsData.setValue(goals);
                isLoading = false;
                if(reload) {
                    reload = false;
                    loadGoals(w);
                }
            }

            @Override
            public void failure(NetworkError error) {
                isLoading = false;
                handleError(error);
            }
        });
    }

    public MutableLiveData<UserProfile> getUserProfileData() {
        return userProfileData;
    }

    public MutableLiveData<WorkOrderData> getWorkOrderRecord() {
        return workOrderRecord;
    }

    public MutableLiveData<Goals> getGoalsData() {
        return goalsData;
    }

    /**
     * Applies only to loads that start after it is set; a request already sent keeps its URL.
     */
    public void setComponentID(int componentID) {
        this.componentID = componentID;
    }
}
