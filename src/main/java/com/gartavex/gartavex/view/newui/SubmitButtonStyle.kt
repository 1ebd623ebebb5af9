package com.gartavex.gartavex.view.newui

/**
 * Style of a SubmitButton, built by chaining: SubmitButtonStyle.outline().danger(). The bare
 * companion is the default style (solid, primary); each chain starts a fresh SubmitButtonImpl.
 */
interface SubmitButtonStyle {
  fun solid(): SubmitButtonStyle
  fun outline(): SubmitButtonStyle
  fun text(): SubmitButtonStyle
  fun primary(): SubmitButtonStyle
  fun secondary(): SubmitButtonStyle
  fun tertiary(): SubmitButtonStyle
  fun danger(): SubmitButtonStyle

  /**
   * Lets a chain start from the interface name; each call builds a new SubmitButtonImpl, so chains
   * never share state.
   */
  companion object : SubmitButtonStyle {
    override fun solid() = SubmitButtonImpl().solid()
    override fun outline() = SubmitButtonImpl().outline()
    override fun text() = SubmitButtonImpl().text()
    override fun primary() = SubmitButtonImpl().primary()
    override fun secondary() = SubmitButtonImpl().secondary()
    override fun tertiary() = SubmitButtonImpl().tertiary()
    override fun danger() = SubmitButtonImpl().danger()
  }
}

/**
 * Sets type and colour directly instead of through the chain.
 */
internal fun SubmitButtonStyle(type: SubmitButtonType, color: SubmitButtonColor): SubmitButtonStyle =
  SubmitButtonImpl().apply {
    style = type
    this.color = color
  }
