/*
 * Lists the four colors a submit button style can select.
 */
package com.gartavex.gartavex.view.newui

internal enum class SubmitButtonColor {
  PRIMARY,
  SECONDARY,
  TERTIARY,
  DANGER
}
