/*
 * Contract for views that supply the ActivityOptions used when starting an activity.
 */
package com.gartavex.gartavex.view;

import android.app.Activity;
import android.app.ActivityOptions;

public interface StartCardView {
	public ActivityOptions getTransitionOptions(Activity activity);
}
