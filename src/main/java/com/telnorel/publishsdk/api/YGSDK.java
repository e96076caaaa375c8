/*
 * Public entry point for SDK setup, built as a lazily created singleton. Its methods log each call
 * and then pass initialization, release and the debug switch on to the SdkRuntime singleton. The
 * version it reports is the YGConst constant, read directly.
 */
package com.telnorel.publishsdk.api;

import android.app.Activity;

import com.telnorel.publishsdk.common.YGConst;
import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.core.SdkRuntime;

import java.util.Map;

public final class YGSDK {

    private static YGSDK instance;

    private YGSDK() {
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static YGSDK getInstance() {
        if (instance == null) {
            instance = new YGSDK();
        }
        return instance;
    }

    /**
     * 获取 SDK 版本号。
     */
    public String getSDKVersion() {
        YGLog.d("[YGSDK][API] YGSDK.getSDKVersion=" + YGConst.SDK_VERSION);
        return YGConst.SDK_VERSION;
    }

    /**
     * 初始化 SDK。
     */
    public void init(Activity mainActivity, Map<String, String> params) {
        // A null activity is logged as "null" and is still passed to SdkRuntime unchanged, as are
        // the params.
        YGLog.d("[YGSDK][API] YGSDK.init activity=" + (mainActivity == null ? "null" : mainActivity.getClass().getName()));
        YGLog.d("[YGSDK][API] YGSDK.init params", params);
        SdkRuntime.getInstance().initialize(mainActivity, params);
    }

    /**
     * 释放 SDK 资源。
     */
    public void release() {
        YGLog.d("[YGSDK][API] YGSDK.release");
        SdkRuntime.getInstance().release();
    }

    /**
     * 设置是否开启调试模式。
     */
    public void setDebug(boolean enabled) {
        // The runtime flag is set first and the call is logged afterwards.
        SdkRuntime.getInstance().setDebugEnabled(enabled);
        YGLog.d("[YGSDK][API] YGSDK.setDebug enabled=" + enabled);
    }
}
