/*
 * Shows a full-screen notice for a newly found work order and lets the user either open it or
 * close the screen. onCreate reads the WorkOrderSearch results from the intent extras, builds a
 * route title from the first one and passes two callbacks to the Compose layout. Viewing stores
 * that work order's id in WorkOrderIDStore, fetches the client profile in a coroutine and, once a
 * successful profile arrives, opens the work order through openClientWorkOrderByID. PolicyIcon is
 * a lazily built vector that the preview code also uses.
 */
package com.gartavex.gartavex.activity

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.gartavex.gartavex.R
import androidx.lifecycle.lifecycleScope
import com.gartavex.gartavex.data.workorder.WorkOrderSearch
import com.gartavex.gartavex.network.WorkOrderIDStore
import com.gartavex.gartavex.profile.ProfileResponse
import com.gartavex.gartavex.profile.ProfileStore
import com.gartavex.gartavex.profile.clientProfile
import com.gartavex.gartavex.themes.GartavexTheme
import com.gartavex.gartavex.view.newui.SubmitButton
import com.gartavex.gartavex.view.newui.SubmitButtonStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewWorkOrderActivity : BaseAccountActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras!!
        // Each parceled element is cast to WorkOrderSearch. A missing "newWorkOrders" key leaves
        // searchResults null, and every value derived from it below then falls back to null or a
        // placeholder.
        val searchResults = extras.getParcelableArray("newWorkOrders")?.map { it as WorkOrderSearch }

        // Only the first search result drives the title and the view button; any further results
        // are ignored.
        val mainWorkOrder = searchResults?.get(0)
        val from = mainWorkOrder?.clientFromLocation
        val to = mainWorkOrder?.clientDestination ?: "?"
        // Worked example: origin "A" and destination "B" give "A to B"; with no origin the title
        // is "To B", and a missing destination shows as "?", giving "To ?".
        val title = if (from == null) "To $to" else "$from to $to"

        setContent {
            GartavexTheme {
                // dismiss is remembered against the activity, so the same lambda instance is
                // passed on every recomposition. The openRelocation lambda captures mainWorkOrder,
                // which may be null.
                NewWorkOrderActivityLayout(title = title, openRelocation = {
                    openRelocation(mainWorkOrder)
                }, dismiss = remember(this) { { finish() } })
            }
        }
    }

    fun openRelocation(workOrder: WorkOrderSearch?) {
        if (workOrder == null) {
            return
        }
        // The id is saved before the profile request starts, so the store holds it even if the
        // request later fails and nothing opens.
        WorkOrderIDStore.shared.savedWorkOrderID = workOrder.id

        // lifecycleScope ties the request to the activity, so it is cancelled if the activity is
        // destroyed before the profile returns.
        lifecycleScope.launch {
            val profile = ProfileStore.shared.clientProfile()
            // Any non-Success response ends the coroutine silently, and the user stays on this
            // screen with no message.
            if (profile is ProfileResponse.Success) {
                // Navigation runs on the main dispatcher whichever dispatcher clientProfile
                // resumed on.
                withContext(Dispatchers.Main) {
                    openClientWorkOrderByID(workOrder.id, profile.data)
                }
            }
        }
    }
}

/**
 * The policy icon over the announcement and the route; the buttons open the work order or close
 * the screen.
 */
@Composable
private fun NewWorkOrderActivityLayout(title: String, openRelocation: () -> Unit, dismiss: () -> Unit) {
    // The two buttons sit in the bottomBar so they stay pinned above the navigation bar. The
    // content area is padded by the Scaffold insets so it is not drawn under them.
    Scaffold(
        bottomBar = {
            Column(
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // This is the primary action; it invokes openRelocation, which does nothing when
                // there is no work order.
                SubmitButton(
                    text = R.string.button_view_relocation,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = openRelocation
                )
                // The text style makes closing the lower-emphasis action beneath the primary
                // button.
                SubmitButton(
                    text = R.string.button_close,
                    modifier = Modifier.fillMaxWidth(),
                    style = SubmitButtonStyle.text(),
                    onClick = dismiss
                )
            }
        }
    ) { insets ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(insets)
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the icon as decorative, so screen readers skip it
            // and read only the texts below.
            Icon(
                imageVector = PolicyIcon,
                contentDescription = null,
                modifier = Modifier.size(96.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.label_new_work_order),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/**
 * A shield with a check mark cut out of it, on a 24 by 24 grid.
 */
val PolicyIcon: ImageVector by lazy {
    // lazy builds the vector once on first access and reuses it afterwards. The black fill is only
    // the path colour; Icon replaces it with its tint when drawing.
    ImageVector.Builder(
        name = "Policy",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd) {
        // This outer subpath is the shield. It runs from the top point down the left edge, curves
        // to the bottom point at (12, 22) and back up the right edge, and close() returns it to
        // the top.
        moveTo(12f, 2f)
        lineTo(4f, 5f)
        verticalLineTo(11f)
        curveTo(4f, 16.05f, 7.41f, 20.76f, 12f, 22f)
        curveTo(16.59f, 20.76f, 20f, 16.05f, 20f, 11f)
        verticalLineTo(5f)
        close()
        // This inner subpath is the check-mark outline, a band about 2 units wide whose corner
        // sits at (10.5, 16). With EvenOdd filling, this area also lies inside the shield, so it
        // is covered twice and left unfilled, which shows as a cut-out.
        moveTo(10.5f, 16f)
        lineTo(7f, 12.5f)
        lineTo(8.4f, 11.1f)
        lineTo(10.5f, 13.2f)
        lineTo(15.6f, 8.1f)
        lineTo(17f, 9.5f)
        close()
    }.build()
}
