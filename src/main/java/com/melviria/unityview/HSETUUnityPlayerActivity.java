package com.melviria.unityview;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.melviria.camera.util.ImageUtils;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The app's launcher activity: Unity's player activity with the view controls that
 * UnityViewManager hands on from Unity's scripts. Unity calls from its own thread, so whatever
 * touches views or the window runs on the UI thread.
 */
public class HSETUUnityPlayerActivity extends UnityPlayerActivity {

    /**
     * Lays the Unity view out inset by the given margins, in pixels.
     */
    public void setMargins(final int left, final int top, final int right, final int bottom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mUnityPlayer.getLayoutParams();
                params.setMargins(left, top, right, bottom);
                mUnityPlayer.setLayoutParams(params);
            }
        });
    }

    /**
     * Draws the Unity view above the views beside it.
     */
    public void bringToFront() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUnityPlayer.bringToFront();
            }
        });
    }

    public int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public int getNotchTop() {
        DisplayCutout cutout = getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }

    public int getNotchBottom() {
        DisplayCutout cutout = getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetBottom();
    }

    public int getNotchLeft() {
        DisplayCutout cutout = getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetLeft();
    }

    public int getNotchRight() {
        DisplayCutout cutout = getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetRight();
    }

    /**
     * Sets or clears the window's secure flag, which keeps its content out of screenshots.
     */
    public void setPreventScreenshot(final boolean prevent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prevent) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }

    /**
     * ImageUtils asks for storage through this activity; a grant saves the picture it holds.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ImageUtils.REQUEST_PERMISSION_WRITE_EXTERNAL
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ImageUtils.saveImageToGallery();
        }
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * The display's cutout, or null where it has none or the system reports none (below API 28).
     */
    private DisplayCutout getDisplayCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getWindowManager().getDefaultDisplay().getCutout();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            return insets == null ? null : insets.getDisplayCutout();
        }
        return null;
    }
}
