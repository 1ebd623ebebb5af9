/*
 * Draws a row of star drawables for a numeric rating, rounded to the nearest half star, using a
 * half-star drawable for the odd half. Stars are 16 dp on a 20 dp pitch and centred vertically.
 * The alignment setting places the row at the left, at the right or in the centre. setRating and
 * setAlignment only store their value and redraw. The default is 3.5 stars, centred.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.R;

public class TempHousingRatingView extends View {

	public static enum Alignment {
		LEFT, CENTER, RIGHT
	}


	protected TextPaint paint;
	protected float scaleDensity;
	protected float density;
	private double rating;
	private Alignment alignment;
	private Drawable fullStar;
	private Drawable halfStar;



	public TempHousingRatingView(Context context) {
		super(context);

		internalInit();
	}


	public TempHousingRatingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		internalInit();
	}


	public TempHousingRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		internalInit();
	}


	public TempHousingRatingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		internalInit();
	}


	private void internalInit() {
		this.paint = new TextPaint();
		this.density = this.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		this.scaleDensity = this.getContext().getResources().getDisplayMetrics().scaledDensity;

		halfStar = getResources().getDrawable(R.drawable.ic_housing_halfstar);
		fullStar = getResources().getDrawable(R.drawable.ic_housing_star);

		rating = 3.5;
		alignment = Alignment.CENTER;
	}


	public void setRating(double rating) {
		this.rating = rating;

		invalidate();
	}


	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		int i;
		int doubledRating;
		int normalizedRating;
		int top;
		int left;
		int size;
		int spacing;
		int drawnWidth;
		int width;

		// The rating is counted in half stars and rounded half up. Example: 3.5 gives 7, so the
		// loop draws full stars for 7, 5 and 3 and a half star for 1. A rating of 3.2 gives 6,
		// which is three full stars.
		doubledRating = (int) Math.floor(rating *2  + 0.5);
		// This is the number of star slots, where a half star counts as one, clamped to 1..5. The
		// clamp only affects the width used for alignment; how many stars the loop draws is still
		// set by doubledRating.
		normalizedRating = (doubledRating + 1) / 2;

		if (normalizedRating > 5) {
			normalizedRating = 5;
		} else if (normalizedRating < 1) {
			normalizedRating = 1;
		}

		// dimensions

		size = (int) (16.0f * density);
		spacing = (int) (20.0f * density);
		top = (getHeight() - size) / 2;

		// Row width is one pitch per star, minus the trailing gap. At density 1, four stars take
		// 4*20 - 4 = 76 pixels.
		drawnWidth = normalizedRating * spacing - (spacing - size);
		width = getWidth();

		if (alignment == Alignment.LEFT) {
			left = 0;
		} else if (alignment == Alignment.RIGHT) {
			left = width - drawnWidth;
		} else {
			left = (width - drawnWidth) / 2;
		}

		// draw stars, a half star for an odd remainder

		for (i = doubledRating; i > 0; i -= 2) {
			// The half star is only ever the last one drawn, so left does not need to advance
			// after it.
			if (i == 1) {
				halfStar.setBounds(left, top, left + size, top + size);
				halfStar.draw(canvas);
			} else {
				fullStar.setBounds(left, top, left + size, top + size);
				fullStar.draw(canvas);

				left += spacing;
			}
		}
	}

}
