/*
 * Wraps content in a Material theme whose colors and typography come from GartavexThemeManager's
 * flows, so any change there restyles the tree. The dark flag picks one scheme as current, but
 * both schemes and the typography are still published through composition locals. The
 * MaterialTheme extension properties read those locals back and return real values only beneath
 * GartavexTheme.
 */
package com.gartavex.gartavex.themes

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Fallback used when no GartavexTheme encloses the reader; GartavexTheme always provides a real
 * scheme, so these defaults apply only outside it.
 */
val LocalGartavexColorScheme = compositionLocalOf { gartavexUndefinedColorScheme() }
/**
 * Both light and dark schemes are provided at all times, unlike LocalGartavexColorScheme, which
 * carries only the one the darkTheme flag picked.
 */
val LocalGartavexLightColorScheme = compositionLocalOf { gartavexUndefinedColorScheme() }
val LocalGartavexDarkColorScheme = compositionLocalOf { gartavexUndefinedColorScheme() }
val LocalGartavexTypography = compositionLocalOf { gartavexUndefinedTypographicScheme() }

@Composable
fun GartavexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    transparent: Boolean = false,
    shapes: Shapes = MaterialTheme.shapes,
    content: @Composable () -> Unit
) {
    // Collecting each flow as state makes any write in GartavexThemeManager recompose this theme
    // with the new value.
    val __typography = GartavexThemeManager.typography.collectAsState()
    val __lightColors = GartavexThemeManager.lightColors.collectAsState()
    val __darkColors = GartavexThemeManager.darkColors.collectAsState()

    // With darkTheme true the dark flow's scheme becomes current, feeding
    // LocalGartavexColorScheme, MaterialTheme and the Surface below.
    val colors = if (darkTheme) __darkColors.value else __lightColors.value

    CompositionLocalProvider(
        LocalGartavexColorScheme provides colors,
        LocalGartavexTypography provides __typography.value,
        LocalGartavexLightColorScheme provides __lightColors.value,
        LocalGartavexDarkColorScheme provides __darkColors.value,
    ) {
        // MaterialTheme gets only the inner Material color scheme and typography; the wider
        // Gartavex objects reach readers through the locals above.
        MaterialTheme(
            colorScheme = colors.colorScheme,
            shapes = shapes,
            typography = __typography.value.typography,
            content = {
                Surface(
                    color = if (transparent) Color.Transparent else colors.colorScheme.background,
                    contentColor = colors.colorScheme.onBackground,
                    content = content
                )
            }
        )
    }
}

/**
 * Reads the light scheme even in dark mode; valid only inside GartavexTheme.
 */
val MaterialTheme.lightColors: GartavexMaterialColorScheme
    @Composable
    get() = LocalGartavexLightColorScheme.current

/**
 * Reads the dark scheme even in light mode; valid only inside GartavexTheme.
 */
val MaterialTheme.darkColors: GartavexMaterialColorScheme
    @Composable
    get() = LocalGartavexDarkColorScheme.current

/**
 * Returns the scheme selected by darkTheme, matching what MaterialTheme.colorScheme holds.
 */
val MaterialTheme.gartavexColors: GartavexMaterialColorScheme
    @Composable
    get() = LocalGartavexColorScheme.current
