/*
 * Provides colour helpers for Compose Color: it converts channels between gamma-encoded and linear
 * values, measures luminance, tests light or dark, converts to HSL, and derives new colours
 * (blends, variants, inverses, disabled, hex text, elevation tints). Linear work decodes channels
 * with ToScalar into LinearColor and encodes back through ToLinear in LinearColor.color. HSL edits
 * go through hslColor and back through HSLColor.color. When one side of a blend is gray, the blend
 * runs in HSL so the other colour's hue is kept.
 */
package com.gartavex.gartavex.themes

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow

/**
 * Piecewise curve with a knee at 0.0031308: slope 12.92 below it, power 1/2.4 above it. It encodes
 * a linear value back to the colour's gamma. The result is clamped to 0..1.
 */
internal fun ToLinear(s: Float): Float {
    val l = (if (s <= 0.0031308f)
        s * 12.92f
    else
        1.055f * s.pow(1.0f / 2.4f) - 0.055f)
    return l.coerceIn(0.0f, 1.0f)
}

/**
 * Inverse of ToLinear: decodes a gamma-encoded channel to a linear value, with a linear segment at
 * or below 0.04045 and power 2.4 above it, clamped to 0..1.
 */
internal fun ToScalar(l: Float): Float {
    val s = (if (l <= 0.04045f) l / 12.92f else ((l + 0.055f) / 1.055f).pow(2.4f))
    return s.coerceIn(0f, 1f)
}

