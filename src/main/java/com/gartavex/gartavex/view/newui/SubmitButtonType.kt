package com.gartavex.gartavex.view.newui

/**
 * Button variants: PRIMARY is filled, SECONDARY outlined and TERTIARY text only.
 */
internal enum class SubmitButtonType {
  PRIMARY,
  SECONDARY,
  TERTIARY
}
