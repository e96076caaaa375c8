/*
 * Logs through android.util.Log under one shared tag. The debug switch in SdkContext gates the d
 * variants, while w always logs. The format helpers turn arrays into readable text for messages.
 */
package com.telnorel.publishsdk.common;

import android.util.Log;

import com.telnorel.publishsdk.internal.core.SdkContext;

import java.util.Arrays;
import java.util.Map;

/**
 * SDK 日志，以 {@link YGConst#SDK_TAG} 输出；d() 只在调试开关打开时输出。
 */
public final class YGLog {

    private YGLog() {
    }

    public static void d(String message) {
        if (SdkContext.getInstance().isDebugEnabled()) {
            Log.d(YGConst.SDK_TAG, String.valueOf(message));
        }
    }

    /**
     * Appends the map's toString after "="; a null map prints as "null".
     */
    public static void d(String message, Map<String, ?> params) {
        if (SdkContext.getInstance().isDebugEnabled()) {
            Log.d(YGConst.SDK_TAG, message + "=" + params);
        }
    }

    /**
     * Not gated by the debug switch, so warnings are written even in release setups.
     */
    public static void w(String message) {
        Log.w(YGConst.SDK_TAG, String.valueOf(message));
    }

    /**
     * Arrays.toString gives "[a, b]", or "null" for a null array.
     */
    public static String format(String[] values) {
        return Arrays.toString(values);
    }

    public static String format(int[] values) {
        return Arrays.toString(values);
    }
}
