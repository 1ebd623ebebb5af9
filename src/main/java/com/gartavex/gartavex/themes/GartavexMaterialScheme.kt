/*
 * Turns an ApplicationScheme and a ThemeDataRecord into Compose Material 3 colour and type
 * schemes. GartavexBuildColorScheme copies a stock light or dark scheme and overrides its roles
 * with the scheme's base colours and button colour sets; GartavexBuildTypographicScheme resizes
 * each stock Material style on the FontSizes scale. The default builders read
 * ThemeDataRecord.defaultTheme(), while the undefined ones return plain Material values.
 */
package com.gartavex.gartavex.themes

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.gartavex.gartavex.R

/**
 * One mode of an ApplicationScheme in Compose form: the Material roles plus the Gartavex colours
 * that Material has no role for.
 */
data class GartavexMaterialColorScheme(
    val colorScheme: ColorScheme,
    val gartavexDotColor: Color,
    val spotShadow: Color,
    val ambientShadow: Color,
)

/**
 * Typography in a wrapper of its own, paired with GartavexMaterialColorScheme by the builders
 * below.
 */
data class GartavexMaterialTypographyScheme(
    val typography: Typography,
)

/**
 * Maps the base and derived colours of the scheme onto the Material roles: success is the tertiary
 * role and danger the error role; each "on" colour is the tinted background its button set uses.
 */
fun GartavexBuildColorScheme(scheme: ApplicationScheme, dark: Boolean): GartavexMaterialColorScheme {
    /**
     * Only the onSelect colour of each of these four button sets is used below, for the "on" and
     * container roles.
     */
    val primary = scheme.buttonColors[Theme.BUTTON_PRIMARY]
    val secondary = scheme.buttonColors[Theme.BUTTON_SECONDARY]
    val success = scheme.buttonColors[Theme.BUTTON_SUCCESS]
    val danger = scheme.buttonColors[Theme.BUTTON_DANGER]
    /**
     * Starting from the stock dark or light scheme keeps Material's values for roles not set here,
     * such as inverseSurface, so the dark flag still decides those. Container pairs are inverted:
     * tertiaryContainer and onTertiary are both success.onSelect, while onTertiaryContainer is the
     * success colour itself, and the error roles follow the same pattern with danger.
     */
    val colors = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = Color(scheme.primary),
        onPrimary = Color(primary.onSelect),
        primaryContainer = Color(scheme.primaryBackgroundColor),
        onPrimaryContainer = Color(scheme.primary),
        inversePrimary = Color(scheme.darkPrimaryColor),
        secondary = Color(scheme.secondary),
        onSecondary = Color(secondary.onSelect),
        secondaryContainer = Color(scheme.secondaryBackgroundColor),
        onSecondaryContainer = Color(scheme.secondary),
        tertiary = Color(scheme.success),
        onTertiary = Color(success.onSelect),
        tertiaryContainer = Color(success.onSelect),
        onTertiaryContainer = Color(scheme.success),
        background = Color(scheme.background),
        onBackground = Color(scheme.body),
        surface = Color(scheme.background),
        onSurface = Color(scheme.body),
        surfaceVariant = Color(scheme.backgroundSecondary),
        onSurfaceVariant = Color(scheme.subtitle),
        surfaceTint = Color(scheme.primary),
        error = Color(scheme.danger),
        onError = Color(danger.onSelect),
        errorContainer = Color(danger.onSelect),
        onErrorContainer = Color(scheme.danger),
        outline = Color(scheme.hairlineColor),
        outlineVariant = Color(scheme.shadowColor),
        scrim = Color(scheme.glass),
        surfaceContainerLowest = Color(scheme.background),
        surfaceContainerLow = Color(scheme.backgroundCard),
        surfaceContainer = Color(scheme.backgroundCard),
        surfaceContainerHigh = Color(scheme.backgroundCard),
        surfaceContainerHighest = Color(scheme.backgroundCard),
    )
    /**
     * Both shadows take shadowColor, which also fills outlineVariant above, so changing
     * shadowColor in a scheme moves all three.
     */
    return GartavexMaterialColorScheme(
        colorScheme = colors,
        gartavexDotColor = Color(scheme.gartavexDotColor),
        spotShadow = Color(scheme.shadowColor),
        ambientShadow = Color(scheme.shadowColor),
    )
}

/**
 * The Material styles in the theme's font (Theme.getFontTypeface: every font name is Avenir), on
 * the FontSizes scale around BASEFONT.
 */
fun GartavexBuildTypographicScheme(theme: ThemeDataRecord): GartavexMaterialTypographyScheme {
    // theme.font names the face, but like Theme.getFontTypeface every name gives Avenir for now.
    val family = FontFamily(Font(R.font.avenirbook), Font(R.font.avenirmedium, FontWeight.Medium))
    // Sizes are geometric around base: each step up multiplies by step and each step down divides
    // by it. If BASEFONT were 16 and TYPEOFFSET 1.25, headlineSmall would get 20 sp, titleSmall
    // 12.8 sp and displayMedium 16 × 1.25⁴ ≈ 39 sp.
    val base = FontSizes.BASEFONT
    val step = FontSizes.TYPEOFFSET
    // Applies the shared family and an sp size to a stock style, keeping its weight and spacing;
    // the line height is made Unspecified so no style keeps one sized for its old font size.
    fun TextStyle.sized(size: Float) =
        copy(fontFamily = family, fontSize = size.sp, lineHeight = TextUnit.Unspecified)
    val m = Typography()
    // Only displayLarge and labelSmall are pinned to MAXFONTSIZE and MINFONTSIZE; headlineLarge
    // and headlineMedium share base × step², and headlineSmall, titleLarge and bodyLarge share
    // base × step.
    return GartavexMaterialTypographyScheme(
        Typography(
            displayLarge = m.displayLarge.sized(FontSizes.MAXFONTSIZE),
            displayMedium = m.displayMedium.sized(base * step * step * step * step),
            displaySmall = m.displaySmall.sized(base * step * step * step),
            headlineLarge = m.headlineLarge.sized(base * step * step),
            headlineMedium = m.headlineMedium.sized(base * step * step),
            headlineSmall = m.headlineSmall.sized(base * step),
            titleLarge = m.titleLarge.sized(base * step),
            titleMedium = m.titleMedium.sized(base),
            titleSmall = m.titleSmall.sized(base / step),
            bodyLarge = m.bodyLarge.sized(base * step),
            bodyMedium = m.bodyMedium.sized(base),
            bodySmall = m.bodySmall.sized(base / step),
            labelLarge = m.labelLarge.sized(base),
            labelMedium = m.labelMedium.sized(base / step),
            labelSmall = m.labelSmall.sized(FontSizes.MINFONTSIZE),
        )
    )
}

fun gartavexLightColorScheme() = GartavexBuildColorScheme(ThemeDataRecord.defaultTheme().light, false)

fun gartavexDarkColorScheme() = GartavexBuildColorScheme(ThemeDataRecord.defaultTheme().dark, true)

fun gartavexDefaultTypographicScheme() = GartavexBuildTypographicScheme(ThemeDataRecord.defaultTheme())

/**
 * Plain Material values for readers outside any GartavexTheme; the Gartavex dot is left
 * unspecified so nothing is drawn for it.
 */
fun gartavexUndefinedColorScheme() = GartavexMaterialColorScheme(
    colorScheme = lightColorScheme(),
    gartavexDotColor = Color.Unspecified,
    spotShadow = DefaultShadowColor,
    ambientShadow = DefaultShadowColor,
)

fun gartavexUndefinedTypographicScheme() = GartavexMaterialTypographyScheme(Typography())
