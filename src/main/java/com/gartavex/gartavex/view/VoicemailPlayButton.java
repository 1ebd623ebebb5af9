/*
 * Draws a round play/pause button with a progress ring, in colours from the current theme.
 * setProgress and setPlay store their value and redraw. onDraw paints a background disc, then a
 * pie slice for progress, then an inner disc inset by 2 dp that leaves only a ring of the slice
 * showing, and finally the glyph. A true play flag shows two pause bars, and false shows a play
 * triangle.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;

public class VoicemailPlayButton extends View {

	private Paint paint;
	private float density;
	/**
	 * Read as a percentage, so 100 sweeps the full circle.
	 */
	private float progress = 0.0f;
	private boolean playFlag = false;
	/**
	 * The path is reused across draws and reset before each glyph is built.
	 */
	private Path path;


	public VoicemailPlayButton(Context context) {
		super(context);
		internalInit();
	}


	public VoicemailPlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		internalInit();
	}


	public VoicemailPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		internalInit();
	}


	public VoicemailPlayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		internalInit();
	}


	public void internalInit() {
		this.density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		this.paint = new Paint();
		this.path = new Path();
	}


	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}


	public void setPlay(boolean playFlag) {
		this.playFlag = playFlag;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float angle;
		float offset;
		Theme theme;

		theme = ThemeStore.shared.getCurrentTheme();

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(Color.TRANSPARENT);
		canvas.drawPaint(paint);

		paint.setColor(theme.color.sliderBackground);
		canvas.drawOval(0.0f, 0.0f, getWidth(), getHeight(), paint);

		paint.setColor(theme.color.success);
		// Converts the percentage to a sweep angle that starts at 270 degrees, the top, and runs
		// clockwise. Example: 25 gives a 90-degree slice from the top to the right.
		angle = 360.0f * progress / 100.0f;
		canvas.drawArc(0.0f, 0.0f, getWidth(), getHeight(), 270.0f, angle, true, paint);

		offset = 2.0f * density;
		paint.setColor(theme.color.background);
		// Covering all but a 2 dp border of the slice turns it into a ring.
		canvas.drawOval(offset, offset, getWidth() - offset, getHeight() - offset, paint);

		if (playFlag) {
			paint.setColor(theme.color.secondary);
			path.reset();
			// Glyph points sit on a 24-by-24 grid scaled to the view: two bars, 3 units wide, at x
			// 7 to 10 and x 14 to 17, each spanning y 6 to 18.
			path.moveTo(7.0f * getWidth() / 24.0f, 18.0f * getHeight() / 24.0f);
			path.lineTo(10.0f * getWidth() / 24.0f, 18.0f * getHeight() / 24.0f);
			path.lineTo(10.0f * getWidth() / 24.0f,  6.0f * getHeight() / 24.0f);
			path.lineTo( 7.0f * getWidth() / 24.0f,  6.0f * getHeight() / 24.0f);
			path.lineTo( 7.0f * getWidth() / 24.0f, 18.0f * getHeight() / 24.0f);
			path.close();
			path.moveTo(14.0f * getWidth() / 24.0f, 18.0f * getHeight() / 24.0f);
			path.lineTo(17.0f * getWidth() / 24.0f, 18.0f * getHeight() / 24.0f);
			path.lineTo(17.0f * getWidth() / 24.0f,  6.0f * getHeight() / 24.0f);
			path.lineTo(14.0f * getWidth() / 24.0f,  6.0f * getHeight() / 24.0f);
			path.lineTo(14.0f * getWidth() / 24.0f, 18.0f * getHeight() / 24.0f);
			path.close();
		} else {
			paint.setColor(theme.color.primary);
			path.reset();
			// A triangle from (8,6) and (8,18) on the left to a point at (19,12), on the same
			// 24-unit grid.
			path.moveTo(8.0f * getWidth() / 24.0f, 6.0f * getHeight() / 24.0f);
			path.lineTo(8.0f * getWidth() / 24.0f, 18.0f * getHeight() / 24.0f);
			path.lineTo(19.0f * getWidth() / 24.0f, 12.0f * getHeight() / 24.0f);
			path.lineTo(8.0f * getWidth() / 24.0f, 6.0f * getHeight() / 24.0f);
			path.close();
		}

		canvas.drawPath(path, paint);
	}

}
