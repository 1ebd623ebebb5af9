/*
 * Builds a full-screen page with a title bar and optional subtitle, a bottom bar supplied by the
 * caller, a vertically scrolling body, and a centred spinner drawn over it all while busy.
 * GartavexSupportPage holds the scroll state, the pull-to-refresh state and the refreshing flag,
 * and passes them down to GartavexSupportContent. That function wraps the body in a
 * PullToRefreshBox only when a refresh callback is given. The top bar's top padding comes from the
 * height that BoxWithConstraints measures.
 */
package com.gartavex.gartavex.view.newui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun GartavexSupportPage(
    title: String,
    subtitle: String? = null,
    busy: Boolean = false,
    onPullToRefresh: (() -> Unit)? = null,
    bottomContents: @Composable () -> Unit = {},
    contents: @Composable () -> Unit,
) {
    val scrollState = rememberScrollState()
    var isRefreshing by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val state = rememberPullToRefreshState()
     
    // This runs the caller's callback first. It then sets isRefreshing to true and back to false
    // inside a single launched coroutine, with no suspension between the two writes.
    val onRefresh: () -> Unit = {
        onPullToRefresh?.let { it() }
        coroutineScope.launch {
            isRefreshing = true
            isRefreshing = false
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Only the height is used, and only by the top bar. It is the space given to the page,
        // which need not be the whole screen.
        val screenHeight = maxHeight
        val screenWidth = maxWidth
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The paddingValues from the Scaffold go to the body, so the contents sit between the
            // top bar and the bottom bar rather than under them.
            Scaffold(
                modifier = Modifier
                    .fillMaxSize(),
                topBar = {
                    GartavexSupportTopBar(screenHeight, title, subtitle)
                },
                bottomBar = bottomContents,
                content = { paddingValues ->
                    GartavexSupportContent(onPullToRefresh, onRefresh, state, scrollState, isRefreshing, contents, Modifier.padding(paddingValues))
                }
            )

            // The spinner is drawn after the Scaffold, so it appears on top of it. The Box's
            // contentAlignment centres it.
            if (busy) {
                CircularProgressIndicator()
            }
        }
    }
}

/**
 * The page title over its optional subtitle; taller pages leave more room above the title (a
 * twentieth of the page height).
 */
@Composable
private fun GartavexSupportTopBar(screenHeight: Dp, title: String, subtitle: String?) {
    // Example: on an 800dp-tall page the top padding is 40dp. That padding is added below the
    // status-bar inset that statusBarsPadding applies.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 16.dp, end = 16.dp, top = screenHeight / 20, bottom = 8.dp)
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineMedium
        )
        // When subtitle is null the second Text is skipped, so no empty line is reserved.
        subtitle?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * The scrolling contents; only a page given onPullToRefresh can be pulled down to refresh.
 */
@Composable
private fun GartavexSupportContent(
    onPullToRefresh: (() -> Unit)?,
    onRefresh: () -> Unit,
    state: PullToRefreshState,
    scrollState: ScrollState,
    isRefreshing: Boolean,
    contents: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scrollState is held by the page, so it persists across recompositions whichever branch
    // runs.
    if (onPullToRefresh != null) {
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefresh,
            modifier = modifier.fillMaxSize(),
            state = state,
        ) {
            // The Scaffold padding has already been applied to the refresh box through modifier.
            // The inner Column therefore starts from a fresh Modifier so the padding is not
            // applied twice.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState)) {
                contents()
            }
        }
    } else {
        Column(modifier = modifier.fillMaxSize().verticalScroll(scrollState)) {
            contents()
        }
    }
}
