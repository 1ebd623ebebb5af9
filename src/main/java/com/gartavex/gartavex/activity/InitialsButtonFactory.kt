/*
 * Acts as a function from a Context to a new outlined round button that shows the stored initials
 * and runs the profile callback on click.
 */
package com.gartavex.gartavex.activity

import android.content.Context

import com.gartavex.gartavex.view.buttons.RoundTextButton

internal class InitialsButtonFactory(
    private val userInitials: String,
    private val onOpenProfile: () -> Unit,
) : (Context) -> RoundTextButton {
    override fun invoke(context: Context): RoundTextButton {
        // Each call builds a fresh button, so one factory can serve several contexts.
        return RoundTextButton(context).apply {
            setOutlinedControl(true)
            setText(userInitials)
            setOnClickListener { onOpenProfile() }
        }
    }
}
