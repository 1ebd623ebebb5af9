/*
 * Draws a rounded submit button whose look comes from a style value. The style's type picks a
 * filled, outlined or text-only Material 3 button, and its color picks a theme role. The resource
 * overload resolves its text and hands everything to the string overload, which does all the
 * drawing. Colors are read from MaterialTheme on each composition, so the button follows whatever
 * theme encloses it. The preview at the end shows the combinations side by side.
 */
package com.gartavex.gartavex.view.newui

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.gartavex.gartavex.themes.GartavexTheme
import com.gartavex.gartavex.themes.disabled

/**
 * The bare SubmitButtonStyle companion, which is also the default, is replaced by a
 * SubmitButtonImpl built with its own defaults. Any other style value is cast to SubmitButtonImpl,
 * so a style of another type fails with a ClassCastException.
 */
@Composable
fun SubmitButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: SubmitButtonStyle = SubmitButtonStyle,
    onClick: () -> Unit = {},
) {
    // The 150 by 44 dp minimums come first and the caller's modifier is chained after them, so
    // callers can add to these limits but not remove them.
    val mod = Modifier.widthIn(min = 150.dp).heightIn(min = 44.dp).then(modifier)

    // The bare companion stands for the default style
    val impl = if (style == SubmitButtonStyle) SubmitButtonImpl() else style as SubmitButtonImpl

    // The chosen theme role is used as the fill for the filled type, and as the text and outline
    // color for the other two types.
    val contentColor = when (impl.color) {
        SubmitButtonColor.PRIMARY -> MaterialTheme.colorScheme.primary
        SubmitButtonColor.SECONDARY -> MaterialTheme.colorScheme.secondary
        SubmitButtonColor.TERTIARY -> MaterialTheme.colorScheme.tertiary
        SubmitButtonColor.DANGER -> MaterialTheme.colorScheme.error
    }

    // This is used only as the outline color of the outlined type. OutlinedButton's color set has
    // no slot for the border, so dimming it when disabled has to be done here.
    val containerColor = if (enabled) {
        contentColor
    } else {
        contentColor.disabled
    }

    // A type value outside these three branches draws nothing at all.
    when (impl.style) {
        SubmitButtonType.PRIMARY -> {
            // Text on a filled button uses the matching on-color so it stays readable. For
            // example, DANGER draws onError text over an error fill.
            val textColor = when (impl.color) {
                SubmitButtonColor.PRIMARY -> MaterialTheme.colorScheme.onPrimary
                SubmitButtonColor.SECONDARY -> MaterialTheme.colorScheme.onSecondary
                SubmitButtonColor.TERTIARY -> MaterialTheme.colorScheme.onTertiary
                SubmitButtonColor.DANGER -> MaterialTheme.colorScheme.onError
            }
            // Both disabled colors come from the same enabled pair through the theme's disabled
            // variant, so a disabled button keeps its hue.
            val colors = ButtonDefaults.buttonColors(
                contentColor = textColor,
                containerColor = contentColor,
                disabledContentColor = textColor.disabled,
                disabledContainerColor = contentColor.disabled,
            )
            Button(
                onClick = onClick,
                modifier = mod,
                enabled = enabled,
                shape = RoundedCornerShape(8.dp),
                colors = colors
            ) {
                Text(text)
            }
        }

        SubmitButtonType.SECONDARY -> {
            // The container is transparent whether enabled or disabled, so only the text and the
            // border show the color.
            val colors = ButtonDefaults.outlinedButtonColors(
                contentColor = contentColor,
                containerColor = Color.Transparent,
                disabledContentColor = contentColor.disabled,
                disabledContainerColor = Color.Transparent,
            )
            OutlinedButton(
                onClick = onClick,
                modifier = mod,
                enabled = enabled,
                shape = RoundedCornerShape(8.dp),
                colors = colors,
                border = BorderStroke(
                    1.dp,
                    containerColor,
                )
            ) {
                Text(text)
            }
        }

        SubmitButtonType.TERTIARY -> {
            // The text button has no border, so the enabled state is passed only through these
            // colors and containerColor is not used.
            val colors = ButtonDefaults.textButtonColors(
                contentColor = contentColor,
                containerColor = Color.Transparent,
                disabledContentColor = contentColor.disabled,
                disabledContainerColor = Color.Transparent,
            )
            TextButton(
                onClick = onClick,
                modifier = mod,
                enabled = enabled,
                shape = RoundedCornerShape(8.dp),
                colors = colors,
            ) {
                Text(text)
            }
        }

        else -> {}
    }

}

/**
 * Looks up the string resource in the current composition, then passes every other argument
 * unchanged to the string overload.
 */
@Composable
fun SubmitButton(
    @StringRes text: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: SubmitButtonStyle = SubmitButtonStyle,
    onClick: () -> Unit = {},
) {

    SubmitButton(
        text = stringResource(text),
        modifier = modifier,
        enabled = enabled,
        style = style,
        onClick = onClick
    )

}

/**
 * Shows each button type with its same-named color, once enabled and once disabled, inside the app
 * theme.
 */
@Preview(showBackground = true)
@Composable
fun SubmitButtonTest() {
    GartavexTheme {
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            modifier = Modifier.padding(20.dp)
        ) {
            SubmitButton(
                "Primary",
                style = SubmitButtonStyle(SubmitButtonType.PRIMARY, SubmitButtonColor.PRIMARY)
            )
            SubmitButton(
                "Primary disabled",
                style = SubmitButtonStyle(SubmitButtonType.PRIMARY, SubmitButtonColor.PRIMARY),
                enabled = false
            )
            SubmitButton(
                "Secondary",
                style = SubmitButtonStyle(SubmitButtonType.SECONDARY, SubmitButtonColor.SECONDARY)
            )
            SubmitButton(
                "Secondary disabled",
                style = SubmitButtonStyle(SubmitButtonType.SECONDARY, SubmitButtonColor.SECONDARY),
                enabled = false
            )
            SubmitButton(
                "Tertiary",
                style = SubmitButtonStyle(SubmitButtonType.TERTIARY, SubmitButtonColor.TERTIARY)
            )
            SubmitButton(
                "Tertiary disabled",
                style = SubmitButtonStyle(SubmitButtonType.TERTIARY, SubmitButtonColor.TERTIARY),
                enabled = false
            )
            // The enabled danger button uses the text-only type, while the disabled one below it
            // uses the filled type.
            SubmitButton(
                "Danger",
                style = SubmitButtonStyle(SubmitButtonType.TERTIARY, SubmitButtonColor.DANGER)
            )
            SubmitButton(
                "Danger disabled",
                style = SubmitButtonStyle(SubmitButtonType.PRIMARY, SubmitButtonColor.DANGER),
                enabled = false
            )
        }
    }
}
