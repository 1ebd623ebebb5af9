package com.gartavex.gartavex.view.newui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.jvm.internal.Ref

/**
 * Lays children out in a row. Every child first gets its minimum intrinsic width; then, highest
 * priority first, each grows toward its maximum intrinsic width out of the space left; whatever is
 * still free goes to the weighted children in proportion to their weights. When even the minimums
 * do not fit, the lowest priorities shrink first. Children keep their
 * list order on screen, and each is aligned in its slot by PriorityRowPlacer.
 */
internal object PriorityRowMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val children = measurables.map { measurable ->
            val data = measurable.parentData as? ChildData
            ChildMeasure(
                measurable = measurable,
                minWidth = measurable.minIntrinsicWidth(constraints.maxHeight),
                maxWidth = measurable.maxIntrinsicWidth(constraints.maxHeight),
                alignment = data?.alignment,
                priority = data?.priority ?: 0f,
                weight = data?.weight ?: 0f,
            )
        }

        // With an unbounded width every child can reach its maximum, so nothing is cut and nothing
        // is left to share.
        val available = if (constraints.hasBoundedWidth) constraints.maxWidth else children.sumOf { it.maxWidth }
        var free = available - children.sumOf { it.minWidth }
        val byPriority = children.sortedWith(PriorityComparator<ChildMeasure>())
        byPriority.forEach {
            // Growth is capped at what is free and never below 0; e.g. min 40, max 100, free 30
            // gives 70.
            val grow = (it.maxWidth - it.minWidth).coerceIn(0, free.coerceAtLeast(0))
            it.desiredWidth = it.minWidth + grow
            free -= grow
        }
        // Too narrow even for the minimums: the lowest priorities give up their width first.
        byPriority.asReversed().forEach {
            if (free < 0) {
                // A cut may take a child to 0 width, below its minimum.
                val cut = minOf(it.desiredWidth, -free)
                it.desiredWidth -= cut
                free += cut
            }
        }

        val totalWeight = children.sumOf { it.weight.toDouble() }.toFloat()
        if (free > 0 && totalWeight > 0f) {
            var left = free
            val weighted = children.filter { it.weight > 0f }
            weighted.forEachIndexed { index, it ->
                val share = if (index == weighted.lastIndex) left else (free * it.weight / totalWeight).toInt()
                it.desiredWidth += share
                left -= share
            }
        }

        val actualHeight = Ref.IntRef()
        var x = 0
        children.forEach {
            val placeable = it.measurable.measure(
                Constraints(maxWidth = it.desiredWidth.coerceAtLeast(0), maxHeight = constraints.maxHeight)
            )
            it.placeable = placeable
            it.xPos = x
            // x advances by the slot width, not the measured width.
            x += it.desiredWidth
            actualHeight.element = maxOf(actualHeight.element, placeable.height)
        }
        actualHeight.element = actualHeight.element.coerceIn(constraints.minHeight, constraints.maxHeight)

        return layout(x.coerceIn(constraints.minWidth, constraints.maxWidth), actualHeight.element,
            placementBlock = PriorityRowPlacer(children, actualHeight, this))
    }
}
