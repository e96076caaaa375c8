package com.mivaria.operate.support;

import android.util.Log;

/**
 * Stand-in for the channel SDK's logger.
 */
public final class AlLog {
    private static final String TAG = "TheeOperate";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
