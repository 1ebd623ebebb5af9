package com.gartavex.gartavex.network

/**
 * The UI Response class that represents the possible responses from a UI call
 */
sealed class UIResponse<out T> {
    /**
     * Success carries the status code alongside the payload; Empty carries neither.
     */
    data class Success<out T>(
        val code: Int,
        val data: T,
    ) : UIResponse<T>()

    data class Error(val error: NetworkError) : UIResponse<Nothing>()

    object Empty : UIResponse<Nothing>() {

    }
}
