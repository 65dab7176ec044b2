/*
 * Reports whether the running platform's API level has reached Oreo or S.
 */
package com.live.gurbani.wallpaper.utils;

import android.os.Build;

public class BackwardsCompatibility {

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
