/*
 * Shared Compose building blocks for the newer screens: the logo as an embedded Android view, a
 * version label, a thin divider, two table-row layouts, and a circular selection indicator with a
 * list item that uses it. The row composables arrange text through PriorityRow and
 * priorityRowModifier and end with hr for their optional separator, while SelectableListItem
 * places a CircularSelector at its end. Apart from theme values, the only outside state read is
 * Secrets, when the version text is built. A light and dark preview at the end renders a sample of
 * several of these pieces.
 */
package com.gartavex.gartavex.view.newui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.gartavex.gartavex.authtokens.Secrets
import com.gartavex.gartavex.themes.GartavexTheme
import com.gartavex.gartavex.themes.gartavexColors
import com.gartavex.gartavex.view.images.LogoImage

/**
 * Hosts the LogoImage view inside Compose, and clipToOutline makes the view clip its drawing to
 * its outline. Its size comes entirely from the caller's modifier, as with the preview's 48, 96
 * and 192 dp logos.
 */
@Composable
internal fun LogoView(
    modifier: Modifier = Modifier
) = AndroidView(factory = { LogoImage(it).apply { clipToOutline = true } }, modifier = modifier)

/**
 * Shows the text from gartavexVersion centered, in the small label style and the muted
 * onSurfaceVariant color; the caller's modifier decides placement.
 */
@Composable
internal fun GartavexVersion(modifier: Modifier = Modifier) = Text(
    text = gartavexVersion(),
    modifier = modifier,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    textAlign = TextAlign.Center,
    style = MaterialTheme.typography.labelSmall
)

/**
 * Chooses between two fixed labels. The && short-circuits, so Secrets.shared() is only reached
 * once isSecretsInitialized() returns true, and uninitialized Secrets always yields the plain
 * label.
 */
private fun gartavexVersion() = if (Secrets.isSecretsInitialized() && Secrets.shared().isDebugVersion)
    "Testing v3.10.4 (258)"
else
    "v3.10.4 (258)"

