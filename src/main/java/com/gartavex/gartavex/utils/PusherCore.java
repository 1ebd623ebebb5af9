/*
 * Delivers realtime events from private Pusher channels to in-app listeners through one shared,
 * already-connected client. Each broadcast channel name maps to a single SubscriptionSet, which
 * owns one Pusher channel subscription and passes each event to its Subscriptions. Each
 * Subscription then calls its global listeners, followed by the listeners registered under event
 * names that match. Callers get a Subscription from a subscribeWith method, register listeners,
 * and later call unsubscribe. When the last Subscription of a set leaves, the Pusher channel is
 * released and the map entry removed, so a later request starts fresh.
 */
package com.gartavex.gartavex.utils;

import android.util.Log;

import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.ChannelAuthorizer;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class PusherCore {
    /**
     * Called once for each event delivered to the Subscription it was registered on.
     */
    public interface Listener {
        void event(PusherEvent event);
    }

    /**
     * Non-static so it can use the outer pusher client and subscriptions map; there is one
     * instance per broadcast channel name.
     */
    public class SubscriptionSet {
        private String broadcastChannel;
        private PrivateChannel channel;
        private PrivateChannelEventListener listener;
        /**
         * Events are passed to subscriptions in the order they were created.
         */
        private LinkedList<Subscription> subscriptionList = new LinkedList<>();

        public SubscriptionSet(String broadcastChannel) {
            // Takes the same monitor as the subscribeWith methods and unsubscribe, so the channel
            // subscription and the map stay consistent.
            synchronized(PusherCore.this) {
                if (this.broadcastChannel != null)
                    return ;
                this.broadcastChannel = broadcastChannel;
                // The "private-" prefix makes Pusher treat this as a private channel, which needs
                // the ChannelAuthorizer installed in the PusherCore constructor; unsubscribe
                // rebuilds the same name.
                String pusherChannelName = "private-" + broadcastChannel;
                channel = pusher.subscribePrivate(pusherChannelName);
                listener = new PrivateChannelEventListener() {
                    @Override
                    public void onEvent(PusherEvent event) {
                        processEvent(event);
                    }
                    @Override
                    public void onSubscriptionSucceeded(String channelName) {
                    }
                    @Override
                    public void onAuthenticationFailure(String message, Exception e) {

                    }
                };
                // bindGlobal delivers events of every name on this channel, so name filtering
                // happens later in Subscription.processEvent.
                channel.bindGlobal(listener);
                // The same listener is also bound to a placeholder event name
                channel.bind("foo", listener);
            }
        }

        private boolean isBound() {
            return broadcastChannel != null;
        }

        private Subscription createSubscription() {
            Subscription s = new Subscription(this);
            subscriptionList.add(s);
            return s;
        }

        private void unsubscribe() {
            synchronized (PusherCore.this) {
                // The null check lets a repeated call skip the Pusher calls, while the map entry
                // is still removed.
                if (listener != null) {
                    channel.unbindGlobal(listener);
                    pusher.unsubscribe("private-" + broadcastChannel);
                    channel = null;
                    listener = null;
                }
                // Removing the entry lets a later subscribe call build a new set and subscribe
                // again.
                subscriptions.remove(broadcastChannel);
            }
        }

        private void processEvent(PusherEvent e) {
            for (Subscription s : subscriptionList) {
                s.processEvent(e);
            }
        }

        /**
         * For example, with two subscriptions the first removal keeps the channel open and the
         * second tears it down.
         */
        public void removeSubscription(Subscription s) {
            subscriptionList.remove(s);
            if (subscriptionList.isEmpty()) {
                unsubscribe();
            }
        }
    }

    public static class Subscription {
        private SubscriptionSet subscriptionSet;
        /**
         * Keyed by the event string passed to subscribe; processEvent looks up lists through
         * matching, so one event can reach lists stored under several keys.
         */
        private RegexMap<LinkedList<Listener>> eventListeners = new RegexMap<>();
        /**
         * Holds listeners registered with a null event name; they receive every event.
         */
        private LinkedList<Listener> globalEvents = new LinkedList<>();

        private Subscription(SubscriptionSet subscriptionSet) {
            this.subscriptionSet = subscriptionSet;
        }

        /**
         * The same listener registered twice under "a" is stored as [L, L], so it is called twice
         * for each "a" event.
         */
        public synchronized void subscribe(String event, Listener listener) {
            LinkedList<Listener> listenerList;
            if (event == null) {
                listenerList = globalEvents;
            } else {
                listenerList = eventListeners.get(event);
                if (listenerList == null) {
                    listenerList = new LinkedList<>();
                    eventListeners.put(event, listenerList);
                }
            }
            listenerList.add(listener);
        }

        public void unsubscribe() {
            // Removing itself from the set comes first and may close the channel; any listeners
            // added afterwards never fire, because the set no longer holds this subscription.
            subscriptionSet.removeSubscription(this);
            eventListeners.clear();
            globalEvents.clear();
        }

        /**
         * Global listeners run before the name-matched ones. A listener in both groups gets the
         * event twice, and an event with a null name reaches only the global listeners.
         */
        private void processEvent(PusherEvent e) {
            String event = e.getEventName();
            for(Listener l : globalEvents) {
                l.event(e);
            }
            if (event != null) {
                Collection<LinkedList<Listener>> listenerLists = eventListeners.matching(event);
                if (listenerLists != null) {
                    for (LinkedList<Listener> listenerLinkedList : listenerLists) {
                        for (Listener l : listenerLinkedList) {
                            l.event(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a broadcast channel name to its set; it is only read or changed while holding the
     * PusherCore monitor.
     */
    private HashMap<String, SubscriptionSet> subscriptions = new HashMap<>();
    /**
     * Built when the class loads, and its constructor starts connecting straight away.
     */
    public static final PusherCore shared = new PusherCore();

    /**
     * Set to null by shutdown, and new SubscriptionSets dereference it, so subscribing belongs
     * before shutdown.
     */
    private Pusher pusher;

    private PusherCore() {
        PusherOptions pusherOptions = new PusherOptions().setCluster(Secrets.shared().getPusherCluster());
        // Pusher calls this for each private channel it subscribes to; any exception from token
        // generation is swallowed and null is returned.
        pusherOptions.setChannelAuthorizer(new ChannelAuthorizer() {
            @Override
            public String authorize(String channelName, String socketId) throws AuthorizationFailureException {
                try {
                    return PusherAuthentication.generateToken(channelName, socketId);
                } catch (Exception e) {

                }
                return null;
            }
        });
        pusher = new Pusher(Secrets.shared().getPusherAppKey(), pusherOptions);
        // ConnectionState.ALL routes every state transition to the logging listener.
        pusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
                Log.d("MobileApp", "Pusher state change from " + change.getPreviousState().toString() + " to " + change.getCurrentState().toString());
            }

            @Override
            public void onError(String message, String code, Exception e) {
                Log.d("MobileApp", "Pusher Error: " + message + ":" + code, e);
            }
        }, ConnectionState.ALL);
    }

    public void shutdown() {
        if (pusher != null) {
            // The field is cleared before disconnecting, so a second call finds null and does
            // nothing.
            Pusher p = pusher;
            pusher = null;
            p.disconnect();
        }
    }

    /**
     * The lock covers only issuing the request; success runs later, and subscribeWithWorkOrder
     * takes the lock again. On failure only a log line is written, and cb is not called.
     */
    public synchronized void subscribeWithWorkOrderID(int workOrderID, final Finish<Subscription> cb) {
        // We get an asynchronous workorder to find out the valid channel ID that it is broadcasting on
        ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                Log.d("MobileApp", "Unable to load work order to subscribe with Pusher");
            }
            @Override
            public void success(WorkOrderDetail data) {
                Subscription sub = subscribeWithWorkOrder(data);
                cb.success(sub);
            }
        });
    }

    /**
     * Two work orders with the same broadcast channel share one Pusher subscription, but each
     * caller gets its own Subscription.
     */
    public synchronized Subscription subscribeWithWorkOrder(WorkOrderDetail workOrderDetail) {
        String pusherChannel = workOrderDetail.getBroadcastChannel();
        SubscriptionSet ss = subscriptions.get(pusherChannel);
        if (ss == null) {
            // Uses this.new because SubscriptionSet is an inner class bound to this PusherCore.
            ss = this.new SubscriptionSet(pusherChannel);
            subscriptions.put(pusherChannel, ss);
        }
        return ss.createSubscription();
    }

    /**
     * Shares the map with the work-order path, so both routes for the same name reach the same
     * set.
     */
    public synchronized Subscription subscribeWithChannelID(String id) {
        SubscriptionSet ss = subscriptions.get(id);
        if (ss == null) {
            ss = this.new SubscriptionSet(id);
            subscriptions.put(id, ss);
        }
        return ss.createSubscription();
    }
}
