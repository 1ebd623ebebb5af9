/*
 * Defines an alignment that centers content horizontally and places it a third of the free
 * vertical space down.
 */
package com.gartavex.gartavex.view.newui

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

val AlignOneThirdFromTop: Alignment = object : Alignment {
  override fun align(size: IntSize, space: IntSize, layoutDirection: LayoutDirection): IntOffset {
    // Free height 90 gives y 30.
    val y = (space.height - size.height) / 3
    val x = ((space.width - size.width) / 2f).toInt()
    return IntOffset(x, y)
  }
}
