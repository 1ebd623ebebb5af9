/*
 * Builds a list row whose content slides left under a horizontal drag to uncover action buttons
 * behind it, along with a themed button for those actions and a preview. SwipeableActionRow keeps
 * the offset, the revealed flag, the drag flag and the measured actions width as remembered state.
 * The drag handler writes the offset directly, and an effect springs it to 0 or to minus the
 * actions width whenever the revealed flag, the width or the drag flag changes. Both children go
 * through SwipeableLayoutMeasurePolicy, which right-aligns them at one shared height, so the
 * full-width content covers the actions until it is shifted. Actions receive a callback that
 * closes the row.
 */
package com.gartavex.gartavex.view.newui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.gartavex.gartavex.themes.GartavexTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Chooses which theme color role SwipeableActionButton uses; DANGER maps to the error colors.
 */
enum class SwipeableActionColor {
    PRIMARY,
    SECONDARY,
    TERTIARY,
    DANGER,
}

@Composable
fun SwipeableActionButton(
    text: String,
    colorScheme: SwipeableActionColor = SwipeableActionColor.PRIMARY,
    onClick: () -> Unit,
) {

    // Background and text colors come from the same theme role through two parallel when blocks,
    // so a new enum value needs a case in both.
    val backgroundColor = when (colorScheme) {
        SwipeableActionColor.PRIMARY -> MaterialTheme.colorScheme.primary
        SwipeableActionColor.SECONDARY -> MaterialTheme.colorScheme.secondary
        SwipeableActionColor.TERTIARY -> MaterialTheme.colorScheme.tertiary
        SwipeableActionColor.DANGER -> MaterialTheme.colorScheme.error
    }

    val textColor = when (colorScheme) {
        SwipeableActionColor.PRIMARY -> MaterialTheme.colorScheme.onPrimary
        SwipeableActionColor.SECONDARY -> MaterialTheme.colorScheme.onSecondary
        SwipeableActionColor.TERTIARY -> MaterialTheme.colorScheme.onTertiary
        SwipeableActionColor.DANGER -> MaterialTheme.colorScheme.onError
    }

    // fillMaxHeight lets the button take the row height that the measure policy fixes, while the
    // minimum size keeps short labels at least 80 by 40 dp.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 80.dp, minHeight = 40.dp)
            .fillMaxHeight()
            .clickable(onClick = onClick)
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        Text(
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 4.dp,
            ),
            text = text,
            color = textColor,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Wraps Layout so the actions and content children are measured and placed by
 * SwipeableLayoutMeasurePolicy; children are placed in call order, so a later one draws on top.
 */
@Composable
private fun InternalSwipeableLayout(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = SwipeableLayoutMeasurePolicy
    )
}

/**
 * onClick fires on a tap only while the row is closed; actions gets a callback that closes the
 * row; contents is the sliding foreground.
 */
