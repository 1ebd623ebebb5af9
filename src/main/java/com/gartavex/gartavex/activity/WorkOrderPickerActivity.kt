/*
 * Shows the user's work orders as a list and routes the one they choose. The activity reads its
 * launch mode and starting work order ID, passes them to WorkOrderPickerModel, builds the Compose
 * screen and then starts the model's network request. The screen reads the model's user,
 * workOrders, selected and showProfile state, and calls back into the activity to open the
 * profile, continue or finish. On continue, an active work order is saved in WorkOrderIDStore and
 * opened, and an inactive one opens PreviousDestinationActivity. Finishing restores the model's
 * theme unless an active work order was opened.
 */
package com.gartavex.gartavex.activity

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.gartavex.gartavex.R
import com.gartavex.gartavex.ViewModels.WorkOrderPickerModel
import com.gartavex.gartavex.data.UserProfile
import com.gartavex.gartavex.data.workorder.WorkOrderSearch
import com.gartavex.gartavex.network.UIResponse
import com.gartavex.gartavex.network.WorkOrderIDStore
import com.gartavex.gartavex.profile.ProfileStore
import com.gartavex.gartavex.themes.GartavexTheme
import com.gartavex.gartavex.view.newui.SelectableListItem
import com.gartavex.gartavex.view.newui.SubmitButton
import com.gartavex.gartavex.view.newui.hr

class WorkOrderPickerActivity : BaseAccountActivity() {

    private val viewModel: WorkOrderPickerModel by viewModels()
    /**
     * True when launched with the onStartup extra. It decides where workOrderID comes from and
     * whether re-picking the current order just closes the picker.
     */
    private var onStartup = false
    /**
     * ID of the work order that was current when the picker opened. startSelectedActivity compares
     * the chosen order with it.
     */
    private var workOrderID = 0
    /**
     * Set once an active work order is opened, so handleFinish then skips restoreTheme.
     */
    private var launchingNewClientScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        // A missing bundle and a missing extra both count as false.
        onStartup = bundle?.getBoolean("onStartup", false) ?: false
        // At startup the ID comes from WorkOrderIDStore, where startSelectedActivity saves each
        // active pick. Otherwise it comes from the profile's clientWorkOrderID.
        workOrderID = if (onStartup) WorkOrderIDStore.shared.savedWorkOrderID else ProfileStore.shared.clientWorkOrderID

        // Called before setContent and runNetworkRequest, so the ID and mode are set before the
        // screen is built and the request runs.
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
        // Runs after setContent. While the responses are Empty, the screen shows the loading
        // subtitle and a spinner.
        viewModel.runNetworkRequest()
    }

    /**
     * Continue handler. It returns without action if nothing is selected or if either the work
     * orders or the user hasn't loaded as Success, because the chosen row and the profile both
     * come from those responses.
     */
    fun startSelectedActivity() {
        val selectedIndex = viewModel.selected.value
        if (selectedIndex == -1) { return }
        val workOrdersResponse = viewModel.workOrders.value
        if (workOrdersResponse !is UIResponse.Success) { return }
        val userProfileResponse = viewModel.user.value
        if (userProfileResponse !is UIResponse.Success) { return }
        val userProfile = userProfileResponse.data
        val workOrders = workOrdersResponse.data
        // selected holds the row index that the list passed to setSelectedIndex, so it indexes
        // this same list.
        val workOrder = workOrders[selectedIndex]

        // Re-picking the current work order outside of startup just closes the picker
        if (workOrderID == workOrder.id && !onStartup) {
            finish()
            return
        }
        // Active orders open the client work order screen. The ID is saved first so that a later
        // onStartup launch takes it as workOrderID.
        if (workOrder.isActive) {
            launchingNewClientScreen = true
            WorkOrderIDStore.shared.savedWorkOrderID = workOrder.id
            openClientWorkOrderByID(workOrder.id, userProfile)

        } else {
            // Inactive orders open PreviousDestinationActivity without the user profile, and this
            // path does not call finish.
            startActivity(PreviousDestinationActivity::class.java) {
                putInt("workOrderID", workOrder.id)
                putBoolean("showUserProfile", false)
            }
        }
    }

    /**
     * Both back presses and the finish callback end here.
     */
    fun handleFinish() {
        if (!launchingNewClientScreen) {
            viewModel.restoreTheme()
        }
        finish()
    }
}

/**
 * Builds the screen from the model's state. The user response supplies the subtitle, userID and
 * initials, each with a fallback until it is Success, and every action leaves through the three
 * callbacks.
 */
