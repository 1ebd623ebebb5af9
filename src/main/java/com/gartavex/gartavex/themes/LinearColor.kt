package com.gartavex.gartavex.themes

import androidx.compose.ui.graphics.Color

data class LinearColor(val r: Float, val g: Float, val b: Float, val a: Float = 1.0f) {
    val color: Color
        get() {
            // Each channel is encoded back through ToLinear, which clamps to 0..1. Alpha is passed
            // through unchanged.
            return Color(ToLinear(r), ToLinear(g), ToLinear(b), a)
        }

    override fun toString(): String = "LinearColor(a=$a, r=$r, g=$g, b=$b)"
}
