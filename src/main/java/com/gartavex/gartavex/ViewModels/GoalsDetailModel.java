/*
 * Loads one goal task and keeps its items' completion state current. loadGoals stores the IDs,
 * subscribes to work order events and loads the task. An event updates only the items whose work
 * order task ID matches, and setTaskStatus records the new state and then reloads. changeState
 * holds local item overrides keyed by item ID and is emptied on every successful load. lastDelta
 * carries the latest single change and is null after a load. isLoading and reload collapse
 * overlapping loads.
 */
package com.gartavex.gartavex.ViewModels;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.pusher.client.channel.PusherEvent;
import com.gartavex.gartavex.data.goals.GoalItem;
import com.gartavex.gartavex.data.goals.GoalSection;
import com.gartavex.gartavex.data.goals.GoalTask;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.PusherCore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GoalsDetailModel extends AbstractViewModel {

    /**
     * One item's completion change, published through lastDelta next to the full changeState map.
     */
    public static class Delta {
        public final int itemID;
        public final boolean isComplete;

        public Delta(int itemID, boolean complete) {
            this.itemID = itemID;
            this.isComplete = complete;
        }
    }

    private int taskID;
    private int workOrderID;
    private MutableLiveData<HashMap<Integer, Boolean>> changeStateData;
    private HashMap<Integer, Boolean> changeState;
    private MutableLiveData<GoalTask> goalTaskData;
    private PusherCore.Subscription subscription;
    private MutableLiveData<Delta> lastDelta;
    private Handler handler;

    private boolean isLoading;
    private boolean reload;

    public GoalsDetailModel() {
        super();
        // Event work is posted to the main looper because MutableLiveData.setValue must be called
        // on the main thread.
        handler = new Handler(Looper.getMainLooper());
        changeState = new HashMap<>();
        goalTaskData = new MutableLiveData<>();
        goalTaskData.setValue(null);
        changeStateData = new MutableLiveData<>();
        // The same map instance is set again after each change, so observers get the same
        // reference every time.
        changeStateData.setValue(changeState);
        lastDelta = new MutableLiveData<>();
        lastDelta.setValue(null);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Only the subscribe callback sets this, so it can still be null here.
        if(subscription != null) {
            subscription.unsubscribe();
        }
    }

    public void loadGoals(int taskID, int workOrderID) {
        this.workOrderID = workOrderID;
        this.taskID = taskID;

        subscribeGoals();
        loadTask();
    }

    private void subscribeGoals() {
        PusherCore.shared.subscribeWithWorkOrderID(workOrderID, subscription -> {
            // Skips storing and subscribing when isInUse reports false.
            if(!isInUse()) { return; }
            this.subscription = subscription;
            subscription.subscribe("workOrderTask\\..*", event -> {
                handler.post(()->{
                    try {
                        reloadTaskForEvent(event);
                    }
                    catch (Throwable err) {
                        loadTask();
                    }
                });
            });
        });

    }

    private void reloadTaskForEvent(PusherEvent event) throws JSONException {
        final JSONTokener tokener = new JSONTokener(event.getData());
        final JSONObject json = (JSONObject) tokener.nextValue();
        if(json == null) { return; }

        // A payload without a workOrderTask object is logged and ignored.
        final JSONObject taskJson = json.optJSONObject("workOrderTask");
        if(taskJson == null) {
            Log.d("Gartavex", "workOrderTask no longer there");
            return;
        }
        final int id = taskJson.optInt("id");
        final boolean isComplete = taskJson.optBoolean("is_complete");

        final GoalTask goalTask = goalTaskData.getValue();
        if(goalTask == null) { return; }
        for(final GoalSection section : goalTask.sections) {
            for(final GoalItem item : section.items) {
                final int itemTaskID = item.item.getWorkOrderTaskID();
                // Several items can share one work order task ID, and each match gets its own
                // changeState entry and delta.
                if(itemTaskID != id) { continue; }
                changeState.put(item.id, isComplete);
                changeStateData.setValue(changeState);

                final Delta delta = new Delta(item.id, isComplete);
                lastDelta.setValue(delta);
            }
        }
    }

    private void loadTask() {
        if(isLoading) {
            // A call during a load only marks reload, so any number of such calls lead to one
            // extra load after the current one succeeds. After a failure, reload stays set and
            // runs after the next successful load.
            reload = true;
            return;
        }
        isLoading = true;
        final String url = "work-orders/" + workOrderID + "/goals/" + taskID;
        Network.shared.request("GET", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object json) {
                GoalTask goalTask = new GoalTask((JSONObject) json);
                goalTaskData.setValue(goalTask);
                // Fresh server data replaces the local overrides, so they last only until this
                // load completes.
                changeState.clear();
                changeStateData.setValue(changeState);

                lastDelta.setValue(null);

                isLoading = false;
                if(reload) {
                    reload = false;
                    loadTask();
                }
            }

            @Override
            public void failure(NetworkError error) {
                isLoading = false;
                handleError(error);
            }
        });
    }

    /**
     * Uses the workOrderID argument, not the stored field. Nothing local changes until the PATCH
     * succeeds.
     */
    public void setTaskStatus(final int itemID, final int workOrderTaskID, final int workOrderID, final boolean isComplete) {
        String url = "work-orders/" + workOrderID +"/work-order-tasks/" + workOrderTaskID;
        if(isComplete) {
            url += "/complete";
        }
        else {
            url += "/incomplete";
        }
        Network.shared.request("PATCH", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object json) {
                changeState.put(itemID, isComplete);
                changeStateData.setValue(changeState);

                Delta delta = new Delta(itemID, isComplete);
                lastDelta.setValue(delta);
                loadTask();
            }

            @Override
            public void failure(NetworkError error) {
                handleError(error);
            }
        });
    }

    public MutableLiveData<HashMap<Integer, Boolean>> getChangeStateData() {
        return changeStateData;
    }

    public MutableLiveData<Delta> getLastDelta() {
        return lastDelta;
    }

    public MutableLiveData<GoalTask> getGoalTaskData() {
        return goalTaskData;
    }

    @Override
    public void runNetworkRequest() {}
}
