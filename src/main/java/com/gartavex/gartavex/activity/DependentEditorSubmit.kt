/*
 * Names the two buttons whose presses the dependent editor reports.
 */
package com.gartavex.gartavex.activity

enum class DependentEditorSubmit {
    DELETE, SAVE
}