@Composable
fun SwipeableActionRow(
    onClick: () -> Unit = {},
    actions: @Composable (() -> Unit) -> Unit,
    contents: @Composable () -> Unit
) {
    val isRevealed = remember { mutableStateOf(false) }
    // Horizontal translation of the content in pixels, kept between minus the actions width and 0.
    val offsetX = remember { mutableFloatStateOf(0f) }
    // Width of the actions row, updated once it has been laid out.
    val actionsWidth = remember { mutableIntStateOf(0) }

    val interactionSource = remember { MutableInteractionSource() }
    val scope = rememberCoroutineScope()
    // The tap detector is installed once under pointerInput(Unit), so it reads onClick through
    // this state to call the latest lambda rather than the first one.
    val currentOnClick = rememberUpdatedState(onClick)
    // True between drag start and drag stop; while it is set the spring effect returns early, so
    // an animation does not overwrite the drag deltas.
    val isDragging = remember { mutableStateOf(false) }

    // Keyed on a state object that is remembered and never replaced, so the same closing lambda is
    // passed to actions on every recomposition.
    val onActionPerformed = remember(isRevealed) {
        { isRevealed.value = false }
    }

    // Restarts whenever the revealed flag, the measured width or the drag flag changes, cancelling
    // any running spring. animate starts from the current offset, so an interrupted spring
    // continues from where it stopped. With a width of 200 px, revealing springs to -200 and
    // closing springs to 0.
    LaunchedEffect(isRevealed.value, actionsWidth.intValue, isDragging.value) {
        if (isDragging.value) return@LaunchedEffect
        animate(
            initialValue = offsetX.floatValue,
            targetValue = if (isRevealed.value) -actionsWidth.intValue.toFloat() else 0f,
            animationSpec = spring()
        ) { value, _ ->
            offsetX.floatValue = value
        }
    }

    InternalSwipeableLayout(
        content = {
            Row(
                modifier = Modifier
                    .onGloballyPositioned { coordinates ->
                        actionsWidth.intValue = coordinates.size.width
                    }
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Row is the first child, so it is placed first and lies underneath the content
                // Box.
                actions(onActionPerformed)
            }

            val state = rememberDraggableState { delta ->
                val newOffset = (offsetX.floatValue + delta).coerceIn(-actionsWidth.intValue.toFloat(), 0f)
                // The sum is clamped so the content never moves right of its rest position or
                // further left than the actions are wide; before the Row is measured the width is
                // 0, so the content cannot move.
                offsetX.floatValue = newOffset

                // The row counts as revealed once dragged past 30% of the actions width: with 200
                // px the threshold is -60, so -70 counts and -50 does not. This flag decides where
                // the content rests when the drag ends.
                isRevealed.value = newOffset < -actionsWidth.intValue.toFloat() * 0.3f
            }

            Box(
                modifier = Modifier
                    .offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .draggable(
                        state = state,
                        orientation = Orientation.Horizontal,
                        onDragStarted = {
                            isDragging.value = true
                        },
                        onDragStopped = {
                            isDragging.value = false
                            offsetX.floatValue = if (isRevealed.value) -actionsWidth.intValue.toFloat() else 0f
                        }
                    )
                    .indication(interactionSource, LocalIndication.current)
                    .pointerInput(Unit) {
                        // A long press opens the row; a tap on a closed row clicks it, while a tap
                        // on an open row only closes it.
                        detectTapGestures(
                            onLongPress = {
                                isRevealed.value = true
                            },
                            onTap = { offset ->
                                if (!isRevealed.value) {
                                    // The press is emitted to the interaction source that
                                    // .indication observes, which gives press feedback even though
                                    // clickable is not used on this Box.
                                    val press = PressInteraction.Press(offset)
                                    scope.launch {
                                        interactionSource.emit(press)
                                        // The release follows 250 ms later inside the coroutine so
                                        // the feedback stays visible, while the click below runs
                                        // right away without waiting.
                                        delay(250)
                                        interactionSource.emit(PressInteraction.Release(press))
                                    }
                                    currentOnClick.value()
                                } else {
                                    isRevealed.value = false
                                }
                            }
                        )
                    },
                contentAlignment = Alignment.TopStart
            ) {
                contents()
            }
        }
    )
}

/**
 * Shows six rows whose taps toggle a per-row flag that is passed as selected to
 * SelectableListItem; the Share and Delete actions only close their own row.
 */
@PreviewLightDark
@Composable
fun SwipePreview() {
    GartavexTheme {
        val itemList = (0..5).map { index ->
            "List item #${index + 1}"
        }

        // Pairs each label state with a selection flag; the row index is used only for the divider
        // check.
        val itemState = itemList.map { text ->
            mutableStateOf(text) to mutableStateOf(false)
        }

        // Filters once per composition; toastText and anySelected are snapshots taken then and are not
        // recomputed inside the click handlers.
        val selectedItems = itemState.filter { (_, revealed) -> revealed.value }
        val toastText = selectedItems.joinToString {
            it.first.value + " "
        }

        val anySelected = selectedItems.isNotEmpty()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeContentPadding()
        ) {
            itemState.forEachIndexed { index, (text, isSelected) ->
                SwipeableActionRow(
                    actions = { onActionPerformed ->
                        SwipeableActionButton(
                            text = "Share",
                            colorScheme = SwipeableActionColor.PRIMARY,
                            onClick = {
                                onActionPerformed()
                            }
                        )
                        SwipeableActionButton(
                            text = "Delete",
                            colorScheme = SwipeableActionColor.DANGER,
                            onClick = {
                                onActionPerformed()
                            }
                        )
                    },
                    onClick = {
                        data class Destructure(val toastText: String, val selected: Boolean)

                        val destructure = Destructure(
                            toastText,
                            isSelected.value
                        )

                        if (anySelected) {
                            /**
                             * When any row was selected at composition time, a tap clears every
                             * row's flag instead of toggling its own.
                             */
                            itemState.forEach { (_, selected) ->
                                selected.value = false
                            }
                        } else {
                            // Toggles from the value that was captured in destructure when the tap
                            // ran.
                            isSelected.value = !destructure.selected
                        }
                    },
                    contents = {
                        Box(
                            modifier = Modifier.padding(vertical = 8.dp)
                        ) {
                            SelectableListItem(
                                text = text.value,
                                secondaryText = "Secondary Text",
                                selected = isSelected.value
                            )
                        }
                    }
                )
                // Dividers go only between rows, so six rows get five.
                if (index < itemState.size - 1) HorizontalDivider()
            }
        }
    }
}
