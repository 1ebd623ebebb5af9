/*
 * Draws a running elapsed-time clock since startDate with a subtitle beneath it, redrawn once a
 * second. A repeating TimeService2 task calls timerRun, which posts invalidate to the main looper.
 * The task is created in commonInit, cancelled on detach and recreated on reattach. onDraw
 * rebuilds both text layouts on every frame from startDate and subtitle, so the setters only store
 * the value and invalidate.
 */
package com.gartavex.gartavex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.C;
import com.gartavex.gartavex.utils.TimeService2;

import java.util.Date;
import java.util.TimerTask;

public class CheckOutButton extends View {
	private Date startDate;
	private String subtitle;
	private Handler handler;
	private TimerTask timerTask;
	private Runnable timerRun;
	private TextPaint paint;
	/**
	 * displayDensity converts dp to pixels for spacing; scaleDensity converts sp to pixels for
	 * text size.
	 */
	private float displayDensity, scaleDensity;

	public CheckOutButton(Context context) {
		super(context);

		commonInit();
	}

	public CheckOutButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		commonInit();
	}

	public CheckOutButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		commonInit();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CheckOutButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		commonInit();
	}

	private void commonInit () {
		startDate = new Date();
		subtitle = "Clock Out";
		displayDensity = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		scaleDensity = getContext().getResources().getDisplayMetrics().scaledDensity;

		paint = new TextPaint();
		paint.setAntiAlias(true);

		handler = new Handler(Looper.getMainLooper());

		timerRun = new Runnable() {
			@Override
			public void run() {
				// Re-posts to the main looper, so invalidate runs on the UI thread whichever
				// thread runs the task.
				handler.post (new Runnable() {
					@Override
					public void run() {
						invalidate ();
					}
				});
			}
		};

		// First tick after 1000 ms, then every 1000 ms.
		timerTask = TimeService2.shared.schedule(timerRun, 1000, 1000);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;

		invalidate ();
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;

		invalidate ();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (timerTask == null) {
			timerTask = TimeService2.shared.schedule(timerRun, 1000, 1000);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The task is created in commonInit and again on reattach, so it may already be null
		// when a view is detached twice.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = C.color(getContext(), R.color.text_default);

		// Whole seconds elapsed, split into hours, minutes and seconds. Example: 3725 s gives 1 h,
		// 2 min and 5 s, shown as "1:02:05"; 65 s shows "1:05" and 42 s shows "42 sec".
		long msSinceStart = System.currentTimeMillis() - startDate.getTime();
		int secsSinceStart = (int)(msSinceStart / 1000);
		int hours, mins, seconds, workingTime;
		workingTime = secsSinceStart;
		hours = secsSinceStart / 3600;
		workingTime -= hours * 3600;
		mins = workingTime / 60;
		workingTime -= mins * 60;
		seconds = workingTime;

		String timeText;
		if (hours == 0) {
			if (mins == 0) {
				timeText = seconds + " sec";
			} else {
				timeText = String.format("%d:%02d", mins, seconds);
			}
		} else {
			timeText = String.format("%d:%02d:%02d", hours, mins, seconds);
		}

		// The two lines form a 34 dp block centred vertically: a 20 dp row for the time and a 14
		// dp row for the subtitle, inset 10 dp on each side.
		float topTextTop = (getHeight () - 34 * displayDensity) / 2;
		float topTextHeight = displayDensity * 20;
		float lineMargin = displayDensity * 10;
		int lineWidth  = (int)(getWidth() - lineMargin * 2);

		paint.setTextSize(scaleDensity * 16);
		paint.setColor (color);

		Layout textLayout;

		// Single-line text uses the cheaper BoringLayout, otherwise a StaticLayout; both are
		// ellipsized at the end to lineWidth.
		BoringLayout.Metrics boring = BoringLayout.isBoring(timeText, paint);
		if (boring != null) {
			textLayout = new BoringLayout(timeText, paint, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, boring, true, TextUtils.TruncateAt.END, lineWidth);
		} else {
			textLayout = new StaticLayout(timeText, 0, timeText.length(), paint, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true, TextUtils.TruncateAt.END, lineWidth);
		}

		// Centres the first line horizontally within the inset width and vertically within its 20
		// dp row.
		float textXOffset = ((lineWidth - (int) textLayout.getLineWidth(0)) / 2) + lineMargin;
		float textYOffset = topTextTop + (topTextHeight - textLayout.getHeight()) / 2;
		canvas.save();
		canvas.translate(textXOffset, textYOffset);
		textLayout.draw(canvas);
		canvas.restore();

		paint.setTextSize(scaleDensity * 11);
		paint.setColor (color);

		boring = BoringLayout.isBoring(subtitle, paint);
		if (boring != null) {
			textLayout = new BoringLayout(subtitle, paint, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, boring, true, TextUtils.TruncateAt.END, lineWidth);
		} else {
			textLayout = new StaticLayout(subtitle, 0, subtitle.length(), paint, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true, TextUtils.TruncateAt.END, lineWidth);
		}

		textXOffset = ((lineWidth - (int) textLayout.getLineWidth(0)) / 2) + lineMargin;
		// The subtitle is centred in the 14 dp row directly below the time row.
		textYOffset = topTextTop + topTextHeight + (displayDensity * 14 - textLayout.getHeight()) / 2;
		canvas.save();
		canvas.translate(textXOffset, textYOffset);
		textLayout.draw(canvas);
		canvas.restore();
	}
}
