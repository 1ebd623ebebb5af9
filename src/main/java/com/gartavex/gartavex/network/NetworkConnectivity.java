package com.gartavex.gartavex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

/**
 * Access and monitor anytime the network becomes available and it wasn't available beforehand.
 * Callbacks waiting for a connection are run once the network becomes available.
 */
public class NetworkConnectivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager connectivityManager = null;
    /**
     * Counts the validated networks now up; connectivity changes only when this crosses zero.
     */
    private int networkCount;

    public final static NetworkConnectivity shared = new NetworkConnectivity();

    /// Pending callbacks waiting for the network to connect
    private ArrayList<Runnable> waitingToConnect = new ArrayList<>();

    /**
     * Starts false from initializeConnectivity and is updated only on the main thread.
     */
    private MutableLiveData<Boolean> networkStatus = new MutableLiveData<>();

    public void initializeConnectivity(Context context) {
        // No network at init
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Only validated networks count, so a link without working internet never marks the device
        // online.
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        NetworkRequest networkRequest = builder.build();

        // Track the current network connectivity status
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        networkStatus.setValue(false);

        // Starting at 0, network count stays at 0 until it gets some callbacks the phone is connected
        connectivityManager.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final android.net.Network network) {
                super.onAvailable(network);

                // Only the change from zero to one network reports a connection; more networks
                // just raise the count.
                if (networkCount == 0)
                    updateConnectivity(true);

                networkCount++;
            }

            @Override
            public void onLost(android.net.Network network) {
                super.onLost(network);

                networkCount--;

                // Disconnection is reported only when the last tracked network goes away.
                if (networkCount == 0)
                    updateConnectivity(false);
            }
        });
    }

    /**
     * Register a callback to run on the main thread once network connectivity is restored.
     * @param runnable callback to wait for connection
     * @return the object passed to this method.
     */
    public synchronized Runnable waitForConnection(Runnable runnable) {
        // A runnable stays queued until the next connect event; it does not run right away even if
        // the network is already up.
        waitingToConnect.add(runnable);
        return runnable;
    }

    /**
     * Call this method to remove the runnable from the list of pending events.  If it's no longer
     * waiting for a network connection, it can be removed at any time.
     * @param runnable pending callback task to remove from the list to avoid calling it on reconnect
     */
    public synchronized void removeWaitForConnection(Runnable runnable) {
        waitingToConnect.remove(runnable);
    }

    public MutableLiveData<Boolean> getNetworkStatus() {
        return networkStatus;
    }

    private synchronized void updateConnectivity(final boolean connected) {
        // The list is copied and cleared under the lock on connect, so each waiting runnable runs at
        // most once; a disconnect leaves them queued for the next connect.
        ArrayList<Runnable> waitingNow = new ArrayList<>(waitingToConnect);
        if (connected)
            waitingToConnect.clear();

        // The runnables and the LiveData update run on the main thread, because setValue must be
        // called there.
        handler.post(() -> {
            if (connected) {
                for (Runnable r : waitingNow) {
                    r.run();
                }
            }

            networkStatus.setValue(connected);
        });
    }

    /**
     * Return whether the current network status is valid and something we can connect to
     * @return true if there's a valid network, false if there isn't
     */
    public synchronized boolean hasInternet() {
        return networkCount != 0;
    }
}
