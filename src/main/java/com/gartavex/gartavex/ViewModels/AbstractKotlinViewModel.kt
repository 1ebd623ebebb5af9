/*
 * Base for view models that load data over the network. Subclasses implement runNetworkRequest and
 * send failures to handleError. Observers watch failure and inactiveClientError. A connection
 * error is retried either once connectivity returns or after a one-minute delay, and every retry
 * first checks inUse so a cleared model never reruns its request. Receivers added through
 * registerReceiver are recorded so that onCleared can unregister them through the same application
 * context.
 */
package com.gartavex.gartavex.ViewModels

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.format.DateUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gartavex.gartavex.MainApplication
import com.gartavex.gartavex.network.NetworkConnectivity
import com.gartavex.gartavex.network.NetworkError
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

abstract class AbstractKotlinViewModel: ViewModel() {
    /**
     * Holds only the receivers that registerReceiver actually registered, meaning those registered
     * while a non-null context was available.
     */
    private var receivers: MutableList<BroadcastReceiver>? = mutableListOf<BroadcastReceiver>()

    /**
     * Holds the latest error. It is null when there is no error, and it is reset to null just
     * before a retry runs.
     */
    val failure = MutableStateFlow<NetworkError?>(null)
    val inactiveClientError = MutableStateFlow(false)
    /**
     * Starts true and turns false only in onCleared. Pending retries read it to decide whether to
     * run.
     */
    var inUse = true
        private set

    override fun onCleared() {
        super.onCleared()

        val context = MainApplication.getContext()

        receivers?.forEach {
            if (context != null) {
                context.unregisterReceiver(it)
            }
        }

        // Set after unregistering, so any retry callback that fires later will skip
        // runNetworkRequest.
        inUse = false
    }

    abstract fun runNetworkRequest()

     /**
      * Publishes the error before anything else. An error that is not a connection error stays in
      * failure and triggers no retry.
      */
     fun handleError(error: NetworkError) {
        failure.value = error

        if (error.isConnectionError) {
            // With no internet, the retry waits for connectivity to come back instead of running
            // on a timer.
            if(!NetworkConnectivity.shared.hasInternet()) {
                NetworkConnectivity.shared.waitForConnection {
                    failure.value = null

                    if (inUse) {
                        this.runNetworkRequest()
                    }
                }
            } else {
                // Connected but the request failed: wait a minute, then retry
                viewModelScope.launch {
                    // The coroutine waits 60000 ms (one minute) without holding the calling thread
                    // before failure is cleared and the request reruns.
                    delay(DateUtils.MINUTE_IN_MILLIS)

                    failure.value = null

                    if (inUse) {
                        runNetworkRequest()
                    }
                }
            }
        }
    }

    /**
     * Only raises the flag. Nothing in this class lowers it again.
     */
    fun handleInactiveClientError() {
        inactiveClientError.value = true
    }

     fun sendBroadcast(intent: Intent) {
         val context = MainApplication.getContext()

         context?.sendBroadcast(intent)
     }

     /**
      * Returns without registering or recording anything when there is no context. On API 33
      * (TIRAMISU) and above, the receiver is registered as not exported.
      */
     fun registerReceiver(r: BroadcastReceiver, intent: IntentFilter) {
         val context = MainApplication.getContext() ?: return

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
             context.registerReceiver(r, intent, Context.RECEIVER_NOT_EXPORTED)
         } else {
             context.registerReceiver(r, intent)
         }

         // Recorded so that onCleared can unregister it.
         receivers?.add(r)
     }
}
