package com.gartavex.gartavex.activity

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.gartavex.gartavex.data.workorder.WorkOrderSearch
import com.gartavex.gartavex.network.WorkOrderIDStore
import com.gartavex.gartavex.profile.ProfileResponse
import com.gartavex.gartavex.profile.ProfileStore
import com.gartavex.gartavex.profile.clientProfile
import com.gartavex.gartavex.themes.GartavexTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a summary of newly found work orders and lets the user open the first one or close the
 * screen.
 */
class NewWorkOrderActivity : BaseAccountActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the activity is started without extras.
        val extras = intent.extras!!
        // Each array element is cast to WorkOrderSearch, so any other Parcelable type in
        // "newWorkOrders" throws a ClassCastException.
        val searchResults = extras.getParcelableArray("newWorkOrders")?.map { it as WorkOrderSearch }

        // Only the first result drives the title and the open action; an empty array throws here.
        val mainWorkOrder = searchResults?.get(0)
        val from = mainWorkOrder?.clientFromLocation
        val to = mainWorkOrder?.clientDestination ?: "?"
        // A missing destination shows as "?", so a null origin gives "To ?".
        val title = if (from == null) "To $to" else "$from to $to"

        setContent {
            GartavexTheme(dynamicColor = true) {
                NewWorkOrderActivityLayout(title = title, openRelocation = {
                    openRelocation(mainWorkOrder)
                }, dismiss = remember(this) { { finish() } })
            }
        }
    }

    /**
     * A null work order does nothing, so the button is inert when no results were passed.
     */
    fun openRelocation(workOrder: WorkOrderSearch?) {
        if (workOrder == null) {
            return
        }
        // The ID is saved before the profile loads, so it stays stored even when opening fails.
        WorkOrderIDStore.shared.setSavedWorkOrderID(workOrder.id)

        lifecycleScope.launch {
            val profile = ProfileStore.shared.clientProfile()
            // Any non-success profile response ends silently without opening the work order.
            if (profile is ProfileResponse.Success) {
                withContext(Dispatchers.Main) {
                    openClientWorkOrderByID(workOrder.id, profile.data)
                }
            }
        }
    }
}
