package com.gartavex.gartavex.view.newui

import androidx.compose.ui.Alignment

/** Data that a Layout asks each of its children to provide: their desired configuration. */
internal data class ChildData(
    val priority: Float,
    val weight: Float,
    val alignment: Alignment?,
)
