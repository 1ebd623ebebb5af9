/*
 * Activity-result callback: requestResult claims a request code, and activityResult then receives
 * the result code and the returned Intent.
 */
package com.gartavex.gartavex.utils;

import android.content.Intent;

import com.gartavex.gartavex.activity.BaseActivity;

public interface ActivityResultListener {
    boolean requestResult(BaseActivity activity, int requestCode);
    void activityResult(BaseActivity activity, int requestCode, int resultCode, Intent intent);
}
