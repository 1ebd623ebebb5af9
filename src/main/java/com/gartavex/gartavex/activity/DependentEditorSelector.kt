/*
 * Names the tappable rows of the dependent editor, each dispatched by the activity.
 */
package com.gartavex.gartavex.activity

enum class DependentEditorSelector {
    RELATIONSHIP, DOB, WILLACCOMPANY, PERMANENTRESIDENT, CITIZENSHIP, DUALCITIZENSHIP
}
