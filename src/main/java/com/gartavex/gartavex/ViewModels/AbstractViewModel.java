/*
 * Base view model that publishes network failures and an inactive-client flag as LiveData. After a
 * connection error it re-runs the subclass's runNetworkRequest. It also tracks broadcast receivers
 * registered through it so onCleared can unregister them. The inUse flag links these paths:
 * onCleared turns it off, and each deferred retry checks it before calling back into the subclass.
 */
package com.gartavex.gartavex.ViewModels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.network.NetworkConnectivity;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.IErrorHandler;

import java.util.ArrayList;

public abstract class AbstractViewModel extends ViewModel implements IErrorHandler {
    /**
     * Goes false only in onCleared, so a retry scheduled earlier by handleError does nothing once
     * the view model is cleared.
     */
    private boolean inUse = true;
    private MutableLiveData<NetworkError> failure;
    private MutableLiveData<Boolean> isInactiveClientError;
    private ArrayList<BroadcastReceiver> receivers;

    public AbstractViewModel() {
        failure = new MutableLiveData<NetworkError>();
        failure.setValue(null);

        isInactiveClientError = new MutableLiveData<Boolean>();
        isInactiveClientError.setValue(false);
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Receivers are unregistered against the application context, the same one
        // registerReceiver used; if that context is null here, the receiver is skipped.
        if (receivers != null)
            for (BroadcastReceiver receiver : receivers) {
                Context context = MainApplication.getContext();

                if (context == null)
                    continue;

                context.unregisterReceiver(receiver);
            }

        inUse = false;
    }

    public abstract void runNetworkRequest();

    public void handleError(NetworkError error) {
        // The error is published before any retry, so observers see every failure, including
        // retried ones; only connection errors are retried.
        failure.setValue(error);

        // If we can retry the failed
        // network request, wait for
        // a connection or do it
        // in 60 seconds.
        if(error.isConnectionError()) {
            if(!NetworkConnectivity.shared.hasInternet()) {
                NetworkConnectivity.shared.waitForConnection(() -> {
                    if(inUse)
                        runNetworkRequest();
                });
            } else {
                // retry in 60 seconds
                Handler handler = new Handler(Looper.getMainLooper());
                // Posted to the main looper so the retry and any LiveData setValue it causes run
                // on the main thread; MINUTE_IN_MILLIS is 60000 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(inUse)
                            runNetworkRequest();
                    }
                }, DateUtils.MINUTE_IN_MILLIS);
            }
        }
    }

    protected void handleInactiveClientError() {
        isInactiveClientError.setValue(true);
    }

    public MutableLiveData<NetworkError> getFailure() {
        return failure;
    }

    public MutableLiveData<Boolean> getInactiveClientError() {
        return isInactiveClientError;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void sendBroadcast(Intent intent) {
        Context context = MainApplication.getContext();
        context.sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (receivers == null)
            receivers = new ArrayList<>();

        Context context = MainApplication.getContext();

        if (context == null)
            return;

        // From Android 13 (TIRAMISU) a receiver registered at runtime needs an export flag;
        // NOT_EXPORTED limits it to broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Added only after registration succeeds, so onCleared never unregisters a receiver that
        // was skipped for a null context.
        receivers.add(receiver);
    }
}
