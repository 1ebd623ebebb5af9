/*
 * Holds an activity that sets empty Compose content, a composable that stacks a heading and a
 * button on the theme background, and a preview that draws PolicyIcon stretched over the surface
 * colour under GartavexTheme.
 */
package com.gartavex.gartavex.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.gartavex.gartavex.themes.GartavexTheme

class Test2Activity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An empty content block gives the activity a Compose root with nothing inside it, so it
        // draws no UI of its own.
        setContent { }
    }
}

@Composable
fun MaterialThemeShowcase() {
    // The Surface fills the screen and paints the colour scheme's background colour. It also gives
    // the text inside the matching content colour.
    Surface(
        modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "Material Design Theme", style = MaterialTheme.typography.headlineMedium
            )

            Spacer(modifier = Modifier.height(16.dp))

            Button(onClick = { }) {
                Text(text = "Primary Button")
            }

            Spacer(modifier = Modifier.height(8.dp))

        }
    }
}

/**
 * Previews PolicyIcon under GartavexTheme's default arguments, not the dynamic colour used in
 * NewWorkOrderActivity.
 */
@Preview(showBackground = true)
@Composable
fun DemoTextPreview() {
    GartavexTheme {
        Column {
            Text(
                text = "",
                style = MaterialTheme.typography.headlineMedium
            )
            // fillMaxSize scales the 24 dp icon up to all the space left in the Column under the
            // text. With no tint argument, the icon is drawn in the current content colour.
            Icon(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface), imageVector = PolicyIcon, contentDescription = null
            )
        }
    }
}
