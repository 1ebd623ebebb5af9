/*
 * Holds hue, saturation, lightness and alpha, each nominally 0..1, and rebuilds a Compose Color
 * from them with the standard HSL-to-RGB formula; toString lists alpha first.
 */
package com.gartavex.gartavex.themes

import androidx.compose.ui.graphics.Color

data class HSLColor(val h: Float, val s: Float, val l: Float, val a: Float = 1.0f) {
    val color: Color
        get() {
            // Wraps t into 0..1, then picks a ramp, flat top or flat bottom of the hue wheel
            // between p and q.
            fun hueToRgb(p: Float, q: Float, t: Float): Float {
                var tVar = t
                if (tVar < 0) tVar += 1
                if (tVar > 1) tVar -= 1
                if (tVar < 1.0f / 6.0f) return p + (q - p) * 6.0f * tVar
                if (tVar < 1.0f / 2.0f) return q
                if (tVar < 2.0f / 3.0f) return p + (q - p) * (2.0f / 3.0f - tVar) * 6.0f
                return p
            }

            // If saturation is zero, the color is achromatic (gray)
            if (s == 0.0f) {
                return Color(l, l, l, a)
            }

            // For h 0, s 1, l 0.5: q is 1 and p is 0, so r (t 1/3) is 1, g (t 0) is 0 and b (t
            // wraps to 2/3) is 0, which gives red.
            val q = if (l < 0.5f) l * (1 + s) else l + s - l * s
            val p = 2 * l - q

            // Calculate the RGB values using the hue, saturation, and lightness
            val r = hueToRgb(p, q, h + 1.0f / 3.0f)
            val g = hueToRgb(p, q, h)
            val b = hueToRgb(p, q, h - 1.0f / 3.0f)

            return Color(r.coerceIn(0.0f, 1.0f), g.coerceIn(0.0f, 1.0f), b.coerceIn(0.0f, 1.0f), a)
        }

    override fun toString(): String = "HSLColor(a=$a, h=$h, s=$s, l=$l)"
}