/** A horizontal separator, optionally inset on both sides. */
@Composable
internal fun hr(inset: Dp = 0.dp) {
    // The line is 0.5 dp thick and the inset is horizontal padding on both ends, so hr(16.dp) in a
    // 360 dp wide parent draws a 328 dp line.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = inset),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/** A default row with stacked text elements. */
@Composable
internal fun StackedTableRow(
    title: String,
    detailText: String? = null,
    thirdDetailText: String? = null,
    showDisclosure: Boolean = false,
    showSeparator: Boolean = true,
    showDot: Boolean = false,
    defaultMinHeight: Dp = 60.dp,
    onClick: (() -> Unit)? = null
) {
    // The click target is the whole outer column, full width and including the separator; when
    // onClick is null no clickable modifier is added at all.
    Column(
        modifier = if (onClick != null)
            Modifier.clickable(onClick = onClick)
        else
            Modifier
    ) {
        // Gives the row at least defaultMinHeight, 60 dp by default, and centers the content
        // vertically, so a short title-only row sits in the middle of the box while a three-line
        // row can grow taller.
        Box(
            modifier = Modifier.defaultMinSize(minHeight = defaultMinHeight),
            contentAlignment = Alignment.Center
        ) {
            // With 8 dp above and below, the content height is 16 dp plus the text lines plus the
            // 2 dp and 1 dp gaps of any detail lines shown.
            Column(modifier = Modifier
                .padding(vertical = 8.dp)
                .fillMaxWidth()
            ) {
                // The 16 dp side inset is applied here, inside the clickable area, which is why
                // the separator below uses the same 16 dp inset.
                PriorityRow(modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                ) {
                    // The text column is given weight 1f through priorityRowModifier, while the
                    // disclosure spacer and arrow after it get no such call.
                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .priorityRowModifier(weight = 1f)) {
                        // The title and the optional dot share an inner PriorityRow, and the title
                        // is cut to one line with an ellipsis.
                        PriorityRow {
                            Text(
                                text = title,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // The dot adds 16 dp, an 8 dp gap plus an 8 dp circle in the theme's
                            // dot color; both get priorityRowModifier(2f), the same value TableRow
                            // uses for its dot.
                            if (showDot) {
                                Spacer(
                                    modifier = Modifier
                                        .width(8.dp)
                                        .priorityRowModifier(2f)
                                )
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .priorityRowModifier(2f)
                                        .background(MaterialTheme.gartavexColors.gartavexDotColor, CircleShape)
                                )
                            }
                        }
                        // A null detailText skips both its 2 dp gap and its text, so no blank
                        // space is left behind.
                        if (detailText != null) {
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = detailText,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodySmall,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        // The third line works the same way with a 1 dp gap and is drawn in the
                        // muted color to set it below the detail text.
                        if (thirdDetailText != null) {
                            Spacer(modifier = Modifier.height(1.dp))
                            Text(
                                text = thirdDetailText,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                    // The arrow's content description "Open" is what accessibility services
                    // announce for it.
                    if (showDisclosure) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "Open"
                        )
                    }
                }
            }
        }

        if (showSeparator) {
            hr(16.dp)
        }
    }
}

/** A default row with a title and optional detail text. */
@Composable
internal fun TableRow(
    title: String,
    detailText: String? = null,
    showDisclosure: Boolean = false,
    showSeparator: Boolean = true,
    showDot: Boolean = false,
    defaultMinHeight: Dp = 50.dp,
    onClick: (() -> Unit)? = null
) {
    // Unlike StackedTableRow, the 16 dp padding is applied before clickable, so the click area and
    // the separator both sit inside the inset and hr() below needs no inset of its own.
    Column(modifier = Modifier
        .padding(horizontal = 16.dp)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    ) {
        // The minimum height defaults to 50 dp, 10 dp less than the stacked row.
        PriorityRow(modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = defaultMinHeight)
        ) {
            // Two layouts: with detail text, title and detail sit side by side; without it, the
            // title stands alone followed by a spacer.
            if (detailText != null) {
                // Caps the title at 150 dp so a long title ellipsizes and the detail text keeps
                // the rest of the width; a title needing 200 dp is cut at 150 dp.
                val titleModifier = Modifier
                    .widthIn(max = 150.dp)
                    .priorityRowModifier(1f, 1f)
                Text(
                    text = title,
                    modifier = titleModifier,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (showDot) {
                    Spacer(
                        modifier = Modifier
                            .width(8.dp)
                            .priorityRowModifier(2f)
                    )
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .priorityRowModifier(2f)
                            .background(MaterialTheme.gartavexColors.gartavexDotColor, CircleShape)
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))

                // The detail text is right-aligned, muted, and may wrap to two lines before its
                // ellipsis, while the title stays on one line.
                Text(
                    text = detailText,
                    modifier = Modifier.priorityRowModifier(weight = 1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Right,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            } else {
                // The title has no width cap in this branch, since the only other items in the row
                // are the optional dot, spacer and arrow.
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (showDot) {
                    Spacer(
                        modifier = Modifier
                            .width(8.dp)
                            .priorityRowModifier(2f)
                    )
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .priorityRowModifier(2f)
                            .background(MaterialTheme.gartavexColors.gartavexDotColor, CircleShape)
                    )
                }
                // The trailing spacer receives priorityRowModifier(3f, 1f) and is the last item
                // before the optional arrow in this branch.
                Spacer(Modifier.priorityRowModifier(3f, 1f))
            }
            if (showDisclosure) {
                Spacer(modifier = Modifier.width(8.dp))
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "Open"
                )
            }
        }
        // A full-width hr() is enough here because the column's padding already insets it.
        if (showSeparator) {
            hr()
        }
    }
}

@Composable
internal fun CircularSelector(
    modifier: Modifier = Modifier,
    selected: Boolean,
) {
    // When unselected the fill is transparent, so only the 2 dp outline ring shows.
    val fillColor = if (selected)
        MaterialTheme.colorScheme.primary
    else
        Color.Transparent

    // The caller's modifier is chained after the fixed 22 dp size, clip, border and fill. Because
    // it comes before the required selected parameter, callers pass it by name.
    Box(modifier = Modifier
        .size(22.dp)
        .clip(CircleShape)
        .border(2.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
        .background(fillColor)
        .then(modifier)
    )
}

/** A list row with a text, an optional secondary text and a trailing selection circle. */
@Composable
internal fun SelectableListItem(
    text: String,
    secondaryText: String? = null,
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, then full width and 16 dp side padding; this item adds no
    // click handling and no separator of its own.
    PriorityRow(modifier = modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
    ) {
        // The text column takes weight 1f, and a null secondaryText skips both its 2 dp gap and
        // its line.
        Column(modifier = Modifier.priorityRowModifier(weight = 1f)) {
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (secondaryText != null) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = secondaryText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // After an 8 dp gap, the selector receives weight 1f and Alignment.CenterEnd through
        // priorityRowModifier.
        CircularSelector(
            modifier = Modifier.priorityRowModifier(1f, alignment = Alignment.CenterEnd),
            selected = selected
        )
    }
}

/**
 * PreviewLightDark renders this in both light and dark modes, and the GartavexTheme and Surface
 * wrapper lets the theme colors used by the samples resolve.
 */
@PreviewLightDark
@Composable
fun CommonElementsPreview() {
    GartavexTheme {
        Surface(color = MaterialTheme.colorScheme.surface) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                TableRow(title = "Enumerated Value")
                TableRow(title = "Enumerated Value", detailText = "Detail Text")
                TableRow(title = "Enumerated Value", detailText = "Detail Text", showDisclosure = true)
                LogoView(modifier = Modifier.size(48.dp))
                LogoView(modifier = Modifier.size(96.dp))
                LogoView(modifier = Modifier.size(192.dp))
                hr()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularSelector(selected = true)
                    CircularSelector(selected = false)
                }
            }
        }
    }
}
