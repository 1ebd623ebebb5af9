/*
 * Measures the children of a swipeable row at one shared height and stacks them right-aligned
 * across the full available width, so a full-width child covers narrower children placed before
 * it.
 */
package com.gartavex.gartavex.view.newui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal object SwipeableLayoutMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val width = constraints.maxWidth

        // Starts at the extreme int so that the first child's value replaces it.
        var maxIntrinsicHeight = Int.MIN_VALUE
        var minIntrinsicHeight = Int.MAX_VALUE

        measurables.forEach { measurable ->
            val maxHeight = measurable.maxIntrinsicHeight(width)
            val minHeight = measurable.minIntrinsicHeight(width)

            if (minIntrinsicHeight > minHeight) {
                minIntrinsicHeight = minHeight
            }

            if (maxIntrinsicHeight < maxHeight) {
                maxIntrinsicHeight = maxHeight
            }
        }

        // Every child is measured at exactly the tallest child's max intrinsic height at width
        // maxWidth, and the width bounds pass through unchanged; for example, heights of 40 and 56
        // give both children 56.
        val contentConstraints = constraints.copy(
            minHeight = maxIntrinsicHeight,
            maxHeight = maxIntrinsicHeight
        )

        val placeables = measurables.map { it.measure(contentConstraints) }

        // Placement is right-aligned: a 200 px child in a 1080 px row goes at x 880, and y centers
        // any child whose measured height differs from the shared one.
        return layout(width, maxIntrinsicHeight) {
            placeables.forEach { placeable ->
                placeable.place(
                    x = width - placeable.width,
                    y = (maxIntrinsicHeight - placeable.height) / 2
                )
            }
        }
    }
}
