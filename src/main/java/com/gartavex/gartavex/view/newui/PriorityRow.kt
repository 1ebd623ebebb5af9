/*
 * Provides a Compose row whose children carry a priority, weight and alignment, plus a preview
 * that exercises it. priorityRowModifier appends a LayoutPriorityElement holding those three
 * values, with defaults of zero priority, zero weight and no alignment. PriorityRow hands its
 * content and modifier to Layout together with PriorityRowMeasurePolicy, which does the measuring
 * and placing. The preview shares one text state between a button label, a plain Text and two
 * click handlers, so clicking either button changes what the row shows.
 */
package com.gartavex.gartavex.view.newui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.gartavex.gartavex.themes.GartavexTheme

/**
 * A modifier to set the priority, weight and alignment of a child of a [PriorityRow]
 */
fun Modifier.priorityRowModifier(priority: Float = 0f, weight: Float = 0f, alignment: Alignment? = null) =
    this.then(
        LayoutPriorityElement(priority, weight, alignment)
    )

/**
 * A row that determines which children have priority when laying out itself. The highest priority
 * composables will be laid out first, so that they take up the space they need,
 * and then remaining space is given to lower-priority siblings.
 */
@Composable
fun PriorityRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Every PriorityRow passes the same PriorityRowMeasurePolicy value, so all per-call layout
    // data must come from the children and constraints rather than from the policy.
    Layout(content = content, modifier, PriorityRowMeasurePolicy)
}

/**
 * Renders in a 200 by 300 dp frame with a background and without system UI.
 */
@Composable @Preview(name = "Preview", showBackground = true, widthDp = 200, heightDp=300, showSystemUi = false)
fun PriorityRowPreview() {
    // Held above the theme so both click handlers write the same state. It starts empty, so at
    // first the button label and the Text beside it show nothing.
    var text: String by remember { mutableStateOf("") }
    GartavexTheme {

        // Stacks a label, the priority row and an ordinary Row from top to bottom, all aligned to
        // the start.
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "Hi")
            // The content emits one Row, so that Row is the single child this PriorityRow measures
            // and places.
            PriorityRow(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
                content = {
                    var partIndex = 0
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top

                    ) {
                        // partIndex is 0 and is never changed, so the priority is 0 * 3 = 0, the
                        // same as the modifier's default.
                        Button(
                            onClick = {
                                text =
                                    "Sign my paycheck, Citizen!"
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .priorityRowModifier(
                                    priority = (partIndex * 3).toFloat()
                                )
                        ) {
                            // A single line with soft wrapping off means a long label is cut off
                            // instead of growing the button's height.
                            Text(
                                text = text,
                                color = Color.Black,
                                maxLines = 1, softWrap = false
                            )
                        }
                        //Push text to right by adding empty space
                        Spacer(modifier = Modifier.priorityRowModifier())
                        //Text should display before IconButton because we want IconButton on right side
                        Text(text = text)
                        // Its click sets the shared text to a long sentence. The button label
                        // stays on one line, but the neighbouring Text has no line limit and can
                        // wrap.
                        IconButton(
                            modifier = Modifier
                                .padding(end = 8.dp),
                            onClick = {
                                text =
                                    "Sir, Kalthammer, I am aware of that, however, should you choose to invade the Terran colony instead, it will likely cost you most of your Centurions and more than a few Ghosts.  As for myself, I will not be a part of your fleet from here on. I care not for your politics nor your conquests. Those are human constructs, and I do not subscribe to them.  My vow is to the Xel'Naga."

                            },
                            content = {
                                Icon(
                                    imageVector = Icons.Outlined.AddCircle,
                                    contentDescription = "Shared preferences cost money",
                                    modifier = Modifier.padding(2.dp)
                                )
                            }
                        )
                    }

                }
            )
            // An ordinary Row of two Texts laid out by the standard Row measurement, beneath the
            // priority row.
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(text = "One")
                Text(text = "Two")
            }


        }
    }


}
