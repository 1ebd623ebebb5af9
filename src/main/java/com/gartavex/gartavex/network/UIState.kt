package com.gartavex.gartavex.network

/**
 * The UI State to Manage State until a Network Response comes back
 */
sealed class UIState {
    /**
     * Loading covers the wait until a network response arrives.
     */
    object Loading : UIState()
    object Idle : UIState()
}
