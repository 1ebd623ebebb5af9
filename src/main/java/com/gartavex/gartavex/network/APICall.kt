/*
 * Turns callback-based requests on Network.shared into suspending calls and maps their raw JSON
 * results to typed values. APICallInternal chooses a request overload based on which body argument
 * is set, and resumes the coroutine from whichever callback fires. APICall wraps it, passes errors
 * through, and builds one of several results: Unit, a class annotated for the full result, an
 * array, a list, a data class, or a class with a JSONObject constructor. extend turns an
 * APIResponse into the matching UIResponse.
 */
package com.gartavex.gartavex.network

import com.gartavex.gartavex.utils.GartavexFullResult
import com.gartavex.gartavex.utils.toDataClass
import com.gartavex.gartavex.utils.toList
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.ParameterizedType
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Success keeps both its code and its data, while Error keeps only its NetworkError.
 */
fun <T> APIResponse<T>.extend(): UIResponse<T> {
    return when (this) {
        is APIResponse.Success -> UIResponse.Success(this.code, this.data)
        is APIResponse.Error -> UIResponse.Error(this.error)
    }
}

/**
 * Suspends until the callback resumes the continuation, which must happen only once because a
 * second resume on the same continuation throws.
 */
suspend fun APICallInternal(
    method: String,
    api: String,
    requireAuth: Boolean = true,
    canCache: Boolean = true,
    params: JSONObject? = null,
    formParams: HashMap<String, String>? = null,
    upload: List<NetworkUploadFile>? = null
): APIResponse<Any?> = suspendCoroutine { cont ->

    val callback = object : Network.Callback {

        override fun success(success: Int, obj: Any?) {
            cont.resume(APIResponse.Success(success, obj))
        }

        override fun failure(error: NetworkError) {
            cont.resume(APIResponse.Error(error))
        }

    }

    when {
        // At most one of params, formParams and upload may be set, and each case goes to its own
        // overload. canCache is passed only in the form and no-body cases.
        params != null && formParams == null && upload == null -> Network.shared.request(method, api, requireAuth, params, callback)
        formParams != null && params == null && upload == null -> Network.shared.request(method, api, requireAuth, canCache, formParams, callback)
        upload != null && params == null && formParams == null -> Network.shared.request(method, api, requireAuth, upload, callback)
        params == null && formParams == null && upload == null -> Network.shared.request(method, api, requireAuth, canCache, callback)
        else -> {
            // Setting two or more body kinds sends nothing and resumes at once with an error.
            val e = RuntimeException("Invalid request parameters")
            cont.resume(APIResponse.Error(NetworkError(e)))
        }
    }

}

suspend inline fun <reified T : Any> APICall(
    method: String = "GET",
    api: String,
    requireAuth: Boolean = true,
    canCache: Boolean = true,
    params: JSONObject? = null,
    formParams: HashMap<String, String>? = null,
    upload: List<NetworkUploadFile>? = null
): APIResponse<T> {

    return try {

        val response = APICallInternal(
            method, api, requireAuth, canCache, params, formParams, upload)

        // Errors are passed on unchanged, and the cast holds because Error's type parameter is
        // Nothing.
        if (response !is APIResponse.Success<*>) {
            @Suppress("UNCHECKED_CAST")
            return response as APIResponse<T> // Forward error
        }

        val code = response.code
        // A Unit result never reads the body, so a response with no object body still succeeds.
        if (T::class == Unit::class) {
            @Suppress("UNCHECKED_CAST")
            return APIResponse.Success(code, Unit as T)
        }

        // Every other result needs a JSONObject body. Any other payload throws ClassCastException,
        // which the catch below turns into an Error.
        val data = response.data as JSONObject

        // Check for GartavexFullResult annotation to return the full API response as a data class
        val hasAnnotation = T::class.annotations.any { it is GartavexFullResult }
        // An annotated type is mapped from the whole body, and any "data" field is ignored.
        if (hasAnnotation) {
            val dataClass = data.toDataClass(T::class)
            return APIResponse.Success(code, dataClass)
        }

        // Use the 'data' field of the response, or the whole response if it has none
        val dataObject = data.opt("data") ?: data

        if (dataObject is JSONArray) {

            // For example, T = Array<Foo> with body {"data":[...]} gives the element type Foo.
            val requiredType = if (T::class.java.isArray) {
                // Response is an array; its elements have the component type
                T::class.java.componentType.kotlin
            }
            else if (List::class.java.isAssignableFrom(T::class.java)) {
                // Response should be a list of data classes
                val type = T::class.java.genericInterfaces.firstOrNull {
                    it is ParameterizedType && it.rawType == List::class.java
                }
                // If no List interface with a type argument is found, requiredType stays null and
                // null is passed to toList.
                val innerType = (type as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
                (innerType as? Class<*>)?.kotlin
            }
            else {
                throw IllegalArgumentException("Data is an array, not a type")
            }

            val list = dataObject.toList(requiredType)

            if (T::class.java.isArray) {
                // The list cannot be cast to an array type, so a typed array is built and filled
                // element by element. The !! cannot fail here because isArray was checked above.
                val array = java.lang.reflect.Array.newInstance(T::class.java
                    .componentType!!, list.size)
                list.forEachIndexed { index, item ->
                    java.lang.reflect.Array.set(array, index, item) }
                @Suppress("UNCHECKED_CAST")
                return APIResponse.Success(code, array as T)
            }

            @Suppress("UNCHECKED_CAST")
            return APIResponse.Success(code, list as T)

        }
        else if (dataObject is JSONObject) {
            // A non-data class needs a public constructor that takes a JSONObject. Without one,
            // getConstructor throws NoSuchMethodException, which is returned as an Error.
            val dataClass = if (!T::class.isData) {
                T::class.java
                    .getConstructor(JSONObject::class.java)
                    .newInstance(dataObject)
            } else {
                dataObject.toDataClass(T::class)
            }
            return APIResponse.Success(code, dataClass)
        }

        // This is reached when the data is neither an array nor an object, for example a string or
        // a number.
        throw IllegalArgumentException("A return result of type array or ")

    }
    catch (e: Throwable) {
        // Every exception from the request or the mapping is wrapped in a NetworkError.
        APIResponse.Error(NetworkError(e))
    }

}
