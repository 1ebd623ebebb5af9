package com.gartavex.gartavex.activity

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter

import com.gartavex.gartavex.R
import com.gartavex.gartavex.ViewModels.WorkOrderPickerModel
import com.gartavex.gartavex.data.UserProfile
import com.gartavex.gartavex.themes.GartavexTheme
import com.gartavex.gartavex.network.UIResponse

@Composable
private fun WorkOrderPickerActivityLayout(
    viewModel: WorkOrderPickerModel,
    onOpenProfile: () -> Unit,
    onContinue: () -> Unit,
    onFinish: () -> Unit,
) {
    // Remembered across recompositions so the list keeps its scroll position while user or order
    // data updates.
    val scrollState: ScrollState = rememberScrollState()
    val userResponse by viewModel.user.collectAsState()
    // Kept as State rather than delegated, so the content reads the current value itself and only
    // it recomposes on order changes.
    val workOrders = viewModel.workOrders.collectAsState()
    val selected: Int by viewModel.selected
    val showProfile: Boolean by viewModel.showProfile
    // Each UIResponse branch is covered; Empty shows the loading text until the user arrives.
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
    // Empty initials leave the profile button blank until the user has loaded.
    val userInitials: String = if (userResponse is UIResponse.Success) {
        (userResponse as UIResponse.Success<UserProfile>).data.abbreviation
    } else {
        ""
    }

    // Disabled, so onFinish never runs from here and back presses fall through to the default
    // handling.
    BackHandler(enabled = false) {
        onFinish()
    }

    // The theme wraps the Scaffold so the top bar, bottom bar and content all take the same
    // styling.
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
                WorkOrderPickerContent(scrollState, workOrders, userID, selected, viewModel)
            },
        )
    }
}

/**
 * Preview uses MockWorkOrderPickerModel and no-op callbacks, so it needs no running activity.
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
