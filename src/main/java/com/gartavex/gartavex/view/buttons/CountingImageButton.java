/*
 * An image button that overlays a rounded count badge in its top-right corner whenever the count
 * is positive. The badge is drawn inside the content step, so it stays within the button's clip.
 * It reuses the shared paint for its font, fill and text.
 */
package com.gartavex.gartavex.view.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class CountingImageButton extends DrawableButton {
  private int count = 0;
  private static final int BADGE_TOP_PAD = 2;

  public CountingImageButton(Context context) {
    super(context);
  }

  public CountingImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CountingImageButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CountingImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
    this.invalidate();
  }

  @Override
  protected void drawContent(Canvas c) {
    super.drawContent(c);

    // Zero and negative counts draw no badge.
    if (count > 0) {
      Theme theme = ThemeStore.shared.getCurrentTheme();
      float dPixels = getResources().getDisplayMetrics().scaledDensity;
      FontSizes fontSizes = new FontSizes(dPixels);
      float height = fontSizes.getFontSize(FontSizes.THEME_SIZE_XX_SMALL);
      String badgeStr = Integer.toString(count);
      int countWidth;
      int boxWidth;
      int boxLeft;
      int boxRight;
      int boxTop;
      int badgePad = (int) (BADGE_TOP_PAD * density);
      int imageInset;
      int fontDisplace;
      int width = this.getWidth();

      paint.setTextSize(height);
      paint.setTypeface(theme.getBoldFontTypeface());

      countWidth = (int) paint.measureText(badgeStr);
      height = (int) (paint.descent() - paint.ascent());
      // the badge is at least as wide as it is tall
      boxWidth = countWidth < height ? (int) height : countWidth;
      boxRight = width;
      boxLeft = boxRight - boxWidth - badgePad - (int) height / 2;
      boxTop = (int) (BADGE_TOP_PAD * density);
      // This centers the number in the box: (100 - 66 - 10) / 2 = 12, so the text starts at 78 and
      // its middle, 83, is the middle of 66..100.
      imageInset = width - boxLeft - countWidth;
      imageInset /= 2;
      fontDisplace = boxLeft + imageInset;

      paint.setColor(theme.color.countBadgeColor);
      paint.setStyle(Paint.Style.FILL);

      // The radius is half the box height, (20 + 2 × 4) / 2 = 14 in the example, which gives fully
      // rounded ends.
      float radius = (int) height / 2 + badgePad;
      c.drawRoundRect(boxLeft, boxTop, boxRight, boxTop + (int) height + 2 * badgePad, radius, radius, paint);

      paint.setColor(theme.color.countBadgeTextColor);

      // Subtracting the negative ascent puts the top of the glyphs one pad below the box top.
      c.drawText(badgeStr, fontDisplace, boxTop + badgePad - paint.ascent(), paint);
    }
  }
}
