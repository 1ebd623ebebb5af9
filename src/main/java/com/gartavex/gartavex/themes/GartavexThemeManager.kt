/*
 * Holds the current light, dark and typographic schemes in process-wide state flows that start at
 * the built-in defaults and are replaced whole by the setters.
 */
package com.gartavex.gartavex.themes

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide holder; every GartavexTheme observes these flows, so a change here restyles all of
 * them.
 */
object GartavexThemeManager {

    val lightColors = MutableStateFlow(gartavexLightColorScheme())
    val darkColors = MutableStateFlow(gartavexDarkColorScheme())
    val typography = MutableStateFlow(gartavexDefaultTypographicScheme())

    /**
     * Light is assigned before dark, and each assignment emits on its own flow.
     */
    fun setColorScheme(light: GartavexMaterialColorScheme, dark: GartavexMaterialColorScheme) {
        lightColors.value = light
        darkColors.value = dark
    }

    fun setTypographicScheme(theme: GartavexMaterialTypographyScheme) {
        typography.value = theme
    }

    /**
     * Builds both color schemes from the record's light and dark parts, passing true only for
     * dark, then builds typography from the whole record after the colors are set.
     */
    fun setGartavexTheme(theme: ThemeDataRecord) {
        setColorScheme(
            GartavexBuildColorScheme(theme.light, false),
            GartavexBuildColorScheme(theme.dark, true)
        )
        setTypographicScheme(GartavexBuildTypographicScheme(theme))
    }
}
