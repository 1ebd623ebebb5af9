/*
 * Resolves a channel ID to its work order by caching found orders and merging concurrent lookups
 * for the same channel into one queued request. channelToWorkOrder either answers from the cache
 * or adds the caller's callback to a pending Request. A task scheduled in the constructor posts
 * runNextRequest to the main looper, and each run sends at most one queued request. A response
 * carrying data goes through addWorkOrder, which caches it, completes every waiting callback and
 * drops any queued request for that channel. A failure clears the pending entry and fails the
 * callbacks; all three collections are guarded by the instance monitor.
 */
package com.gartavex.gartavex.network;

import android.os.Handler;
import android.os.Looper;

import com.gartavex.gartavex.data.workorder.WorkOrderData;
import com.gartavex.gartavex.data.workorder.WorkOrderSearch;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.TimeService2;
import com.gartavex.gartavex.utils.URLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimerTask;

import org.json.JSONObject;

public class WorkOrderChannelSearch {

    /**
     * Created on first class access, and its constructor schedules the polling task.
     */
    public static WorkOrderChannelSearch shared = new WorkOrderChannelSearch();

    /**
     * Requests not yet sent, in arrival order; runNextRequest takes from the front.
     */
    private LinkedList<Request> requestQueue = new LinkedList<>();
    /**
     * Requests that are queued or in flight, one per channel. An entry leaves only through
     * addWorkOrder or failure, so a call made while a request is in flight attaches to it.
     */
    private HashMap<String, Request> requestMap = new HashMap<>();
    /**
     * Entries are only added here and never expire, so a channel resolved once is served from
     * memory afterwards.
     */
    private HashMap<String, WorkOrderData> foundWorkOrders = new HashMap<>();
    /**
     * Runs runNextRequest, and therefore starts each network call, on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TimerTask task;

    private WorkOrderChannelSearch() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextRequest();
                    }
                });
            }
        };

        this.task = TimeService2.shared.schedule(task, 100L, 100L);
    }

    /**
     * Public, so a work order obtained elsewhere also satisfies pending lookups without a network
     * call. Callbacks run while the lock is held.
     */
    public synchronized void addWorkOrder(WorkOrderData workOrder) {
        String channelUID = workOrder.getChannelUID();
        foundWorkOrders.put(channelUID, workOrder);
        Request previousRequest = requestMap.get(channelUID);
        if (previousRequest != null) {
            requestMap.remove(channelUID);
            for (Callback<WorkOrderData> thunk: previousRequest.callbacks) {
                thunk.success(workOrder);
            }

            // Removes a request that is still waiting in the queue so it is never sent. When
            // called from a response, that request was already taken off by removeFirst.
            Iterator<Request> it = requestQueue.iterator();
            while (it.hasNext()) {
                Request r = it.next();
                if (r.channelID.equals(channelUID)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * A cached hit answers at once and starts no lookup.
     */
    public synchronized void channelToWorkOrder(String channelID, Callback<WorkOrderData> thunk) {
        WorkOrderData workOrder = foundWorkOrders.get(channelID);
        if (workOrder != null) {
            thunk.success(workOrder);
            return;
        }

        // Example: three calls for "c1" before the next tick produce one Request with three
        // callbacks, then one GET and three success calls.
        Request previousRequest = requestMap.get(channelID);
        if (previousRequest != null) {
            previousRequest.callbacks.add(thunk);
        } else {
            Request newRequest = new Request(channelID, thunk);
            requestMap.put(channelID, newRequest);
            requestQueue.add(newRequest);
        }
    }

    /**
     * Sends only the front request per tick; the request stays in requestMap until its response
     * arrives, so duplicates keep merging while it is in flight.
     */
    private synchronized void runNextRequest() {
        if (requestQueue.isEmpty()) {
            return;
        }

        final Request request = requestQueue.removeFirst();
        String path = "work-orders/channel/" + URLParser.urlEncode(request.channelID);

        Network.shared.request("GET", path, true, false, new Network.Callback() {
            @Override
            public void success(int statusCode, Object result) {
                // A success without a "data" object fails the waiting callbacks, so later calls for
                // that channel ask again.
                JSONObject object = ((JSONObject)result).optJSONObject("data");
                if (object != null) {
                    WorkOrderSearch workOrder = new WorkOrderSearch(object);
                    addWorkOrder(workOrder);
                } else {
                    failure(new NetworkError(new Exception("No work order for channel " + request.channelID)));
                }
            }

            @Override
            public void failure(NetworkError error) {
                // The network callback runs outside runNextRequest's lock, so it takes the same
                // monitor before touching requestMap.
                synchronized (WorkOrderChannelSearch.this) {
                    requestMap.remove(request.channelID);
                    for (Callback<WorkOrderData> thunk : request.callbacks) {
                        thunk.failure(error);
                    }
                }
            }
        });
    }

    /**
     * One channel together with every callback waiting on it.
     */
    private static class Request {
        String channelID;
        ArrayList<Callback<WorkOrderData>> callbacks;

        Request(String channelID, Callback<WorkOrderData> callback) {
            this.channelID = channelID;
            this.callbacks = new ArrayList<>();
            this.callbacks.add(callback);
        }

    }

}
