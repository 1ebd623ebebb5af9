package com.gartavex.gartavex.view.newui

import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable

/**
 * Layout-only scratchpad: a single struct holding both the per-child info and the mutable
 * measurement output (desired width, position and placeable).
 *
 * Not a ParentDataModifier — purely a layout-internal detail.
 */
internal data class ChildMeasure(
  val measurable: Measurable,
  val minWidth: Int,
  val maxWidth: Int,
  val alignment: Alignment?,
  val priority: Float,
  val weight: Float,
  var desiredWidth: Int = 0,
  var xPos: Int = 0,
  var placeable: Placeable? = null,
) {}
