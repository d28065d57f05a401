package com.melviria.commonlibs;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Tells a listener where a runtime permission stands, so that the caller asks, explains or gives
 * up. Whether a permission was asked before is kept by PreferencesUtil.
 */
public class PermissionUtil {

    public interface PermissionAskListener {
        /** Not held and never asked: the caller asks now. */
        void onPermissionAsk();

        /** Refused before, and the system says a rationale should be shown. */
        void onPermissionPreviouslyDenied();

        /** Asked before and refused for good: the system shows no dialog any more. */
        void onPermissionDisabled();

        void onPermissionGranted();
    }

    public static void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied();
        } else if (PreferencesUtil.isFirstTimeAskingPermission(activity, permission)) {
            PreferencesUtil.firstTimeAskingPermission(activity, permission, false);
            listener.onPermissionAsk();
        } else {
            listener.onPermissionDisabled();
        }
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
