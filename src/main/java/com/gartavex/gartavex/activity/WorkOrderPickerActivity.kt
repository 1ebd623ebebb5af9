package com.gartavex.gartavex.activity

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.gartavex.gartavex.ViewModels.WorkOrderPickerModel
import com.gartavex.gartavex.network.UIResponse
import com.gartavex.gartavex.network.WorkOrderIDStore
import com.gartavex.gartavex.profile.ProfileStore

class WorkOrderPickerActivity : BaseAccountActivity() {

    private val viewModel: WorkOrderPickerModel by viewModels()
    private var onStartup = false
    private var workOrderID = 0.toInt()
    private var launchingNewClientScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        onStartup = bundle?.getBoolean("onStartup", false) ?: false
        // At startup the last saved work order is preselected; otherwise the one on the client
        // profile is.
        workOrderID = if (onStartup) WorkOrderIDStore.shared.savedWorkOrderID else ProfileStore.shared.clientWorkOrderID

        viewModel.setStartupState(workOrderID, onStartup)

        setContent {
            WorkOrderPickerActivityLayout(
                viewModel,
                {this.startActivity(ClientProfileActivity::class.java){
                    putBoolean("hideOrders", true)
                    putBoolean("hideBookings", true)
                    putBoolean("hideTimeline", true)
                }},
                { this.startSelectedActivity() }, { this.handleFinish() }
            )
        }
        viewModel.runNetworkRequest()
    }

    fun startSelectedActivity() {
        // Nothing happens unless an item is selected (-1 means none) and both the work order list
        // and the user profile have loaded successfully.
        val selectedIndex = viewModel.selected.value
        if (selectedIndex == -1) { return }
        val workOrdersResponse = viewModel.workOrders.value
        if (workOrdersResponse !is UIResponse.Success) { return }
        val userProfileResponse = viewModel.user.value
        if (userProfileResponse !is UIResponse.Success) { return }
        val userProfile = userProfileResponse.data
        val workOrders = workOrdersResponse.data
        val workOrder = workOrders[selectedIndex]

        // Re-picking the current work order outside of startup just closes the picker
        if (workOrderID == workOrder.id && !onStartup) {
            finish()
            return
        }
        // Only active work orders are saved as the current one and opened as a client screen;
        // inactive ones open read-only in the previous destination view.
        if (workOrder.isActive) {
            // Set before opening so handleFinish skips restoring the theme.
            launchingNewClientScreen = true
            WorkOrderIDStore.shared.savedWorkOrderID = workOrder.id
            openClientWorkOrderByID(workOrder.id, userProfile)

        } else {
            startActivity(PreviousDestinationActivity::class.java) {
                putInt("workOrderID", workOrder.id)
                putBoolean("showUserProfile", false)
            }
        }
    }

    fun handleFinish() {
        // Leave the theme unchanged when a new client screen is being opened for the chosen work
        // order; otherwise restore it before closing.
        if (!launchingNewClientScreen) {
            viewModel.restoreTheme()
        }
        finish()
    }
}
