package com.melviria.unityview;

import com.unity3d.player.UnityPlayer;

/**
 * Bridge from Unity to the native player activity.
 */
public class UnityViewManager {
    private static UnityViewManager _instance;
    private UnityViewManager() {}
    /**
     * Created on first use; the instance holds no state, as every call reads
     * UnityPlayer.currentActivity afresh.
     */
    public static UnityViewManager getInstance() {
        if(_instance == null)
            _instance = new UnityViewManager();
        return _instance;
    }


    /**
     * Sets the margins of the Unity view.
     * @param left left margin
     * @param top top margin
     * @param right right margin
     * @param bottom bottom margin
     */
    public static void SetMargins_Unity(int left, int top, int right, int bottom) {
        // Static entry points forward to the singleton, whose private methods do the activity
        // check.
        UnityViewManager.getInstance().setUnityMargins(left, top, right, bottom);
    }
    private void setUnityMargins(int left, int top, int right, int bottom) {
        // Does nothing unless the current activity is HSETUUnityPlayerActivity; instanceof is
        // false for null, so calls made before an activity exists are dropped.
        if (UnityPlayer.currentActivity instanceof HSETUUnityPlayerActivity) {
            ((HSETUUnityPlayerActivity)UnityPlayer.currentActivity).setMargins(left, top, right, bottom);
        }
    }


    /**
     * Brings the Unity view to the front.
     */
    public static void BringToFront_Unity() {
        UnityViewManager.getInstance().bringToFront();
    }
    private void bringToFront() {
        if (UnityPlayer.currentActivity instanceof HSETUUnityPlayerActivity) {
            ((HSETUUnityPlayerActivity)UnityPlayer.currentActivity).bringToFront();
        }
    }


    /**
     * Gets the screen width.
     * @return screen width, or 0 if unavailable
     */
    public static int GetScreenWidth_Unity() {
        return UnityViewManager.getInstance().getScreenWidth();
    }
    private int getScreenWidth() {
        // Returns 0 for a null or other activity, so callers cannot tell an unavailable size from
        // a real zero.
        if (UnityPlayer.currentActivity instanceof HSETUUnityPlayerActivity)
            return ((HSETUUnityPlayerActivity) UnityPlayer.currentActivity).getScreenWidth();
        return 0;
    }


    /**
     * Gets the screen height.
     * @return screen height, or 0 if unavailable
     */
    public static int GetScreenHeight_Unity() {
        return UnityViewManager.getInstance().getScreenHeight();
    }
    private int getScreenHeight() {
        if (UnityPlayer.currentActivity instanceof HSETUUnityPlayerActivity)
            return ((HSETUUnityPlayerActivity) UnityPlayer.currentActivity).getScreenHeight();
        return 0;
    }


    /**
     * Gets the top notch inset.
     * @return top notch inset, or 0 if unavailable
     */
    public static int GetNotchTop_Unity() {
        return UnityViewManager.getInstance().getNotchTop();
    }
    private int getNotchTop() {
        // The same 0 fallback applies to every notch inset, where 0 is also a valid inset.
        if (UnityPlayer.currentActivity instanceof HSETUUnityPlayerActivity)
            return ((HSETUUnityPlayerActivity) UnityPlayer.currentActivity).getNotchTop();
        return 0;
    }


    /**
     * Gets the bottom notch inset.
     * @return bottom notch inset, or 0 if unavailable
     */
    public static int GetNotchBottom_Unity() {
        return UnityViewManager.getInstance().getNotchBottom();
    }
    private int getNotchBottom() {
        if (UnityPlayer.currentActivity instanceof HSETUUnityPlayerActivity)
            return ((HSETUUnityPlayerActivity) UnityPlayer.currentActivity).getNotchBottom();
        return 0;
    }


    /**
     * Gets the left notch inset.
     * @return left notch inset, or 0 if unavailable
     */
    public static int GetNotchLeft_Unity() {
        return UnityViewManager.getInstance().getNotchLeft();
    }
    private int getNotchLeft() {
        if (UnityPlayer.currentActivity instanceof HSETUUnityPlayerActivity)
            return ((HSETUUnityPlayerActivity) UnityPlayer.currentActivity).getNotchLeft();
        return 0;
    }


    /**
     * Gets the right notch inset.
     * @return right notch inset, or 0 if unavailable
     */
    public static int GetNotchRight_Unity() {
        return UnityViewManager.getInstance().getNotchRight();
    }
    private int getNotchRight() {
        if (UnityPlayer.currentActivity instanceof HSETUUnityPlayerActivity)
            return ((HSETUUnityPlayerActivity) UnityPlayer.currentActivity).getNotchRight();
        return 0;
    }

    /**
     * Enables or disables screenshot prevention.
     * @param prevent true to prevent screenshots
     */
    public static void SetPreventScreenshot(boolean prevent) {
        UnityViewManager.getInstance().preventScreenshot(prevent);
    }
    private void preventScreenshot(boolean prevent) {
        // Nothing is stored here, so a request made while another activity is current is lost and
        // must be repeated.
        if (UnityPlayer.currentActivity instanceof HSETUUnityPlayerActivity) {
            ((HSETUUnityPlayerActivity) UnityPlayer.currentActivity).setPreventScreenshot(prevent);
        }
    }
}
