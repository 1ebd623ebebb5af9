/*
 * Places children that have already been measured. Each child is aligned inside a slot whose size
 * is its desiredWidth by the shared actualHeight, then shifted right by its xPos. Before this
 * block runs, every child's placeable must be set and actualHeight must hold the final height.
 */
package com.gartavex.gartavex.view.newui

import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntSize
import kotlin.jvm.internal.Ref

internal class PriorityRowPlacer(
    private val children: List<ChildMeasure>,
    private val actualHeight: Ref.IntRef,
    private val thisLayout: MeasureScope,
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(scope: Placeable.PlacementScope) {
        children.forEach {
            // Without an alignment, a child falls back to CenterStart. For example, a 20 px tall
            // child in a 48 px tall slot gets y = (48 − 20) / 2 = 14.
            val offset = it.alignment?.align(
                size = IntSize(it.placeable!!.width, it.placeable!!.height),
                space = IntSize(it.desiredWidth, actualHeight.element),
                layoutDirection = thisLayout.layoutDirection,
            ) ?: Alignment.CenterStart.align(
                size = IntSize(it.placeable!!.width, it.placeable!!.height),
                space = IntSize(it.desiredWidth, actualHeight.element),
                layoutDirection = thisLayout.layoutDirection,
            )
            with(scope) {
                // The offset is relative to the slot, so xPos is added to x, while y comes from
                // the alignment alone.
                it.placeable!!.place(it.xPos + offset.x, offset.y)
            }
        }
    }
}
