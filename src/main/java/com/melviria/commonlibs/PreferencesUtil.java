/*
 * Stores a first-time flag for each permission in default shared preferences, keyed by the
 * permission string itself.
 */
package com.melviria.commonlibs;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesUtil {
    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(permission, isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission) {
        // A key that was never stored reads as true, so first-time holds until the setter writes
        // false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(permission, true);
    }
}