val Color.luminance: Double
    get() {
        val (r, g, b) = listOf(this.red, this.green, this.blue).map { ToScalar(it) }
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

val Color.isDarkColor: Boolean
    get() {
        // The threshold applies to linear luminance, so a mid gray of 0.5 (luminance about 0.214)
        // counts as dark and gets white text.
        return luminance < 0.5
    }

val Color.contrastingTextColor: Color
    get() {
        return if (isDarkColor) Color.White else Color.Black
    }

val Color.linearColor: LinearColor
    get() {
        return LinearColor(
            r = ToScalar(this.red),
            g = ToScalar(this.green),
            b = ToScalar(this.blue),
            a = this.alpha,
        )
    }

val Color.hslColor: HSLColor
    get()
    {
        val r = this.red
        val g = this.green
        val b = this.blue
        val max = maxOf(r, maxOf(g, b))
        val min = minOf(r, minOf(g, b))

        var h: Float
        val s: Float
        val l: Float = (max + min) / 2.0f

        if (max == min) {
            // Achromatic colors are returned as they are, without clamping
            return HSLColor(h = 0.0f, s = 0.0f, l = l, a = this.alpha)
        } else {
            val d = max - min
            // Works on the gamma-encoded channels as given, not on linearized ones.
            s = if (l > 0.5f) d / (2.0f - max - min) else d / (max + min)
            h = when (max) {
                // Adding 6 when g < b keeps the hue non-negative; for (1, 0, 0.5), d is 1, h is
                // -0.5 + 6 = 5.5, and dividing by 6 gives about 0.917.
                r -> (g - b) / d + (if (g < b) 6 else 0)
                g -> (b - r) / d + 2
                else -> (r - g) / d + 4
            }
            h /= 6.0f
        }

        return HSLColor(h = h.coerceIn(0.0f, 1.0f), s = s.coerceIn(0.0f, 1.0f),
            l = l.coerceIn(0.0f, 1.0f),
            a = this.alpha.coerceIn(0.0f, 1.0f))
    }

val Color.isGray: Boolean
    get() {
        // Channels within 0.001 of each other count as gray.
        return abs(this.red - this.green) < 0.001 &&
               abs(this.green - this.blue) < 0.001
    }

/**
 * Here alpha is the gray's weight: hue is kept, saturation is scaled by 1 - alpha, and lightness
 * and alpha move toward gray and galpha.
 */
private fun blendGray(color: Color, gray: Float, galpha: Float, alpha: Float): Color {
    val blended = color.hslColor
    return HSLColor(
        h = blended.h,
        s = (blended.s * (1.0f - alpha)).coerceIn(0.0f, 1.0f),
        l = (blended.l * (1.0f - alpha) + gray * alpha).coerceIn(0.0f, 1.0f),
        a = (blended.a * (1.0f - alpha) + galpha * alpha).coerceIn(0.0f, 1.0f)
    ).color
}

fun Color.blendWith(color: Color, alpha: Float = 0.5f): Color {
    if (this.isGray) {
        // This colour is the start of the blend, so the gray's weight is 1 - alpha;
        // White.blendWith(Black) takes this branch, and black's lightness 0 mixed with gray 1 at
        // 0.5 gives lightness 0.5.
        return blendGray(color, this.red, this.alpha, 1.0f - alpha)
    }

    if (color.isGray) {
        return blendGray(this, color.red, color.alpha, alpha)
    }

    // Blends two non-gray colours in linear values; red with blue at 0.5 gives linear 0.5 on r and
    // b, which encodes to about 0.735 each.
    val blended = this.linearColor
    val blendee = color.linearColor

    return LinearColor(
        r = blended.r * (1.0f - alpha) + blendee.r * alpha,
        g = blended.g * (1.0f - alpha) + blendee.g * alpha,
        b = blended.b * (1.0f - alpha) + blendee.b * alpha,
        a = blended.a * (1.0f - alpha) + blendee.a * alpha
    ).color
}

val Color.variant: Color
    get() {
        val blended = this.hslColor
        // Lightens dark colours by half and halves the lightness of all others: l 0.2 becomes 0.3,
        // and l 0.6 also becomes 0.3.
        if (blended.l < 0.25f) {
            return HSLColor(
                h = blended.h,
                s = blended.s,
                l = blended.l * 1.5f,
                a = blended.a
            ).color
        } else {
            return HSLColor(
                h = blended.h,
                s = blended.s,
                l = blended.l / 2.0f,
                a = blended.a
            ).color
        }
    }

val Color.hexString: String
    get() {
        // Output is in ARGB order; toInt truncates, so a channel of 0.5 gives 127, written as 7f.
        val a = (this.alpha * 255).toInt().toString(16).padStart(2, '0')
        val r = (this.red * 255).toInt().toString(16).padStart(2, '0')
        val g = (this.green * 255).toInt().toString(16).padStart(2, '0')
        val b = (this.blue * 255).toInt().toString(16).padStart(2, '0')
        return "#$a$r$g$b"
    }

val Color.disabled: Color
    get() {
        return Color(this.red, this.green, this.blue, this.alpha / 2.0f)
    }

val Color.inverse: Color
    get() {
        val hsl = this.hslColor
        // Light colours turn dark and more saturated, while dark ones turn light; l 0.3 becomes
        // 0.3 + 0.7 * 0.8 = 0.86, with saturation halved.
        if (hsl.l > 0.5) {
            return HSLColor(
                h = hsl.h,
                s = hsl.s + (1.0f - hsl.s) * 0.5f,
                l = hsl.l * 0.19999999f,
                a = hsl.a
            ).color
        } else {
            return HSLColor(
                h = hsl.h,
                s = hsl.s * 0.5f,
                l = hsl.l + (1.0f - hsl.l) * 0.8f,
                a = hsl.a
            ).color
        }
    }

// Function that will tint a surface to apply a variance of the material 3 theme like elevations
fun FindSurfaceColorAtEelevation(surface: Color, tint: Color, elevation: Float): Color {
    // Zero elevation returns the surface unchanged; the formula would otherwise give 0.02.
    if (elevation == 0.0f) return surface

    // At elevation 3, 4.5 * ln 4 + 2 is about 8.24, so the tint is composited at about 8% alpha.
    val alpha = (4.5f * ln(elevation + 1) + 2) / 100f
    return tint.copy(alpha = alpha).compositeOver(surface)
}
