/*
 * Process-wide factory that creates and caches one explore map model per work order ID. Each get
 * returns a model at once and finishes it later on the main thread. Given only an ID, the work
 * order detail is fetched first. Given a detail, it is applied directly. The client's own model
 * starts with ID 0 and is cached under its real ID once the client work order arrives. Network
 * failures mark the model as failed and drop it from the cache.
 */
package com.gartavex.gartavex.models.explore;

import android.os.Handler;
import android.os.Looper;

import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;

import java.util.HashMap;
import java.util.Map;

public class ExploreMapModelFactory {
    /**
     * The client's own model. While its ID is 0 it exists only here and not in the cache.
     */
    private ExploreMapModelInstance clientMapModel;
    /**
     * Main-looper handler, so model updates and network requests start on the UI thread after get
     * returns.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private HashMap<Integer, ExploreMapModelInstance> cache = new HashMap<>();

    public static final ExploreMapModelFactory shared = new ExploreMapModelFactory();
    private ExploreMapModelFactory() {}

    /**
     * A cache hit returns the existing model even if its detail has not arrived yet. A miss
     * registers the new model before the fetch, so concurrent callers share it.
     */
    public synchronized ExploreMapModel get(int workOrderID) {
        ExploreMapModelInstance instance = cache.get(workOrderID);
        if (instance != null) {
            return instance;
        }

        instance = new ExploreMapModelInstance(workOrderID);
        cache.put(workOrderID, instance);

        // Fetch the work order detail before the map is initialized
        handler.post(() -> resolveMapURL(workOrderID));

        return instance;
    }

    public synchronized ExploreMapModel get(WorkOrderDetail woDetail) {
        ExploreMapModelInstance instance = cache.get(woDetail.getId());
        if (instance != null) {
            return instance;
        }

        ExploreMapModelInstance newInstance = new ExploreMapModelInstance(woDetail.getId());
        cache.put(woDetail.getId(), newInstance);

        // The detail is already at hand, so no fetch is needed. It is applied later on the main
        // thread.
        handler.post(() -> {
            newInstance.setWorkOrderDetail(woDetail);
        });

        return newInstance;
    }

    public synchronized ExploreMapModel get() {
        if (clientMapModel != null) {
            return clientMapModel;
        }

        // We want the work order ID for the client's map location
        this.clientMapModel = new ExploreMapModelInstance(0);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                @Override
                public void failure(NetworkError error) {
                    // Locks the factory because the callback runs outside the synchronized get.
                    synchronized (ExploreMapModelFactory.this) {
                        if (clientMapModel != null) {
                            clientMapModel.setFailedToLoad(error);
                            // Clearing the field lets the next get() retry with a new model.
                            clientMapModel = null;
                        }
                    }
                }

                @Override
                public void success(WorkOrderDetail wo) {
                    synchronized (ExploreMapModelFactory.this) {
                        // A null field means flushExploreMapModels ran meanwhile, so the result is
                        // dropped.
                        if (clientMapModel == null) {
                            return;
                        }
                        int woid = wo.getId();
                        clientMapModel.setWorkOrderID(woid);
                        // From here the client model is also reachable by its real ID, and
                        // resolveMapURL finds it there.
                        cache.put(woid, clientMapModel);

                        resolveMapURL(woid);
                    }
                }
            });
        });

        return clientMapModel;
    }

    /**
     * Fetches the work order and applies it to whichever model is cached under that ID at callback
     * time. A model removed by a flush is skipped.
     */
    private void resolveMapURL(int woid) {
        ProfileStore.shared.getWorkOrder(woid, false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                synchronized (ExploreMapModelFactory.this) {
                    ExploreMapModelInstance v = cache.get(woid);
                    if (v != null) {
                        v.setFailedToLoad(error);
                        // Removal lets a later get for this ID build a fresh model and retry.
                        cache.remove(woid);
                    }
                }
            }

            @Override
            public void success(WorkOrderDetail wo) {
                synchronized (ExploreMapModelFactory.this) {
                    ExploreMapModelInstance v = cache.get(woid);
                    if (v != null) {
                        v.setWorkOrderDetail(wo);
                    }
                }
            }
        });
    }

    /**
     * Closes each cached model and empties the cache, so every later get builds a new model.
     */
    public synchronized void flushExploreMapModels() {
        for (Map.Entry<Integer, ExploreMapModelInstance> entry : cache.entrySet()) {
            entry.getValue().close();
        }

        cache.clear();

        if (clientMapModel != null) {
            // A client model whose ID has been set is also in the cache and was already closed
            // above, so only one still at 0 is closed here.
            if (clientMapModel.getWorkOrderID() == 0) {
                clientMapModel.close();
            }

            clientMapModel = null;
        }
    }
}
