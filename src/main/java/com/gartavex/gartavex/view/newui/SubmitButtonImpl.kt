/*
 * Builds a submit button style fluently: solid, outline and text set the type, the color methods
 * set the color, and each method returns this for chaining.
 */
package com.gartavex.gartavex.view.newui

internal class SubmitButtonImpl : SubmitButtonStyle {
  /**
   * Both fields start at PRIMARY, so an unconfigured style is solid with the primary color.
   */
  var style : SubmitButtonType = SubmitButtonType.PRIMARY
  var color : SubmitButtonColor = SubmitButtonColor.PRIMARY;

  override fun solid(): SubmitButtonStyle {
    style = SubmitButtonType.PRIMARY
    return this
  }

  override fun outline(): SubmitButtonStyle {
    style = SubmitButtonType.SECONDARY
    return this
  }

  override fun text(): SubmitButtonStyle {
    style = SubmitButtonType.TERTIARY
    return this
  }

  override fun primary(): SubmitButtonStyle {
    color = SubmitButtonColor.PRIMARY
    return this
  }

  override fun secondary(): SubmitButtonStyle {
    color = SubmitButtonColor.SECONDARY
    return this
  }

  override fun tertiary(): SubmitButtonStyle {
    color = SubmitButtonColor.TERTIARY
    return this
  }

  override fun danger(): SubmitButtonStyle {
    color = SubmitButtonColor.DANGER
    return this
  }

}
