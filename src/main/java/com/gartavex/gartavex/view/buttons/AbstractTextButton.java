/*
 * Adds a single text label to the custom button. The text, its gravity, size and weight come from
 * layout attributes. On every draw the text is laid out anew within the width minus 8dp on each
 * side, ellipsized at the end, and placed by the gravity's horizontal and vertical parts. The
 * subclass supplies the button outline path; it is rebuilt on each size change, used as the clip,
 * and stroked as a 1dp border when the button is outlined.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public abstract class AbstractTextButton extends AbstractButton {
  private int textSize;

  private int textWeight;

  private int gravity;

  private String text;

  private Path boundaryPath;

  public AbstractTextButton(Context context) {
    super(context);

    loadAttributes(context, null);
  }

  public AbstractTextButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    loadAttributes(context, attrs);
  }

  public AbstractTextButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    loadAttributes(context, attrs);
  }

  public AbstractTextButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    loadAttributes(context, attrs);
  }

  private void loadAttributes(Context context, AttributeSet attrs) {
    textSize = FontSizes.THEME_SIZE_NORMAL;
    textWeight = Theme.THEME_WEIGHT_NORMAL;

    // Without attrs, gravity stays 0. Both alignment helpers map 0 to centered, so the default
    // text is centered.
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.gravity, android.R.attr.text });

      gravity = a.getInt(0, Gravity.CENTER);
      text = a.getString(1);

      a.recycle();

      // Size and weight come from the LabelView styleable by index.
      a = context.obtainStyledAttributes(attrs, R.styleable.LabelView);
      textSize = a.getInt(1, FontSizes.THEME_SIZE_NORMAL);
      textWeight = a.getInt(2, Theme.THEME_WEIGHT_NORMAL);

      a.recycle();
    }

    refreshPaint();
  }

  private void refreshPaint() {
    FontSizes fontSizes = new FontSizes(scaleDensity);
    Theme theme = ThemeStore.shared.getCurrentTheme(themeState);

    paint.setTextSize(fontSizes.getFontSize(textSize));
    paint.setTypeface(theme.getFontTypeface(textWeight));
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
    this.invalidate();
  }

  public void setText(int resId) {
    this.text = this.getContext().getString(resId);
    this.invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The path is rebuilt for each new size, so the clip and the border follow the view's bounds.
    boundaryPath = getButtonPath();
  }

  public abstract Path getButtonPath();

  private Layout.Alignment gravityToHorizontalAlignment() {
    // For example, LEFT carries AXIS_SPECIFIED and PULL_BEFORE, so it maps to normal alignment;
    // RIGHT maps to opposite; CENTER_HORIZONTAL and unset gravity map to center.
    if ((gravity & Gravity.AXIS_SPECIFIED) != 0) {
      if ((gravity & Gravity.AXIS_PULL_BEFORE) != 0) {
        return Layout.Alignment.ALIGN_NORMAL;
      }
      else if ((gravity & Gravity.AXIS_PULL_AFTER) != 0) {
        return Layout.Alignment.ALIGN_OPPOSITE;
      }
      else {
        return Layout.Alignment.ALIGN_CENTER;
      }
    }

    return Layout.Alignment.ALIGN_CENTER;
  }

  private int gravityToVerticalAlignment() {
    // shift the vertical bits down so the axis flags line up with the horizontal ones
    int verticalGravity = (gravity & Gravity.VERTICAL_GRAVITY_MASK) >> 4;

    // TOP becomes 0x3 after the shift and returns -1 (top). BOTTOM becomes 0x5 and returns 1
    // (bottom). CENTER_VERTICAL and unset gravity return 0 (centered).
    if ((verticalGravity & Gravity.AXIS_SPECIFIED) != 0) {
      if ((verticalGravity & Gravity.AXIS_PULL_BEFORE) != 0) {
        return -1;
      }
      else if ((verticalGravity & Gravity.AXIS_PULL_AFTER) != 0) {
        return 1;
      }
    }

    return 0;
  }

  @Override
  protected void drawContent(Canvas c) {
    if ((text != null) && text.isEmpty() == false) {
      final float insetX = 8.f * density;
      final Theme theme = ThemeStore.shared.getCurrentTheme(themeState);

      paint.setColor(onColor());
      paint.setStyle(Paint.Style.FILL);
      paint.setAntiAlias(true);
      paint.setTypeface(theme.getFontTypeface());

      // isBoring returns metrics only for simple single-line text, which can use the cheaper
      // BoringLayout. Anything else goes to StaticLayout.
      BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(text, paint);
      Layout l;

      // 8dp of inset on each side; very small widths clamp this to zero.
      int bounds = Math.max(0, this.getWidth() - (int) (insetX * 2));

      if (boringMetrics != null) {
        l = new BoringLayout(text, paint, bounds, this.gravityToHorizontalAlignment(), 1.f, 0.f, boringMetrics, true, TextUtils.TruncateAt.END, bounds);
      }
      else {
        l = new StaticLayout(text, 0, text.length(), paint, bounds, this.gravityToHorizontalAlignment(), 1.f, 0.f, true, TextUtils.TruncateAt.END, bounds);
      }

      // This is the usable height after 2dp of padding top and bottom, and the translate below
      // adds the top 2dp back. For example, a 48px view at density 1 with a 20px layout gives (44
      // - 20) / 2 = 12, shifted to 14, so the text spans 14..34.
      int ptop = (this.getHeight() - (int) (4.f * density));
      int displacement = l.getHeight();

      int aligner = this.gravityToVerticalAlignment();
      switch (aligner) {
        case -1:
          ptop = 0;
          break;
        case 1:
          ptop = ptop - displacement;
          break;
        default:
          ptop = (ptop - displacement) / 2;
      }

      c.save();
      c.translate(insetX, ptop + (int) (2.f * density));
      l.draw(c);
      c.restore();
    }
  }

  @Override
  protected void setButtonClipping(Canvas c) {
    // The path is built here if onSizeChanged has not produced it yet.
    if (boundaryPath == null) {
      boundaryPath = getButtonPath();
    }

    // drawBorder strokes boundaryPath too. It depends on onDraw calling this method first, so the
    // path exists by the time the border is drawn.
    c.clipPath(boundaryPath);
  }

  @Override
  protected void drawBorder(Canvas c) {
    if (outlinedControl) {
      paint.setColor(onColor());
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(density);
      c.drawPath(boundaryPath, paint);
    }
  }
}
