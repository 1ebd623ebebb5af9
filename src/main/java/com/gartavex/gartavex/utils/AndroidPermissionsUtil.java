/*
 * Singleton that obtains the notification-posting permission and reports the outcome to a
 * Finish<Boolean> callback. checkPermission answers true at once if the permission is already
 * granted. When Android asks for a rationale, it first shows an explanatory dialog; otherwise it
 * requests the permission directly. The system's answer comes back through the permission listener
 * this class registers with ActivityResultRegistry, which forwards the grant state to the stored
 * callback.
 */
package com.gartavex.gartavex.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BaseActivity;

public class AndroidPermissionsUtil {
    public static final AndroidPermissionsUtil shared = new AndroidPermissionsUtil();

    /**
     * Shared by all callers: each checkPermission call replaces it, so a pending answer goes to
     * the most recent caller's callback.
     */
    private Finish<Boolean> callback;

    private final ActivityPermissionResultListener listener;

    /**
     * Registers for request code 1003 on the shared registry. The registry holds it weakly, so
     * this singleton keeps the listener in a field.
     */
    private AndroidPermissionsUtil() {
        listener = new ActivityPermissionResultListener() {
            @Override
            public boolean requestResult(BaseActivity activity, int requestCode) {
                return requestCode == Constants.REQUEST_NOTIFICATION_PERMISSIONS;
            }

            @Override
            public void activityResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) {
                // permissions and grantResults are parallel arrays. Only entries for
                // POST_NOTIFICATIONS are reported, and the callback gets one value per matching
                // entry.
                int m = permissions.length;
                for (int i = 0; i < m; i++) {
                    String permission = permissions[i];
                    boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if (permission.contentEquals(Manifest.permission.POST_NOTIFICATIONS)) {
                        if (callback != null) {
                            callback.success(granted);
                        }
                    }
                }
            }
        };
        ActivityResultRegistry.shared.register(listener);
    }
    public void checkPermission(BaseActivity activity, Finish<Boolean> callback) {
        this.callback = callback;
        String permissions[] = {Manifest.permission.POST_NOTIFICATIONS};
        // Only API 33 (TIRAMISU) and above have this runtime permission; on older versions the
        // method returns without calling the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.success(true);
                }
            } else {
                // True when the user has declined the request before. The dialog explains the
                // request before asking again, and choosing cancel reports false without asking.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.notifications_permissions_title);
                    builder.setMessage(R.string.notifications_permissions_message);
                    builder.setPositiveButton(R.string.notifications_permissions_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The answer to this request arrives asynchronously at the registered
                            // listener, not here.
                            activity.requestPermissions(permissions, Constants.REQUEST_NOTIFICATION_PERMISSIONS);
                        }
                    });
                    builder.setNegativeButton(R.string.notification_permissions_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.success(false);
                            }
                        }
                    });
                    builder.show();
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, Constants.REQUEST_NOTIFICATION_PERMISSIONS);
                }
            }
        }
    }

}
