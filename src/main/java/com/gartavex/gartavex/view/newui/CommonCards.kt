/*
 * Builds reusable Compose cards for the new UI: a square action card that lays a title and caption
 * over an image loaded from a URL, and a general rounded group that stacks caller content. The
 * action card hosts the view-based BorderedImageView through AndroidView and turns off that view's
 * own shadow, border and clip scaling, so the Compose container handles framing. Shadow colors
 * come from the gartavexColors theme extension, so both cards expect to run inside GartavexTheme,
 * as the preview does. Action card text always takes onSurface from lightColors, whatever scheme
 * is active.
 */
package com.gartavex.gartavex.view.newui

import android.view.ViewGroup
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.gartavex.gartavex.themes.GartavexTheme
import com.gartavex.gartavex.themes.lightColors
import com.gartavex.gartavex.themes.gartavexColors
import com.gartavex.gartavex.view.images.BorderedImageView

/**
 * Square card with an image behind centered title and caption text, where bordered chooses between
 * a framed, shadowed Card and a bare Box, and both branches draw the same content. With bordered
 * true, a 300dp-wide slot loses 10dp of padding on each side, and because aspectRatio comes after
 * padding the card is 280dp by 280dp. With bordered false, the same slot gives a 300dp square.
 */
@Composable
fun ActionCardView(modifier: Modifier = Modifier, title: String, caption: String, imageURL: String, bordered: Boolean = true) {
    if (bordered) {
        // A Card with borders and shadow
        Card(
            modifier = modifier
                .fillMaxWidth()
                .padding(10.dp)
                .aspectRatio(1f)
                .shadow(
                    elevation = 5.dp,
                    shape = RoundedCornerShape(10.dp),
                    ambientColor = MaterialTheme.gartavexColors.ambientShadow,
                    spotColor = MaterialTheme.gartavexColors.spotShadow
                ),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(
                width = 0.5.dp,
                color = MaterialTheme.colorScheme.outline,
            )
        ) {
            // Box draws its children in order, so the image is painted first and the text column
            // sits on top of it.
            Box (
                modifier = Modifier.fillMaxSize(),
            ) {
                // The factory runs once to create the view, and update runs after it and again on
                // recomposition, so a changed imageURL is loaded into the same view instance.
                AndroidView(
                    factory = { context ->
                        BorderedImageView(context).apply {
                            // MATCH_PARENT lets the view fill whatever size Modifier.fillMaxSize
                            // gives the AndroidView host.
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )

                            setHasShadow(false)
                            setHasBorder(false)
                            setScaleToClip(false)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = {
                        it.loadUrlImage(imageURL)
                    }
                )

                // The 16dp padding keeps the text off the card edges, and the arrangement centers
                // both texts on both axes over the image.
                Column (
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The color comes from the lightColors scheme rather than
                    // MaterialTheme.colorScheme, so it does not change under a dark scheme.
                    Text(
                        text = title,
                        color = MaterialTheme.lightColors.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineLarge
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        text = caption,
                        color = MaterialTheme.lightColors.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    } else {
        // A plain box without borders and shadow
        Box (
            modifier = modifier
                .fillMaxWidth()
                .aspectRatio(1f),
        ) {
            AndroidView(
                factory = { context ->
                    BorderedImageView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        setHasShadow(false)
                        setHasBorder(false)
                        setScaleToClip(false)
                        // Only the unbordered branch sets the view transparent, because there is
                        // no Card container color behind it here.
                        setTransparent(true)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = {
                    it.loadUrlImage(imageURL)
                }
            )

            Column (
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.lightColors.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineLarge
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = caption,
                    color = MaterialTheme.lightColors.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * Wraps any content in a rounded, shadowed card that spans the available width and takes the
 * height of its content. Container and content colors follow the current surface colors. The
 * border uses outlineVariant, while the action card uses outline.
 */
@Composable
fun ContentGroup(modifier: Modifier = Modifier, contents: @Composable () -> Unit) {
    // The shadow comes after padding, so it is drawn around the 10dp-inset area with the same 10dp
    // corner shape as the card.
    Card (
        modifier = modifier
            .fillMaxWidth()
            .padding(10.dp)
            .wrapContentHeight()
            .shadow(
                elevation = 5.dp,
                shape = RoundedCornerShape(10.dp),
                ambientColor = MaterialTheme.gartavexColors.ambientShadow,
                spotColor = MaterialTheme.gartavexColors.spotShadow
            ),
        shape = RoundedCornerShape(10.dp),
        colors = CardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContainerColor = MaterialTheme.colorScheme.surface,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        ),
        border = BorderStroke(
            width = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    ) {
        // contents is a plain composable lambda rather than a ColumnScope receiver, so children
        // stack vertically but cannot use ColumnScope modifiers such as weight.
        Column {
            contents()
        }
    }
}

/**
 * Preview of ContentGroup inside the app theme, since the gartavexColors shadows come from it.
 */
@Preview
@Composable
fun CardsPreview() {
    GartavexTheme {
        ContentGroup {
            Text(text = "Hi there")
        }
    }
}
