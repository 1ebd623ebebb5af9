/*
 * Builds Compose pieces for the welcome screen. The header lambda stacks spacing, the logo and a
 * centered welcome title. HeaderView calls it as a LazyItemScope extension so it can sit inside a
 * list item block. The preview lambda and previewModel both take their data from
 * WelcomeViewModel's mock.
 */
package com.gartavex.gartavex.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.gartavex.gartavex.R
import com.gartavex.gartavex.ViewModels.WelcomeViewModel
import com.gartavex.gartavex.view.newui.LogoView

/**
 * Vertical gaps are 60 dp above the logo, 32 dp before the title and 15 dp after it. The title
 * uses the theme's onSurface colour, so it follows the active colour scheme.
 */
internal val welcomeHeaderContent: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(60.dp))
        LogoView()
        Spacer(modifier = Modifier.height(32.dp))
        Text(text = stringResource(id = R.string.label_welcome),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.displayLarge)
        Spacer(modifier = Modifier.height(15.dp))
    }
/**
 * The RowScope receiver lets this fill a Button-style content slot. Its colour is fixed black, so
 * unlike the header title it does not follow the theme.
 */
internal val testButtonLabel: @Composable() (RowScope.() -> Unit) = {
            Text(
                text = "\u03c0",
                color = Color.Black
            )
        }
// Layout filled with mock data and a no-op page callback
internal val welcomeLayoutPreview: @Composable() (() -> Unit) = {
    com.gartavex.gartavex.activity.WelcomeActivityLayout(
        model = WelcomeViewModel().mock(),
        onItemClick = {}
    )
}

/**
 * The welcome header, as the first item of the Welcome list.
 */
@Composable
internal fun LazyItemScope.HeaderView() = welcomeHeaderContent()

/**
 * The model the previews show: WelcomeViewModel's mock.
 */
internal fun previewModel() = WelcomeViewModel().mock()

