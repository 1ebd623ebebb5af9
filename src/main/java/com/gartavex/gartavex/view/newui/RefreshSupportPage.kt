/*
 * Sets a shared refresh flag, holds it for half a second, then clears it.
 */
package com.gartavex.gartavex.view.newui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun refreshSupportPage(
    isRefreshing: MutableState<Boolean>
) {
    isRefreshing.value = true
    // Suspends without blocking the thread, so readers can see the flag set meanwhile.
    delay(500L)
    isRefreshing.value = false
}
