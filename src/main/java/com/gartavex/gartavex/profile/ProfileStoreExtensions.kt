/*
 * Wraps ProfileStore's callback methods as suspend functions, so coroutines can call them in
 * sequence. Each wrapper resumes its continuation from the callback with a ProfileResponse, or
 * with a plain Boolean for the setters. The extend function then maps a ProfileResponse onto
 * UIResponse for UI code. Each wrapper suspends until ProfileStore calls back, so one that never
 * calls back leaves the caller suspended.
 */
package com.gartavex.gartavex.profile

import com.gartavex.gartavex.data.User
import com.gartavex.gartavex.data.UserProfile
import com.gartavex.gartavex.data.workorder.WorkOrderDetail
import com.gartavex.gartavex.data.workorder.WorkOrderSearch
import com.gartavex.gartavex.network.NetworkError
import com.gartavex.gartavex.network.UIResponse
import com.gartavex.gartavex.utils.Callback
import com.gartavex.gartavex.utils.Finish
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Success always maps to code 200, because ProfileResponse carries no status code. A Failure keeps
 * its NetworkError unchanged.
 */
fun <T> ProfileResponse<T>.extend(): UIResponse<T> {
    return when (this) {
        is ProfileResponse.Success -> {
            UIResponse.Success(200, data)
        }

        is ProfileResponse.Failure -> UIResponse.Error(error)
    }
}

/**
 * suspendCoroutine resumes the caller on its own dispatcher, whatever thread runs the callback. A
 * second resume on the same continuation throws IllegalStateException, so the callback must fire
 * only once.
 */
suspend fun ProfileStore.loggedInUser(refresh: Boolean = false) = suspendCoroutine { continuation ->
    getLoggedInUser(refresh, object: Callback<UserProfile> {
        override fun success(user: UserProfile) {
            continuation.resume(ProfileResponse.Success(user))
        }

        override fun failure(error: NetworkError) {
            continuation.resume(ProfileResponse.Failure(error))
        }
    })
}

suspend fun ProfileStore.userDetail(userID: String, refresh:Boolean = false) = suspendCoroutine { continuation ->
    getDetail(userID, refresh, object: Callback<UserProfile> {
        override fun success(user: UserProfile) {
            continuation.resume(ProfileResponse.Success(user))
        }

        override fun failure(error: NetworkError) {
            continuation.resume(ProfileResponse.Failure(error))
        }
    })
}

/**
 * Convenience overload that looks up the user by user.id.
 */
suspend fun ProfileStore.userDetail(user: User, refresh:Boolean = false) = userDetail(user.id, refresh)

/**
 * Failure is collapsed to false (ProfileStore reports it as success(false)), so the caller cannot
 * tell a network error from a false result.
 */
suspend fun ProfileStore.hostedMode(clientID :String, hosted: Int) = suspendCoroutine { continuation ->
    setHosted(clientID, hosted, object: Finish<Boolean> {
        override fun success(result: Boolean) {
            continuation.resume(result)
        }
    })
}

/**
 * Returns the Boolean that ProfileStore passes to success. Finish has no failure method, so errors
 * cannot be told apart from a false result.
 */
suspend fun ProfileStore.setWorkOrderTheme(theme: Int) = suspendCoroutine { continuation ->
    setClientWorkOrderTheme(theme, object: Finish<Boolean> {
        override fun success(result: Boolean) {
            continuation.resume(result)
        }
    })
}

suspend fun ProfileStore.clientProfile(refresh:Boolean = false) = suspendCoroutine { continuation ->
    try {
        getClientProfile(refresh, object: Callback<UserProfile> {
            override fun success(user: UserProfile) {
                continuation.resume(ProfileResponse.Success(user))
            }

            override fun failure(error: NetworkError) {
                continuation.resume(ProfileResponse.Failure(error))
            }
        })
    } catch (e: Throwable) {
        // Wraps the thrown exception in a NetworkError so the caller gets a Failure instead of an
        // exception.
        continuation.resume(ProfileResponse.Failure(NetworkError(e)))
    }
}

suspend fun ProfileStore.workOrder(workOrderID: Int, refresh:Boolean = false) = suspendCoroutine { continuation ->
    getWorkOrder(workOrderID, refresh, object: Callback<WorkOrderDetail> {
        override fun success(woDetail: WorkOrderDetail) {
            continuation.resume(ProfileResponse.Success(woDetail))
        }

        override fun failure(error: NetworkError) {
            continuation.resume(ProfileResponse.Failure(error))
        }
    })
}

/**
 * Unlike the other fetches, this one takes no refresh flag. asHost is passed straight through to
 * getAllWorkOrders.
 */
suspend fun ProfileStore.allWorkOrders(asHost: Boolean = false) = suspendCoroutine { continuation ->
    getAllWorkOrders(asHost, object: Callback<List<WorkOrderSearch>> {
        override fun success(woList: List<WorkOrderSearch>) {
            continuation.resume(ProfileResponse.Success(woList))
        }

        override fun failure(error: NetworkError) {
            continuation.resume(ProfileResponse.Failure(error))
        }
    })
}
/**
 * The success value is one WorkOrderDetail, and no work order ID is passed in.
 */
suspend fun ProfileStore.clientWorkOrder(refresh:Boolean = false) = suspendCoroutine { continuation ->
    getClientWorkOrder(refresh, object: Callback<WorkOrderDetail> {
        override fun success(woDetail: WorkOrderDetail) {
            continuation.resume(ProfileResponse.Success(woDetail))
        }

        override fun failure(error: NetworkError) {
            continuation.resume(ProfileResponse.Failure(error))
        }
    })
}
