/*
 * Keeps a WebView at the vertical middle of its content: on each invalidate it compares the
 * zoom-scaled content height with the last one seen and, only when that height changed and the
 * content is taller than the view, scrolls to half the overflow.
 */
package com.gartavex.gartavex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CenterWebView extends WebView {
	private int lastHeight = 0;

	public CenterWebView(Context context) {
		super(context);
	}

	public CenterWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CenterWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void invalidate() {
		super.invalidate();

		float scale = getScale();
		int webHeight = getHeight();
		int contentHeight = (int)(getContentHeight() * scale);
		if (contentHeight == lastHeight) {
			return;
		}

		lastHeight = contentHeight;

		if (contentHeight > webHeight) {
			// Example: 2000 px of content in a 1000 px view scrolls to 500.
			setScrollY((contentHeight - webHeight) / 2);
		}
	}
}
