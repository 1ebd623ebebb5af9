/*
 * A base view for custom-drawn buttons. It turns raw touch events into pressed state, click and
 * long click, with the long press timed on a shared timer. It picks fill and content colors from
 * the current theme's button palette, chosen by the control-color index, by whether the button is
 * outlined, and by its pressed, selected and enabled state, unless explicit colors were set.
 * onDraw fixes the paint order for subclasses: clip, then background, then content, and then the
 * border outside the clip.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.ApplicationScheme;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.TimeService2;

import java.util.TimerTask;

public abstract class AbstractButton extends View {
  protected boolean selectableControl;

  protected boolean outlinedControl;

  protected boolean noBorderControl;

  /**
   * This is densityDpi / 160, so 480dpi gives 3.0. Subclasses multiply dp sizes by it.
   */
  protected float density;

  protected float scaleDensity;

  private TimerTask pressTimer;

  private boolean hasPressed;

  private static final long LONG_TAP_TIME = 750;

  /**
   * Index into the theme's buttonColors array.
   */
  protected int controlColors = 0;

  protected int themeState = 0;

  protected TextPaint paint;

  private boolean disableUI = false;

  private int backgroundColor = 0;

  private int textColor = 0;

  public AbstractButton(Context context) {
    super(context);

    commonInit(context, null);
  }

  public AbstractButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    commonInit(context, attrs);
  }

  public AbstractButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    commonInit(context, attrs);
  }

  public AbstractButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    commonInit(context, attrs);
  }

  private void commonInit(Context context, AttributeSet attrs) {
    paint = new TextPaint();
    density = this.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    scaleDensity = this.getContext().getResources().getDisplayMetrics().scaledDensity;

    // Attributes are read by index within the AbstractButton styleable. Without attrs, the fields
    // keep their defaults.
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbstractButton);

      selectableControl = a.getBoolean(4, false);
      controlColors = a.getInt(0, 0);
      outlinedControl = a.getBoolean(3, false);
      noBorderControl = a.getBoolean(2, false);
      themeState = a.getInt(6, 0);

      a.recycle();
    }
  }

  public boolean isDisabledUI() {
    return disableUI;
  }

  /**
   * Ignores touch input without changing the enabled state.
   */
  public void setDisableUI(boolean disableUI) {
    this.disableUI = disableUI;
  }

  public boolean isSelectableControl() {
    return selectableControl;
  }

  public void setSelectableControl(boolean btn_selectable) {
    selectableControl = btn_selectable;
    invalidate();
  }

  public void setOutlinedControl(boolean btn_underlined) {
    outlinedControl = btn_underlined;
    invalidate();
  }

  /**
   * Touches are always consumed, even when disabled or when input is blocked, so they never fall
   * through to views behind the button.
   */
  public boolean onTouchEvent(MotionEvent event) {
    if (this.isEnabled() == false) {
      return true;
    }

    if (disableUI) {
      return true;
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // hasPressed marks the gesture as already handled. Resetting it here lets the next UP
        // click again.
        hasPressed = false;
        if (isLongClickable()) {
          // The task runs on the TimeService2.shared timer, not the view's handler.
          pressTimer = TimeService2.shared.delay(LONG_TAP_TIME, new Runnable() {
            @Override
            public void run() {
              // Setting this before the long click stops the following UP from also firing a
              // normal click.
              hasPressed = true;
              setPressed(false);
              performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
              performLongClick();
            }
          });
        }
        setPressed(true);
        break;

      case MotionEvent.ACTION_CANCEL:
        setPressed(false);
        if (pressTimer != null) {
          pressTimer.cancel();
        }
        break;

      case MotionEvent.ACTION_UP:
        setPressed(false);
        // Reached only when no long press has fired. The pending timer is cancelled so it cannot
        // fire after this click.
        if (hasPressed == false) {
          if (pressTimer != null) {
            pressTimer.cancel();
          }
          performClick();
          hasPressed = true;
        }
        break;

      default:
        break;
    }
    return true;
  }

  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    invalidate();
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    invalidate();
  }

  public void setSelected(boolean selected) {
    super.setSelected(selected);
    invalidate();
  }

  /**
   * A pressed button uses the disabled palette as its press feedback. A selected, selectable
   * button is never shown disabled.
   */
  private boolean showDisabled() {
    if (this.isPressed()) {
      return true;
    }
    if (this.isSelected() && selectableControl) {
      return false;
    }
    return !this.isEnabled();
  }

  /**
   * Controls that are not selectable always report selected, so they use the select colors. Only
   * selectable controls ever fall back to the normal colors.
   */
  private boolean showSelected() {
    if (this.isSelected() || !selectableControl) {
      return true;
    }
    return false;
  }

  protected int onColor() {
    Theme theme = ThemeStore.shared.getCurrentTheme(this.themeState);

    // 0 means no override, so a color with all-zero ARGB cannot be used as an explicit text color.
    if (textColor != 0) {
      return textColor;
    }

    ApplicationScheme.ButtonColors buttonColors = theme.color.buttonColors[controlColors];

    // Outlined buttons put their content in the fill palette (disabled/select/normal), because
    // their background is plain. Filled buttons use the matching on* colors to contrast with their
    // fill.
    if (outlinedControl) {
      if (showDisabled()) {
        return buttonColors.disabled;
      }
      else if (showSelected()) {
        return buttonColors.select;
      }
      else {
        return buttonColors.normal;
      }
    }
    else {
      if (showDisabled()) {
        return buttonColors.onDisabled;
      }
      else if (showSelected()) {
        return buttonColors.onSelect;
      }
      else {
        return buttonColors.onNormal;
      }
    }
  }

  protected int drawColor() {
    Theme theme = ThemeStore.shared.getCurrentTheme(this.themeState);

    if (backgroundColor != 0) {
      return backgroundColor;
    }

    // Outlined buttons draw over the theme background, and their color comes through the content
    // and border instead.
    if (outlinedControl) {
      return theme.color.background;
    }

    ApplicationScheme.ButtonColors buttonColors = theme.color.buttonColors[controlColors];

    if (showDisabled()) {
      return buttonColors.disabled;
    }
    else if (showSelected()) {
      return buttonColors.select;
    }
    else {
      return buttonColors.normal;
    }
  }

  public void setBackColor(int color) {
    backgroundColor = color;
    invalidate();
  }

  public void setTextColor(int color) {
    textColor = color;
    invalidate();
  }

  protected abstract void drawContent(Canvas c);

  protected abstract void setButtonClipping(Canvas c);

  protected void drawBackground(Canvas c) {
    c.drawColor(drawColor());
  }

  protected abstract void drawBorder(Canvas c);

  protected void drawEditModeRepresentation(Canvas c) {
    c.drawColor(-R.anim.abc_fade_in);
  }

  @Override
  protected void onDraw(Canvas c) {
    c.drawColor(Color.TRANSPARENT);

    // Background and content are painted inside the subclass clip. The border is drawn after
    // restore, so a stroke centered on the path is not cut in half.
    c.save();
    setButtonClipping(c);
    // Borderless controls skip both the background and the border, and draw only their content.
    if (noBorderControl == false) {
      drawBackground(c);
    }
    drawContent(c);
    c.restore();
    if (noBorderControl == false) {
      drawBorder(c);
    }
  }
}
