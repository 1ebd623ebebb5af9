/*
 * Draws a single string as a themed label whose text color switches when the view is selected.
 * Text size and typeface come from the current theme through refreshPaint, which runs at
 * construction and whenever size, weight or gravity change. onMeasure builds a StaticLayout from
 * the text, the padding and the measure specs and stores it in layout; onDraw only positions and
 * paints that stored layout, so any change to the text or the paint must request a new layout
 * before the next draw. Gravity, text and maxLines are read from layout attributes only at
 * construction.
 */
package com.gartavex.gartavex.view.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.themes.ApplicationScheme;
import com.gartavex.gartavex.themes.FontSizes;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class SelectableLabelView extends View {
	// values
	private String text;
	/**
	 * Font size key, not pixels; FontSizes.getFontSize converts it using the scaled density.
	 */
	private int textSize;
	/**
	 * Weight key passed to the theme to pick a typeface.
	 */
	private int textWeight;
	/**
	 * Gravity bit flags; the low bits choose horizontal alignment when the layout is built, and
	 * the vertical bits choose placement in onDraw.
	 */
	private int gravity;
	/**
	 * Index into the current theme's buttonColors array, read on every draw; it must be a valid
	 * index there.
	 */
	private int controlColors;
	/**
	 * Zero or negative means no line limit.
	 */
	private int maxLines;
	// for
	protected TextPaint paint;
	protected float scaleDensity;
	protected float density;
	/**
	 * Built by onMeasure and reused by onDraw; null until the first measure pass, in which case
	 * nothing is drawn.
	 */
	private Layout layout;

	
	public SelectableLabelView(Context context) {
		super(context);
		loadAttributes(context, null);
	}

	public SelectableLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public SelectableLabelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs);
	}

	public SelectableLabelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(context, attrs);
	}

	/**
	 * Every constructor calls this method; it sets defaults first, so a view created in code
	 * without attributes keeps a normal size and weight, and then overrides them from XML when
	 * attributes are present.
	 */
	private void loadAttributes(Context context, AttributeSet attrs)
	{
		paint = new TextPaint();
		text = null;
		textSize = FontSizes.THEME_SIZE_NORMAL;
		textWeight = Theme.THEME_WEIGHT_NORMAL;
		scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
		density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		if (attrs != null)
		{
			// get android attributes
			TypedArray a = context.obtainStyledAttributes(attrs,
					new int[] { android.R.attr.gravity, android.R.attr.text, android.R.attr.maxLines }
			);
			// Indices here follow the order of the int array passed above, not attribute ids.
			gravity = a.getInt(0, 0);
			text = a.getString(1);
			maxLines = a.getInt(2, 0);
			// Each TypedArray is recycled right after reading, so it must not be touched
			// afterwards.
			a.recycle();
			// get our custom attributes
			TypedArray r = context.obtainStyledAttributes(attrs, R.styleable.LabelView);
			textSize = r.getInt(1, FontSizes.THEME_SIZE_NORMAL);
			textWeight = r.getInt(2, Theme.THEME_WEIGHT_NORMAL);
			r.recycle();
			TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.AbstractButton);
			controlColors = b.getInt(0, 0);
			b.recycle();
		}
		refreshPaint();
	}

	/**
	 * Reads the theme at call time, so a later theme switch is not picked up until one of the
	 * setters runs again.
	 */
	private void refreshPaint()
	{
		FontSizes fontSizes = new FontSizes(scaleDensity);
		Theme theme = ThemeStore.shared.getCurrentTheme();
		paint.setTextSize(fontSizes.getFontSize(textSize));
		paint.setTypeface(theme.getFontTypeface(textWeight));
	}

	public void setText(String text)
	{
		this.text = text;
		// requestLayout is needed because the StaticLayout is only rebuilt in onMeasure;
		// invalidate alone would redraw the old text.
		requestLayout();
		invalidate();
	}

	public void setText(int resID)
	{
		setText(getResources().getString(resID));
	}

	public int getTextSize() {
		return textSize;
	}
	public void setTextSize(int textSize) {
		this.textSize = textSize;
		refreshPaint();
		requestLayout();
		invalidate();
	}

	public int getTextWeight() {
		return textWeight;
	}
	public void setTextWeight(int textWeight) {
		this.textWeight = textWeight;
		refreshPaint();
		requestLayout();
		invalidate();
	}

	public int getGravity() {
		return gravity;
	}
	public void setGravity(int gravity) {
		this.gravity = gravity;
		refreshPaint();
		requestLayout();
		invalidate();
	}

	/**
	 * LEFT (specified and pull-before) gives ALIGN_NORMAL, RIGHT (specified and pull-after) gives
	 * ALIGN_OPPOSITE, CENTER_HORIZONTAL (specified only) gives ALIGN_CENTER, and no horizontal
	 * gravity falls back to ALIGN_NORMAL.
	 */
	private Layout.Alignment gravityToHorizontalAlignment() {
		// horizontal alignment
		if ((gravity & Gravity.AXIS_SPECIFIED) != 0)
		{
			if ((gravity & Gravity.AXIS_PULL_BEFORE) != 0)
			{
				return Layout.Alignment.ALIGN_NORMAL;
			}
			if ((gravity & Gravity.AXIS_PULL_AFTER) != 0)
			{
				return Layout.Alignment.ALIGN_OPPOSITE;
			}
			return Layout.Alignment.ALIGN_CENTER;
		}
		return Layout.Alignment.ALIGN_NORMAL;
	}

	private int gravityToVerticalAlignment() {
		// the default is top aligned
		int vAlignment = (gravity & Gravity.VERTICAL_GRAVITY_MASK) >> 4;
		if ((vAlignment & Gravity.AXIS_SPECIFIED) != 0)
		{
			if ((vAlignment & Gravity.AXIS_PULL_BEFORE) != 0)
			{
				return -1;
			}
			if ((vAlignment & Gravity.AXIS_PULL_AFTER) != 0)
			{
				return 1;
			}
			return 0;
		}
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// padding
		int paddingL, paddingR, paddingT, paddingB;

		paddingL = getPaddingLeft();
		paddingR = getPaddingRight();
		paddingT = getPaddingTop();
		paddingB = getPaddingBottom();

		int width, height = 0;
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
			// Unconstrained or AT_MOST widths start from the single-line text width plus padding;
			// text measuring 80.3 px with 8 px padding on each side gives 97, and an AT_MOST bound
			// of 60 cuts that to 60, leaving 44 px so the text wraps.
			width = (int)Math.ceil(paint.measureText(rText)) + paddingL + paddingR;
			if (widthMode == MeasureSpec.AT_MOST && width > widthSize)
			{
				width = widthSize;
			}
		}
		int lX = width - paddingL - paddingR;
		// Keeps the layout width at least 10 px, so a tiny or zero bound still yields a buildable
		// layout.
		if (lX < 10)
		{
			lX = 10;
		}
		// layout (aligned by gravity)
		StaticLayout.Builder lb = StaticLayout.Builder.obtain(rText, 0, rText.length(), paint, lX);
		lb.setAlignment(gravityToHorizontalAlignment());
		// Ellipsizing at the end only takes effect when maxLines cuts the text.
		lb.setEllipsize(TextUtils.TruncateAt.END);
		lb.setEllipsizedWidth(lX);
		lb.setMaxLines(maxLines > 0 ? maxLines : Integer.MAX_VALUE);
		layout = lb.build();
		// Height follows the wrapped line count; the width is then recomputed from the layout
		// width, which equals lX, so it can exceed an AT_MOST bound when lX was raised to 10, and
		// the spec check below caps it.
		height = layout.getHeight() + paddingT + paddingB;
		// the real width
		width = layout.getWidth() + paddingL + paddingR;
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
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// The text color is picked from isSelected in onDraw, so a change of state needs a redraw.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		// get the colors
		Theme theme = ThemeStore.shared.getCurrentTheme();
		ApplicationScheme.ButtonColors buttonColors = theme.color.buttonColors[controlColors];
		int textColor = buttonColors.normalText;
		if (isSelected())
		{
			textColor = buttonColors.selectText;
		}
		// Setting the color on the paint recolors the stored layout, which draws with this same
		// TextPaint.
		paint.setColor(textColor);

		if (layout != null)
		{
			// our x and y
			int x, y;
			// padding
			int pLeft = getPaddingLeft();
			int pTop = getPaddingTop();
			// view height and text height
			int viewHeight = getHeight();
			int layoutHeight = layout.getHeight();
			// make absolutes
			x = pLeft;
			// vertical align
			switch (gravityToVerticalAlignment())
			{
				case 0: // middle
					// Centering uses the full view height and ignores the padding.
					y = (viewHeight - layoutHeight) / 2;
					break;
				case 1: // bottom
					y = (viewHeight - layoutHeight - pTop);
					break;
				default: // top
					y = pTop;
			}
			// draw
			canvas.save();
			canvas.translate(x, y);
			layout.draw(canvas);
			canvas.restore();
		}
	}
}