@Composable
private fun WorkOrderPickerActivityLayout(
    viewModel: WorkOrderPickerModel,
    onOpenProfile: () -> Unit,
    onContinue: () -> Unit,
    onFinish: () -> Unit,
) {
    val scrollState: ScrollState = rememberScrollState()
    val userResponse by viewModel.user.collectAsState()
    // Kept as State instead of being unwrapped and handed to WorkOrderPickerContent, which reads
    // .value itself.
    val workOrders = viewModel.workOrders.collectAsState()
    val selected: Int by viewModel.selected
    val showProfile: Boolean by viewModel.showProfile
    // The explicit casts below are needed because userResponse is a delegated property, which
    // Kotlin won't smart-cast.
    val subtitle: String = when (userResponse) {
        UIResponse.Empty -> stringResource(R.string.label_loading)
        is UIResponse.Error -> stringResource(R.string.label_loading_error)
        is UIResponse.Success -> stringResource(
            R.string.message_workpicker,
            (userResponse as UIResponse.Success<UserProfile>).data.firstName,
        )
    }
    // -1 stands for "no user loaded yet"
    val userID = if (userResponse is UIResponse.Success) {
        (userResponse as UIResponse.Success<UserProfile>).data.id
    } else {
        -1
    }
    // Stays empty until the user loads, which also leaves the initials button blank.
    val userInitials: String = if (userResponse is UIResponse.Success) {
        (userResponse as UIResponse.Success<UserProfile>).data.abbreviation
    } else {
        ""
    }

    // Back presses go through onFinish so the theme is restored before closing.
    BackHandler(enabled = true) {
        onFinish()
    }

    GartavexTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                WorkOrderPickerTopBar(subtitle, userInitials, onOpenProfile, showProfile)
            },
            bottomBar = {
                WorkOrderPickerBottomBar(onContinue, selected)
            },
            content = {
                WorkOrderPickerContent(scrollState, workOrders, userID, selected, viewModel, Modifier.padding(it))
            },
        )
    }
}

/**
 * Design-time preview in which MockWorkOrderPickerModel supplies the model and the callbacks do
 * nothing.
 */
@Composable
@Preview
private fun WorkOrderPickerActivityPreview(
    @PreviewParameter(MockWorkOrderPickerModel::class) viewModel: WorkOrderPickerModel,
) = WorkOrderPickerActivityLayout(
    viewModel = viewModel,
    onOpenProfile = {},
    onContinue = {},
    onFinish = {},
)

/**
 * Title and greeting; the initials button to the profile shows only when the model asks for it.
 */
@Composable
private fun WorkOrderPickerTopBar(
    subtitle: String,
    userInitials: String,
    onOpenProfile: () -> Unit,
    showProfile: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the titles the remaining width, so the 44dp initials button sits at the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.title_workpicker),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (showProfile) {
            // The factory builds the button once, and update sets its text again on each
            // recomposition, so initials that arrive after loading replace the empty first value.
            AndroidView(
                factory = InitialsButtonFactory(userInitials, onOpenProfile),
                modifier = Modifier.size(44.dp),
                update = { it.setText(userInitials) }
            )
        }
    }
}

/**
 * The work orders as a single-choice list; a work order of another client names that client.
 */
@Composable
private fun WorkOrderPickerContent(
    scrollState: ScrollState,
    workOrders: State<UIResponse<List<WorkOrderSearch>>>,
    userID: Any,
    selected: Int,
    viewModel: WorkOrderPickerModel,
    modifier: Modifier = Modifier,
) {
    // The whole column scrolls, since the rows are emitted in a loop and not as a lazy list.
    Column(modifier = modifier
        .fillMaxSize()
        .verticalScroll(scrollState)
    ) {
        // Empty shows a spinner, Error shows a message, and Success shows the list.
        when (val response = workOrders.value) {
            UIResponse.Empty -> Box(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
            is UIResponse.Error -> WorkOrderPickerMessage(stringResource(R.string.label_loading_error))
            is UIResponse.Success -> {
                // There is no else branch. With an empty list the loop below draws nothing, so
                // only the message appears.
                if (response.data.isEmpty()) {
                    WorkOrderPickerMessage(stringResource(R.string.message_no_work_orders))
                }
                // Each row's index is what setSelectedIndex stores and what startSelectedActivity
                // later reads back.
                response.data.forEachIndexed { index, workOrder ->
                    val from = workOrder.clientFromLocation
                    // owner is the client's name only when the work order's client id differs from
                    // userID. While the user is still loading, the comparison is against -1.
                    val owner = workOrder.client?.takeIf { it.id != userID }?.name
                    // Example: from "A" and destination "B" gives "A to B", and with no from the
                    // row shows just the destination. The second line shows the other client's
                    // name, else the stage.
                    SelectableListItem(
                        text = if (from == null) workOrder.clientDestination else "$from to ${workOrder.clientDestination}",
                        secondaryText = owner ?: workOrder.stage,
                        selected = index == selected,
                        modifier = Modifier
                            .clickable { viewModel.setSelectedIndex(index) }
                            .padding(vertical = 12.dp)
                    )
                    // A divider follows every row, including the last one.
                    hr(16.dp)
                }
            }
        }
    }
}

/**
 * Centred, padded note used for load errors and for the empty list.
 */
@Composable
private fun WorkOrderPickerMessage(text: String) = Text(
    text = text,
    modifier = Modifier.fillMaxWidth().padding(32.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    textAlign = TextAlign.Center,
    style = MaterialTheme.typography.bodyMedium
)

/**
 * Continue is enabled once a work order is selected.
 */
@Composable
private fun WorkOrderPickerBottomBar(onContinue: () -> Unit, selected: Int) {
    SubmitButton(
        text = R.string.button_continue,
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(16.dp),
        enabled = selected != -1,
        onClick = onContinue
    )
}
