/*
 * Holds either a success code with its data, or a NetworkError.
 */
package com.gartavex.gartavex.network

sealed class APIResponse<out T> {
    data class Success<out T>(val code: Int, val data: T) : APIResponse<T>()
    data class Error(val error: NetworkError) : APIResponse<Nothing>()
}
