package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.network.NetworkError;

/**
 * Callback interface for standardized handling of network errors.
 */

public interface StandardErrorHandler {
    /**
     * The handler should call finisher once it has dealt with the error.
     */
    void handleNetworkError(NetworkError error, Runnable finisher);
}
