/*
 * Thin wrapper over android.util.Log that prefixes every tag with a global label and drops all
 * output once release mode is set through init.
 */
package com.sydador.bsqb01zhf;

import android.util.Log;

public class LogUtils {
    public static String sTAG = "LogUtil";

    public static boolean sIsRelease = false;

    /**
     * Until this runs, the prefix is "LogUtil" and logging is on. MainActivity passes "[bsqb]", so
     * a tag HttpUtils becomes "[[bsqb]]HttpUtils".
     */
    public static void init(String tag, boolean isRelaese) {
        sTAG = tag;
        sIsRelease = isRelaese;
    }

    public static void d(String tag, String msg) {
        if (!sIsRelease) {
            Log.d("[" + sTAG + "]" + tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (!sIsRelease) {
            Log.v("[" + sTAG + "]" + tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (!sIsRelease) {
            Log.i("[" + sTAG + "]" + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (!sIsRelease) {
            Log.w("[" + sTAG + "]" + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (!sIsRelease) {
            Log.e("[" + sTAG + "]" + tag, msg);
        }
    }

}
