/*
 * Delivers named notifications from posters to registered callbacks on the main thread. Observers
 * are grouped by owner: lifecycle owners are held in a strong map and dropped on ON_DESTROY, and
 * any other owner is held as a weak key. Posting queues one main-thread task per notification.
 * That task copies every registered filter under the lock and then calls them outside it, and each
 * filter checks the name and an optional sender before it calls its callback.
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

public class NotificationCenter {
    public static final NotificationCenter shared = new NotificationCenter();

    /**
     * Lifecycle owners are strong keys here, so they are removed only by ON_DESTROY or by
     * removeObserver.
     */
    private HashMap<LifecycleOwner,ArrayList<CallbackFilter>> map = new HashMap<>();
    /**
     * Weak keys let an entry vanish once its owner is no longer strongly reachable, with no
     * explicit remove.
     */
    private WeakHashMap<Object,ArrayList<CallbackFilter>> wmap = new WeakHashMap<>();
    /**
     * One observer object serves all lifecycle owners; it is attached to an owner only when that
     * owner's list is first created.
     */
    private final LifecycleObserver lifecycleObserver = new LifecycleObserver() {

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy(LifecycleOwner owner) {
            // Locking the whole center keeps this removal from interleaving with addObserver and
            // with the snapshot taken in postNotification.
            synchronized (NotificationCenter.this) {
                map.remove(owner);
                owner.getLifecycle().removeObserver(this);
            }
        }
    };
    private Handler handler;

    private NotificationCenter() {
        map = new HashMap<>();
        // Binding the handler to the main looper means callbacks run on the main thread, whatever
        // thread posts.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Duplicates are not checked, so registering the same callback twice makes it run twice for
     * each matching notification.
     */
    public synchronized void addObserver(Object owner, String name, Object object, Callback callback) {
        if (owner instanceof LifecycleOwner) {
            LifecycleOwner lfOwner = (LifecycleOwner)owner;
            ArrayList<CallbackFilter> mapObj = map.get(lfOwner);
            if (mapObj == null) {
                mapObj = new ArrayList<>();
                map.put(lfOwner, mapObj);
                lfOwner.getLifecycle().addObserver(lifecycleObserver);
            }
            mapObj.add(new CallbackFilter(name,object,callback));
        } else {
            ArrayList<CallbackFilter> wmapObj = wmap.get(owner);
            if (wmapObj == null) {
                wmapObj = new ArrayList<>();
                wmap.put(owner, wmapObj);
            }
            wmapObj.add(new CallbackFilter(name,object,callback));
        }
    }

    /**
     * A null sender filter matches notifications from any sender.
     */
    public void addObserver(Object owner, String name, Callback callback) {
        addObserver(owner,name,null,callback);
    }

    /**
     * All of the owner's registrations are dropped at once; single callbacks cannot be removed on
     * their own.
     */
    public synchronized void removeObserver(Object owner) {
        if (owner instanceof LifecycleOwner) {
            LifecycleOwner lfOwner = (LifecycleOwner)owner;
            if (map.containsKey(lfOwner)) {
                map.remove(lfOwner);
                lfOwner.getLifecycle().removeObserver(lifecycleObserver);
            }
        } else {
            wmap.remove(owner);
        }
    }

    public synchronized void postNotification(Notification note) {
        // Delivery is always deferred to a later main-thread pass, even when the post comes from
        // the main thread.
        handler.post(() -> {
            // Copying the filters first lets callbacks add or remove observers during delivery. An
            // observer removed after the copy still gets this notification, and lifecycle owners'
            // callbacks run before the others.
            ArrayList<CallbackFilter> targets = new ArrayList<>();
            synchronized (NotificationCenter.this) {
                Iterator<Map.Entry<LifecycleOwner,ArrayList<CallbackFilter>>> itMap = map.entrySet().iterator();
                while (itMap.hasNext()) {
                    ArrayList<CallbackFilter> mapObj = itMap.next().getValue();
                    targets.addAll(mapObj);
                }
                Iterator<Map.Entry<Object,ArrayList<CallbackFilter>>> itWmap = wmap.entrySet().iterator();
                while (itWmap.hasNext()) {
                    ArrayList<CallbackFilter> wmapObj = itWmap.next().getValue();
                    targets.addAll(wmapObj);
                }
            }
            for (CallbackFilter callback : targets) {
                callback.send(note);
            }
        });
    }

    public synchronized void postNotification(String name, Object object) {
        postNotification(name,object,null);
    }

    public synchronized void postNotification(String name, Object object, Object userinfo) {
        postNotification(new Notification(name,object,userinfo));
    }

    private static class CallbackFilter {
        private String name;
        private Object object;
        private Callback callback;

        public CallbackFilter(String name, Object object, Callback callback) {
            this.name = name;
            this.object = object;
            this.callback = callback;
        }

        void send(Notification note) {
            String noteName = note.getName();
            // The identity test covers two equal references, including both null; otherwise the
            // text is compared, so "refresh" matches a separately built "refresh".
            if (name != noteName && !name.contentEquals(noteName)) {
                return;
            }
            // The sender is matched by reference, not by equals.
            if (object != null && object != note.getObject()) {
                return;
            }
            callback.notify(note);
        }
    }

    public interface Callback {
        void notify(Notification note);
    }

    public static class Notification {
        private Object object;
        private String name;
        private Object userinfo;

        public Notification(String name, Object object, Object userinfo) {
            this.object = object;
            this.name = name;
            this.userinfo = userinfo;
        }

        /**
         * Notifications built this way carry a null userinfo.
         */
        public Notification(String name, Object object) {
            this.object = object;
            this.name = name;
        }

        public Object getObject() {
            return object;
        }

        public String getName() {
            return name;
        }

        public Object getUserinfo() {
            return userinfo;
        }

    }

}
