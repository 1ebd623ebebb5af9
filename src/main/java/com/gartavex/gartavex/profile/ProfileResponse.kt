/*
 * Result of a profile call: either the data, or the NetworkError that stopped it.
 */
package com.gartavex.gartavex.profile

import com.gartavex.gartavex.network.NetworkError

sealed class ProfileResponse<out T> {
    data class Success<out T>(
        val data: T,
    ) : ProfileResponse<T>()

    data class Failure(val error: NetworkError) : ProfileResponse<Nothing>()

}
