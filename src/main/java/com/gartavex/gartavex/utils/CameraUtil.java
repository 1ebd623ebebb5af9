/*
 * Checks and requests camera and media-read permissions for an activity, and remembers for the
 * rest of the process whether the user declined in chat or in profile use. askPermissions stores
 * the caller's callback, then either shows a rationale dialog or requests the permissions
 * directly. The result comes back through a listener that the constructor registers with
 * ActivityResultRegistry.shared, and that listener reports granted or not to the stored callback.
 * On Android 13 and later, either media permission counts as read access. explainFailure offers a
 * shortcut to the app's system settings page.
 */
package com.gartavex.gartavex.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.BaseActivity;

import java.util.ArrayList;

public class CameraUtil {
    /**
     * Set by askPermissions and invoked by the listener when a result arrives; a later
     * askPermissions call replaces it, so only the latest caller is told the outcome.
     */
    private Finish<Boolean> callback;
    private ActivityPermissionResultListener listener;
    private AppCompatActivity activity;
    private boolean inChatRequest;
    /**
     * Static, so a decline recorded through one instance stops later instances in the same context
     * from asking again until the process ends.
     */
    private static boolean declinedChatCamera = false;
    private static boolean declinedProfileCamera = false;

    /**
     * The fragment's host activity is cast to BaseActivity, so it must be one.
     */
    public CameraUtil(Fragment fragment, boolean inChatRequest) {
        this((BaseActivity) fragment.getActivity(), inChatRequest);
    }
    public CameraUtil(BaseActivity activity, boolean inChatRequest) {
        this.activity = activity;
        this.inChatRequest = inChatRequest;
        listener = new ActivityPermissionResultListener() {
            @Override
            public void activityResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) {
                // Both flags start false, so a permission absent from the result counts as denied;
                // the loop relies on permissions and grantResults being index-aligned.
                boolean hasCamera = false;
                boolean hasReadExternal = false;
                int length = permissions.length;
                for (int i = 0; i < length; ++i) {
                    String permission = permissions[i];
                    boolean hasGrant = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if (permission.contentEquals(Manifest.permission.CAMERA)) {
                        hasCamera = hasGrant;
                    } else if (permission.contentEquals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        hasReadExternal = hasGrant;

                    }
                    // The order matters: askPermissions lists READ_EXTERNAL_STORAGE before the
                    // media permissions, so if storage is denied but READ_MEDIA_IMAGES is granted,
                    // the flag goes false and then true through the OR.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (permission.contentEquals(Manifest.permission.READ_MEDIA_VIDEO) || permission.contentEquals(Manifest.permission.READ_MEDIA_IMAGES)) {

                            hasReadExternal |= hasGrant;

                        }
                    }
                }
                // Any missing grant marks the current context as declined and reports false; only
                // a full grant reports true.
                if (!hasCamera || !hasReadExternal) {
                    if (CameraUtil.this.inChatRequest) {
                        //Disable showing camera again in chat, only ask once
                        declinedChatCamera = true;
                    } else {
                        declinedProfileCamera = true;
                    }
                    if (callback != null) {
                        callback.success(false);
                    }
                } else {
                    if (callback != null) {
                        callback.success(true);
                    }
                }
            }

            @Override
            public boolean requestResult(BaseActivity activity, int requestCode) {
                // Only results carrying REQUEST_CAMERA_PERMISSION match this listener.
                return requestCode == Constants.REQUEST_CAMERA_PERMISSION;
            }
        };
        ActivityResultRegistry.shared.register(listener);
    }

    public boolean hasCamera() {
        // FEATURE_CAMERA_ANY is true for any front, back or external camera.
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * True only when the camera is granted together with either legacy storage read or, on Android
     * 13 and later, at least one media read permission.
     */
    public boolean hasCameraPermission() {
        boolean hasCamera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasReadExternal = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            hasReadExternal |= (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED);
            hasReadExternal |= (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);


        }

        return hasCamera && hasReadExternal;
    }

    /**
     * Same read-access test as hasCameraPermission, without requiring the camera.
     */
    public boolean hasGalleryPermission() {
        boolean hasReadExternal = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            hasReadExternal |= (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED);
            hasReadExternal |= (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);

        }

        return hasReadExternal;
    }

    public void askPermissions(Finish<Boolean> finish) {
        callback = finish;
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        // On Android 13 and later four permissions are requested; earlier, two.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        }
        final String[] permissionSet = permissions.toArray(new String[0]);
        for (String permission : permissionSet) {
            // The first permission the system wants a rationale for decides the path. If this
            // context already declined, the callback gets false at once with no dialog. Otherwise
            // a dialog explains the request: OK requests the whole set, and Cancel records the
            // decline and reports false. The return after show keeps the direct request below from
            // also running.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                if (inChatRequest) {
                    if (declinedChatCamera) {
                        finish.success(false);
                        return;
                    }
                } else {
                    if (declinedProfileCamera) {
                        finish.success(false);
                        return;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.camera_permissions_title);
                builder.setMessage(R.string.camera_permissions_message);
                builder.setPositiveButton(R.string.camera_permissions_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(permissionSet, Constants.REQUEST_CAMERA_PERMISSION);
                    }
                });
                builder.setNegativeButton(R.string.camera_permissions_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (inChatRequest) {
                            //Disable showing camera again in chat, only ask once
                            declinedChatCamera = true;
                        } else {
                            declinedProfileCamera = true;
                        }
                        finish.success(false);
                    }
                });
                builder.show();
                return;
            }
        }
        // No rationale is needed for any permission, so the set is requested directly and the
        // answer arrives through the registered listener.
        activity.requestPermissions(permissionSet, Constants.REQUEST_CAMERA_PERMISSION);

    }

    public void explainFailure() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.camera_nopermissions_title);
        builder.setMessage(R.string.camera_nopermissions_message);
        builder.setPositiveButton(R.string.camera_nopermissions_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's details page in system settings, where the user can grant the
                // permissions manually.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.nocamera_permissions_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
