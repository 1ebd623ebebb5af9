/*
 * Provides activity helpers: one forwards a view model's errors to the activity's network error
 * handling while the activity is started, and the other launches an activity with optional extras
 * built in a Bundle.
 */
package com.gartavex.gartavex.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.gartavex.gartavex.ViewModels.AbstractKotlinViewModel
import kotlinx.coroutines.launch

fun BaseNetworkActivity.connectErrorHandler(vm: AbstractKotlinViewModel) {
    lifecycleScope.launch {
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Collection runs only while the activity is at least STARTED and restarts on each
            // start, and null values are skipped.
            vm.failure.collect {
                it?.let { e ->
                    handleNetworkError(e)
                }
            }
        }
    }
}

fun Context.startActivity(activityClass: Class<*>, extras: (Bundle.() -> Unit)? = null) {
    val intent = Intent(this, activityClass)
    // The extras lambda fills a fresh Bundle, and without it the intent carries no extras.
    extras?.let {
        val bundle = Bundle()
        it(bundle)
        intent.putExtras(bundle)
    }
    this.startActivity(intent)
}
