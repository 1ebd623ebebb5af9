/*
 * Shares one profile fetch per user id among lifecycle owners waiting for it. It calls each
 * waiting observer once with the result, and drops observers whose owner is destroyed first. The
 * `requests` map and a single lifecycle observer registered on every waiting owner are shared
 * state, guarded by synchronizing on the store instance. The first request for an id starts the
 * fetch, later ones join it, and `finish` clears the id so the next request fetches again.
 */
package com.gartavex.gartavex.network;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.utils.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LifecycleUserStore {
    public static final LifecycleUserStore shared = new LifecycleUserStore();
    /**
     * A key is present only while a fetch for that user id is in flight, and it holds every
     * owner/observer pair still waiting on it.
     */
    private HashMap<String, List<Request>> requests = new HashMap<>();
    /**
     * The same observer instance serves all owners. On destroy it removes that owner's pending
     * requests from every id, so their observers are not called after the owner is gone.
     */
    private final LifecycleObserver observer = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy(LifecycleOwner owner) {
            synchronized (LifecycleUserStore.this) {
                removeObserver(owner);
                owner.getLifecycle().removeObserver(this);
            }
        }
    };

    private static class Request {
        public final LifecycleOwner owner;
        public final Observer<UserProfile> observer;
        public Request(LifecycleOwner owner,Observer<UserProfile> observer) {
            this.owner = owner;
            this.observer = observer;
        }
    }

    /**
     * `i--` re-checks the slot a removed element vacated. For owner A and [A, A, B], both A
     * entries are removed, leaving [B]. Emptied lists stay in the map until `finish` removes their
     * key.
     */
    private void removeObserver(LifecycleOwner owner) {
        for (final Map.Entry<String, List<Request>> entry : requests.entrySet()) {
            List<Request> requests = entry.getValue();
            for (int i = 0; i < requests.size(); i++) {
                if (requests.get(i).owner == owner) {
                    requests.remove(i);
                    i--;
                }
            }
        }

    }

    /**
     * Runs while holding the store lock, so observers are called under it. The id's list is still
     * in the map during the loop, which is why `isWaiting` skips the finished id. The key is
     * removed at the end so a later request starts a new fetch.
     */
    private synchronized void finish(String userID, UserProfile profile) {
        List<Request> requestList = requests.get(userID);
        if (requestList == null) {
            return;
        }
        for (Request request : requestList) {
            request.observer.onChanged(profile);
            // An owner still waiting for another user keeps the observer, so its destroy still
            // drops that request.
            if (!isWaiting(request.owner, userID)) {
                request.owner.getLifecycle().removeObserver(observer);
            }
        }
        requests.remove(userID);
    }

    private boolean isWaiting(LifecycleOwner owner, String finishedUserID) {
        for (final Map.Entry<String, List<Request>> entry : requests.entrySet()) {
            if (entry.getKey().equals(finishedUserID)) {
                continue;
            }
            for (Request request : entry.getValue()) {
                if (request.owner == owner) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
    * This method returns immediately, either with the observer being called right away if the request was in cache,
    * or with null being returned, and observer will be called automatically when the request completes
    * (with null if it fails).
    *
    * Observer should only expect to be called once and be removed at that point, as this is a one-time registration.
    *
    */
    public synchronized UserProfile getUserProfile(final String userID, LifecycleOwner owner, Observer<UserProfile> observer) {
        // On a cache hit the observer is called synchronously and nothing is registered or
        // fetched.
        UserProfile cached = UserProfileStore.shared.getDetailImmediate(userID);
        if (cached != null) {
            observer.onChanged(cached);
            return cached;
        }
        // The lifecycle observer is attached before the request is queued, so a destroy during the
        // fetch can remove the request. Only the first waiter for an id starts the non-forced
        // fetch.
        owner.getLifecycle().addObserver(this.observer);
        List<Request> list = requests.get(userID);
        if (list == null) {
            list = new ArrayList<>();
            list.add(new Request(owner, observer));
            requests.put(userID, list);

            UserProfileStore.shared.getDetail(userID, false, new Callback<UserProfile>() {
                @Override
                public void failure(NetworkError error) {
                    finish(userID, null);
                }

                @Override
                public void success(UserProfile value) {
                    finish(userID, value);
                }
            });

        } else {
            list.add(new Request(owner, observer));
        }
        return null;
    }
}
