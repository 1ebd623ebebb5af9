/*
 * Permission-result callback: requestResult claims a request code, and activityResult then
 * receives the permissions and their grant results.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.activity.BaseActivity;

public interface ActivityPermissionResultListener {
    boolean requestResult(BaseActivity activity, int requestCode);
    void activityResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults);
}
