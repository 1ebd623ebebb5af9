/*
 * Keeps a keyed in-memory cache and registers each instance in one static list through weak
 * references, so that a low-memory signal can prune every live cache at once. Each get refreshes
 * an entry's last-access time. releaseMemory then either empties each cache or drops only the
 * entries not read in the last 15 minutes, and logs the total it removed. Instance methods lock on
 * the cache itself, while the registry list has its own lock.
 */
package com.gartavex.gartavex.utils;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class CacheTable<Key, Value> {
    /**
     * Pairs a cached value with the wall-clock time in milliseconds of its creation or last get;
     * release compares this time against the expiry cutoff.
     */
    private static class Store<Value> {
        final Value value;
        long accessed;

        public Store(Value value) {
            this.value = value;
            updateAccessed();
        }

        public void updateAccessed() {
            accessed = System.currentTimeMillis();
        }
    }

    /**
     * Weak references let a cache that nothing else holds be garbage-collected; releaseMemory
     * prunes the cleared references as it walks the list.
     */
    private static final ArrayList<WeakReference<CacheTable>> all = new ArrayList<>();
    private static final long CACHETIME = 900000; // 15 minutes

    /**
     * With critical true, every cache is emptied; otherwise only stale entries go. The return
     * values of all caches are summed into one count for the log line.
     */
    public static void releaseMemory(boolean critical) {
        int count = 0;
        synchronized (all) {
            Iterator<WeakReference<CacheTable>> iter = all.iterator();
            while (iter.hasNext()) {
                CacheTable next = iter.next().get();
                if (next == null) {
                    iter.remove();
                } else {
                    count += next.release(critical);
                }
            }
        }
        Log.w("Gartavex", "Low memory (" + (critical ? "critical" : "non-critical") + ") released " +
                count + " records total across " + all.size() + " internal caches");
    }

    private final HashMap<Key, Store<Value>> map = new HashMap<>();

    public CacheTable() {
        synchronized (all) {
            all.add(new WeakReference<>(this));
        }
    }

    public synchronized Value get(Key key) {
        Store<Value> store = map.get(key);
        if (store == null) {
            return null;
        }
        store.updateAccessed();
        return store.value;
    }

    public synchronized void put(Key key, Value value) {
        Store<Value> store = new Store<>(value);
        map.put(key, store);
    }

    public synchronized void remove(Key key) {
        map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }

    /**
     * Returns how many entries were removed, so releaseMemory can total them across caches.
     */
    private synchronized int release(boolean critical) {
        int count;
        if (critical) {
            count = map.size();
            map.clear();
        } else {
            // The cutoff is now minus 15 minutes; at a clock of 1,000,000 ms the cutoff is
            // 100,000, so an entry last touched at 99,999 is removed and one touched at 100,000 is
            // kept.
            long current = System.currentTimeMillis() - CACHETIME;
            HashSet<Object> remove = new HashSet<>();
            for (Map.Entry<Key, Store<Value>> entry : map.entrySet()) {
                if (entry.getValue().accessed < current) {
                    remove.add(entry.getKey());
                }
            }
            count = remove.size();
            // Keys are collected first and removed in this second loop because removing from a
            // HashMap while iterating its entrySet would throw ConcurrentModificationException.
            for (Object key : remove) {
                map.remove(key);
            }
        }
        System.gc();
        return count;
    }
}
