/*
 * Loads records with a GET request to "today". runNetworkRequest sets state to Loading, calls
 * APICallInternal, and turns a success's JSON into Array<PageDataRecord> through parseSuccess. It
 * then publishes the result to data via extend and passes any error to the base handleError, which
 * may rerun the request. state returns to Idle after every attempt, whether it succeeded or
 * failed.
 */
package com.gartavex.gartavex.ViewModels

import androidx.lifecycle.viewModelScope
import com.gartavex.gartavex.data.PageDataRecord
import com.gartavex.gartavex.network.APICallInternal
import com.gartavex.gartavex.network.APIResponse
import com.gartavex.gartavex.network.NetworkError
import com.gartavex.gartavex.network.UIResponse
import com.gartavex.gartavex.network.UIState
import com.gartavex.gartavex.network.extend
import com.gartavex.gartavex.utils.GartavexFullResult
import com.gartavex.gartavex.utils.toDataClass
import com.gartavex.gartavex.utils.toList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class WelcomeViewModel: AbstractKotlinViewModel() {
    val state = MutableStateFlow<UIState>(UIState.Idle)
    val data = MutableStateFlow<UIResponse<Array<PageDataRecord>>>(UIResponse.Empty)

    override fun runNetworkRequest() {
        viewModelScope.launch {
            state.value = UIState.Loading

            // Any exception from the call or from parsing becomes an APIResponse.Error wrapping a
            // NetworkError. The coroutine therefore keeps running, and state still returns to
            // Idle.
            val res = try {
                val res = APICallInternal("GET", "today", false, true, null, null, null)

                if (res is APIResponse.Success<*>) {
                    parseSuccess(res)
                } else {
                    res
                }
            } catch(e: Throwable) {
                APIResponse.Error(NetworkError(e))
            }

            // parseSuccess typed the data as Array<PageDataRecord>; errors carry no data.
            @Suppress("UNCHECKED_CAST")
            data.value = (res as APIResponse<Array<PageDataRecord>>).extend()

            // data has already been updated by this point, so observers see the error state before
            // the base class's retry logic starts.
            if (res is APIResponse.Error) {
                handleError(res.error)
            }

            state.value = UIState.Idle
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseSuccess(res: APIResponse.Success<*>): APIResponse<*> {
        val preProcessedJSONData = res.data as JSONObject

        // With GartavexFullResult on the type, the whole JSON object is parsed without unwrapping
        // "data".
        val parsedData = if (Array<PageDataRecord>::class.annotations.any { it is GartavexFullResult }) {
            preProcessedJSONData.toDataClass(Array<PageDataRecord>::class)
        } else {
            // Unwraps "data" when it is present and otherwise uses the whole object. For example,
            // {"data":[...]} yields the array, while {"x":1} yields the object itself.
            val jsonData = preProcessedJSONData.opt("data") ?: preProcessedJSONData

            // Any value other than a JSONArray or JSONObject, such as a string or number under
            // "data", throws. The caller turns that exception into an error response.
            when (jsonData) {
                is JSONArray -> {
                    // Each element is converted with toList and then copied into an array created
                    // by reflection, so the runtime element type is PageDataRecord.
                    val list = jsonData.toList(PageDataRecord::class)
                    val records = java.lang.reflect.Array.newInstance(PageDataRecord::class.java, list.size) as Array<PageDataRecord>
                    list.forEachIndexed { index, item -> java.lang.reflect.Array.set(records, index, item) }
                    records
                }

                is JSONObject -> {
                    // When isData is false, the JSONObject constructor is invoked with the full
                    // response object, not the unwrapped jsonData.
                    if (Array<PageDataRecord>::class.isData) {
                        jsonData.toDataClass(Array<PageDataRecord>::class)
                    } else {

                        // if the class is not a data object it must have a constructor that takes a JSONObject
                        Array<PageDataRecord>::class.java.getConstructor(JSONObject::class.java)
                            .newInstance(preProcessedJSONData)
                    }
                }
                else -> throw IllegalArgumentException("A return result of type array or ")
            }
        }

        // The original status code is kept alongside the parsed data.
        return APIResponse.Success(code = res.code, data = parsedData)
    }

    /**
     * Returns the model unchanged, with no seeded state.
     */
    fun mock(): WelcomeViewModel {
        return this
    }
}
