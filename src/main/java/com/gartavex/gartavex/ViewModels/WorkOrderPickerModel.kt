/*
 * Loads the logged-in user and the list of selectable work orders, publishes both as observable
 * state, and picks which work order starts selected and whether the profile screen should be
 * shown. setStartupState supplies the startup work order ID and mode that runNetworkRequest and
 * restoreTheme read, so it must be called before either. Later selection changes through
 * setSelectedIndex also switch the app theme to the chosen work order.
 */
package com.gartavex.gartavex.ViewModels

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.gartavex.gartavex.data.UserProfile
import com.gartavex.gartavex.data.workorder.WorkOrderSearch
import com.gartavex.gartavex.network.UIResponse
import com.gartavex.gartavex.network.UIState
import com.gartavex.gartavex.profile.ProfileResponse
import com.gartavex.gartavex.profile.ProfileStore
import com.gartavex.gartavex.profile.allWorkOrders
import com.gartavex.gartavex.profile.extend
import com.gartavex.gartavex.profile.loggedInUser
import com.gartavex.gartavex.themes.ThemeStore
import com.gartavex.gartavex.utils.WorkOrderCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for determining all the selectable WorkOrders
 */
class WorkOrderPickerModel: AbstractKotlinViewModel() {

    //state
    val state: MutableStateFlow<UIState> = MutableStateFlow(UIState.Idle)
    val user: MutableStateFlow<UIResponse<UserProfile>> = MutableStateFlow(UIResponse.Empty)
    val workOrders: MutableStateFlow<UIResponse<List<WorkOrderSearch>>> = MutableStateFlow(UIResponse.Empty)
    /**
     * Index into the published work order list; -1 means nothing is selected.
     */
    val selected: MutableIntState = mutableIntStateOf(-1)
    val showProfile: MutableState<Boolean> = mutableStateOf(false)

    /**
     * A value of 0 means there is no startup work order, and restoreTheme then falls back to the
     * default theme.
     */
    private var startupWorkOrderID: Int = 0
    private var inStartupMode: Boolean = false

    fun setStartupState(workOrderID: Int, inStartup: Boolean) {
        this.startupWorkOrderID = workOrderID
        this.inStartupMode = inStartup
    }

    //routines
    override fun runNetworkRequest() {

        viewModelScope.launch {
            state.value = UIState.Loading

            // A failed profile lookup is reported through handleError and leaves profile null,
            // while the response is still published to user either way.
            val response = ProfileStore.shared.loggedInUser()
            val profile = when(response) {
                is ProfileResponse.Failure -> {
                    handleError(response.error)
                    null
                }
                is ProfileResponse.Success -> {
                    response.data
                }
            }
            user.value = response.extend()

            // Work orders are fetched even when the profile lookup failed, and only a successful
            // result is written to WorkOrderCache, while either outcome is published through
            // extend.
            val workRes = ProfileStore.shared.allWorkOrders(false)
            if(workRes is ProfileResponse.Failure) {
                handleError(workRes.error)
            }
            else if(workRes is ProfileResponse.Success) {
                val data = workRes.data
                WorkOrderCache.saveCache(data)
            }

            this@WorkOrderPickerModel.workOrders.value = workRes.extend()
            val current = this@WorkOrderPickerModel.workOrders.value

            //select the initial WorkOrder for the preference screen
            var active = false
            if(current is UIResponse.Success) {
                var idx = 0
                // The scan stops at the first ID match, so active only reflects work orders before
                // it. For example, startupWorkOrderID 7 with IDs [3, 7] sets selected to 1 and
                // checks only the order with ID 3.
                for(workOrder in current.data) {
                    if(workOrder.id == startupWorkOrderID) {
                        selected.value = idx
                        break
                    }
                    if(workOrder.isActive) {
                        active = true
                    }
                    idx += 1
                }
            }

            if(!active && inStartupMode && profile != null) {
                //in this case we want to show the profile screen
                showProfile.value = true
            }

            //show the profile only when no active workorder was found while in startup mode
            showProfile.value = (active == false && inStartupMode)
        }
    }

    /**
     * Applies the theme of the startup work order, or the default theme when no startup ID was
     * set.
     */
    fun restoreTheme() {
        if(startupWorkOrderID == 0) {
            ThemeStore.shared.updateThemeFromDefault()
        }
        else {
            ThemeStore.shared.updateThemeFromWorkOrderID(startupWorkOrderID)
        }
    }

    /**
     * Stores the index first so the UI reflects it. Then, for a non-negative index and a loaded
     * list, it applies that work order's theme. The index must lie within the list, and the theme
     * is left unchanged while the list is loading or has failed.
     */
    fun setSelectedIndex(index: Int) {
        this@WorkOrderPickerModel.selected.value = index

        if(index == -1) {
            return
        }

        when(val res = this@WorkOrderPickerModel.workOrders.value) {
            is UIResponse.Success -> {
                val data = res.data.get(index)
                ThemeStore.shared.updateThemeFromWorkOrderID(data.id)
            }
            else -> {}
        }
    }

    fun mock(): WorkOrderPickerModel {
        return this
    }
}
