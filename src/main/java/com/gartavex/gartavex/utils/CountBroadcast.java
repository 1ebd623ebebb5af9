/*
 * Stores the last count posted for each name and forwards each new count to callbacks registered
 * against an owner object. Lifecycle owners are held in a strong map and removed when their
 * lifecycle reaches ON_DESTROY, while any other owner is a weak key whose registrations disappear
 * once it is garbage-collected. addObserver replays the stored count for that name at once, and
 * postUpdatedCount records the value and then calls every matching callback directly on the
 * posting thread. All mutating methods lock the shared instance.
 */
package com.gartavex.gartavex.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class CountBroadcast {

    public static final CountBroadcast shared = new CountBroadcast();

    public interface Callback {
        void updateCount(String name, int count);
    }

    private static class CallbackFilter {
        private String name;
        private Callback callback;

        public CallbackFilter(String name, Callback callback) {
            this.name = name;
            this.callback = callback;
        }

        void send(String name, int count) {
            // The identity check short-circuits before contentEquals, so a filter registered for
            // "inbox" fires only for posts whose name has the same characters.
            if ((this.name == name) || (this.name.contentEquals(name))) {
                callback.updateCount(name, count);
            }
        }
    }

    /**
     * Strong keys are acceptable here because the lifecycle observer removes each owner on
     * destroy.
     */
    private HashMap<LifecycleOwner, ArrayList<CallbackFilter>> map = new HashMap<LifecycleOwner, ArrayList<CallbackFilter>>();
    private WeakHashMap<Object, ArrayList<CallbackFilter>> wmap = new WeakHashMap<Object, ArrayList<CallbackFilter>>();
    private HashMap<String, Integer> countValue = new HashMap<String, Integer>();

    /**
     * One observer instance serves every owner; it is attached once per owner and detached on
     * destroy so the lifecycle stops referencing it.
     */
    private final LifecycleObserver lifecycleObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy(LifecycleOwner watchedObservable) {
            synchronized (CountBroadcast.this) {
                map.remove(watchedObservable);
                watchedObservable.getLifecycle().removeObserver(this);
            }
        }
    };

    private Handler handler;

    private CountBroadcast() {
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void addObserver(Object context, String name, Callback callback) {
        if (context instanceof LifecycleOwner) {
            LifecycleOwner watchedObservable = ((LifecycleOwner) context);
            ArrayList<CallbackFilter> list = map.get(watchedObservable);
            if (null == list) {
                list = new ArrayList<>();
                map.put(watchedObservable, list);
                // Attaching only when the list is first created keeps one observer registration
                // per owner, whatever the number of callbacks.
                watchedObservable.getLifecycle().addObserver(lifecycleObserver);
            }
            // Registering the same callback and name twice adds two filters, so it would then fire
            // twice per post.
            list.add(new CallbackFilter(name, callback));
        }
        else {
            ArrayList<CallbackFilter> list = wmap.get(context);
            if (null == list) {
                list = new ArrayList<>();
                wmap.put(context, list);
            }
            list.add(new CallbackFilter(name, callback));
        }
        // A late subscriber gets the latest value right away; if nothing was posted yet for the
        // name, it waits for the next post.
        Integer i = countValue.get(name);
        if (null != i) {
            callback.updateCount(name, i.intValue());
        }
    }

    /**
     * Drops every callback for the owner at once, regardless of name.
     */
    public synchronized void removeObserver(Object context) {
        if (context instanceof LifecycleOwner) {
            LifecycleOwner watchedObservable = ((LifecycleOwner) context);
            if (map.containsKey(watchedObservable)) {
                map.remove(watchedObservable);
                watchedObservable.getLifecycle().removeObserver(lifecycleObserver);
            }
        }
        else {
            wmap.remove(context);
        }
    }
    public synchronized void postUpdatedCount(String name, int newCount) {
        countValue.put(name, Integer.valueOf(newCount));
        Iterator<Map.Entry<LifecycleOwner, ArrayList<CallbackFilter>>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<LifecycleOwner, ArrayList<CallbackFilter>> entry = iter.next();
            for(CallbackFilter c : entry.getValue()) {
                c.send(name, newCount);
            }
        }
        Iterator<Map.Entry<Object, ArrayList<CallbackFilter>>> iterW = wmap.entrySet().iterator();
        while (iterW.hasNext()) {
            Map.Entry<Object, ArrayList<CallbackFilter>> entry = iterW.next();
            for(CallbackFilter c : entry.getValue()) {
                c.send(name, newCount);
            }
        }
    }
}
