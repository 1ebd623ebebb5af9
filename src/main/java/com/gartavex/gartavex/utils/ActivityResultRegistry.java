/*
 * Process-wide dispatcher that routes activity results and permission results to listeners held by
 * weak references. Listeners are kept in registration order. Each handleResult walks its list,
 * drops entries whose listener was collected, gives the result to the first listener whose
 * requestResult accepts the request code, and returns whether one did. Because only weak
 * references are kept, a caller must also hold its listener strongly for it to stay registered.
 */
package com.gartavex.gartavex.utils;

import android.content.Intent;

import com.gartavex.gartavex.activity.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ActivityResultRegistry {
    public static final ActivityResultRegistry shared = new ActivityResultRegistry();

    /**
     * Registering the same listener twice adds two entries, but delivery stops at the first one
     * that claims the code, so the result is not delivered twice.
     */
    private ArrayList<WeakReference<ActivityResultListener>> listeners = new ArrayList<>();
    private ArrayList<WeakReference<ActivityPermissionResultListener>> permListeners = new ArrayList<>();

    public void register(ActivityResultListener listener) {
        listeners.add(new WeakReference<>(listener));
    }
    /**
     * Removes every entry for this listener, compared by identity, and prunes collected entries
     * along the way.
     */
    public void unregister(ActivityResultListener listener) {
        Iterator<WeakReference<ActivityResultListener>> i = listeners.iterator();
        while (i.hasNext()) {
            ActivityResultListener alistener = i.next().get();
            if (alistener == null) {
                i.remove();
                continue;
            }
            if (alistener == listener) {
                i.remove();
            }
        }
    }

    public void register(ActivityPermissionResultListener listener) {
        permListeners.add(new WeakReference<>(listener));
    }
    public void unregister(ActivityPermissionResultListener listener) {
        Iterator<WeakReference<ActivityPermissionResultListener>> i = permListeners.iterator();
        while (i.hasNext()) {
            ActivityPermissionResultListener alistener = i.next().get();
            if (alistener == null) {
                i.remove();
                continue;
            }
            if (alistener == listener) {
                i.remove();
            }
        }
    }

    public boolean handleResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
        Iterator<WeakReference<ActivityResultListener>> i = listeners.iterator();
        while (i.hasNext()) {
            ActivityResultListener alistener = i.next().get();
            if (alistener == null) {
                i.remove();
                continue;
            }
            // Delivery stops at the first claim, so a listener registered later never sees a
            // request code that an earlier listener accepted.
            if (alistener.requestResult(activity, requestCode)) {
                alistener.activityResult(activity, requestCode, resultCode, data);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same first-claim dispatch as above, over the permission listeners.
     */
    public boolean handleResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        Iterator<WeakReference<ActivityPermissionResultListener>> i = permListeners.iterator();
        while (i.hasNext()) {
            ActivityPermissionResultListener alistener = i.next().get();
            if (alistener == null) {
                i.remove();
                continue;
            }
            if (alistener.requestResult(activity, requestCode)) {
                alistener.activityResult(activity, requestCode, permissions, grantResults);
                return true;
            }
        }
        return false;
    }
}
