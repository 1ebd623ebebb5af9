/*
 * Draws a short message as a toast-style bubble: text centered inside a rounded rectangle filled
 * with the theme background and outlined in a theme color. The paint gets the small theme font
 * once at construction, and the text, line limit and color ID can come from layout attributes.
 * onMeasure wraps the text into a StaticLayout inside fixed density-scaled padding and stores it;
 * onDraw clips to the rounded shape, draws the stored layout offset by half that padding, then
 * strokes the border with the same paint.
 */
package com.gartavex.gartavex.view.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class ToastView extends View {
	// parameters
	private String text;
	/**
	 * Theme color ID resolved through getColorByID at draw time and used for both text and border;
	 * it stays secondary without attributes and becomes body when attributes exist but omit it.
	 */
	private int textColor;
	private int maxLines;
	// for
	private TextPaint paint;
	private float scaleDensity;
	private float density;
	private Layout layout;

	
	public ToastView(Context context) {
		super(context);
		loadAttributes(context, null);
	}

	public ToastView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public ToastView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs);
	}

	public ToastView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(context, attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs)
	{
		paint = new TextPaint();
		text = null;
		maxLines = 0;
		textColor = Theme.THEME_COLOR_SECONDARY;
		scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
		density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		// refresh
		FontSizes fontSizes = new FontSizes(scaleDensity);
		Theme theme = ThemeStore.shared.getCurrentTheme();
		paint.setTextSize(fontSizes.smallText);
		paint.setTypeface(theme.getFontTypeface());
		if (attrs != null)
		{
			// get android attributes
			TypedArray a = context.obtainStyledAttributes(attrs,
					new int[] { android.R.attr.text, android.R.attr.maxLines }
			);
			text = a.getString(0);
			maxLines = a.getInt(1, 0);
			a.recycle();
			// get our custom attributes
			TypedArray r = context.obtainStyledAttributes(attrs, R.styleable.LabelView);
			textColor = r.getInt(0, Theme.THEME_COLOR_BODY);
			r.recycle();
		}
	}

	public void setText(String text)
	{
		this.text = text;
		requestLayout();
		invalidate();
	}

	public void setText(int resID)
	{
		setText(getResources().getString(resID));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// optimal sizes (left + right, top + bottom)
		int paddingH, paddingV;

		// Totals for both sides; at density 2 this gives 64 px horizontal and 32 px vertical, and
		// onDraw offsets the text by half of each.
		paddingH = (int)(32 * density);
		paddingV = (int)(16 * density);

		int width, height;
		String rText = text;
		if (rText == null)
		{
			rText = "";
		}

		// get the width we'll use for calculations
		if (widthMode == MeasureSpec.EXACTLY)
		{
			width = widthSize;
		}
		else
		{
			// With text measuring 100.2 px at density 2, width becomes 101 + 64 = 165; an AT_MOST
			// bound of 120 cuts it to 120, leaving 56 px for wrapped text.
			width = (int)Math.ceil(paint.measureText(rText)) + paddingH;
			if (widthMode == MeasureSpec.AT_MOST && width > widthSize)
			{
				width = widthSize;
			}
		}
		// A bound narrower than paddingH gives a layout width clamped at zero.
		int lX = Math.max(0, width - paddingH);
		// layout (center)
		StaticLayout.Builder lb = StaticLayout.Builder.obtain(rText, 0, rText.length(), paint, lX);
		lb.setAlignment(Layout.Alignment.ALIGN_CENTER);
		lb.setEllipsize(TextUtils.TruncateAt.END);
		lb.setEllipsizedWidth(lX);
		// Zero maxLines means no limit, so ellipsizing only applies when a limit is set.
		lb.setMaxLines(maxLines > 0 ? maxLines : Integer.MAX_VALUE);
		layout = lb.build();
		// The width is rebuilt from lX, so when the bound was smaller than paddingH it grows back
		// to paddingH, and the spec check below caps it.
		height = layout.getHeight() + paddingV;
		// the real width
		width = lX + paddingH;
		// ok, set new measurements
		setMeasuredDimension(
				(widthMode == MeasureSpec.EXACTLY || (widthMode == MeasureSpec.AT_MOST && width > widthSize) ? widthSize : width),
				(heightMode == MeasureSpec.EXACTLY || (heightMode == MeasureSpec.AT_MOST && height > heightSize) ? heightSize : height)
		);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);

		// half of the border width
		float lw = (1.0f * density) / 2.0f;
		// get theme colors
		Theme theme = ThemeStore.shared.getCurrentTheme();
		// Insetting the path by half the stroke width keeps the 1dp border, which is centered on
		// the path, inside the view bounds; the corners use an 8dp radius.
		Path path = new Path();
		path.addRoundRect(lw, lw, getWidth() - lw, getHeight() - lw, 8.0f * density, 8.0f * density, Path.Direction.CW);
		// Anti-aliasing is set on the shared paint, so it applies to the text as well as to the
		// border.
		paint.setAntiAlias(true);
		int borderColor = theme.getColorByID(textColor);
		// paint our background
		canvas.save();
		// Clipping to the rounded path limits the background fill to the bubble shape; the save
		// and restore pair also undoes the text translation before the border is stroked.
		canvas.clipPath(path);
		canvas.drawColor(theme.color.background);
		// paint our text
		paint.setColor(borderColor);
		// The style must be reset to FILL on every draw, because the border stroke below leaves
		// the shared paint in STROKE, which would otherwise outline the glyphs.
		paint.setStyle(Paint.Style.FILL);
		if (layout != null)
		{
			// 16dp and 8dp are half of paddingH and paddingV, which places the text inside the
			// padding measured in onMeasure.
			canvas.translate(16.0f * density, 8.0f * density);
			layout.draw(canvas);
		}
		canvas.restore();
		// paint our border
		paint.setColor(borderColor);
		paint.setStrokeWidth(1.0f * density);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);
	}
}
