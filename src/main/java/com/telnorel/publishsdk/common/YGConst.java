/*
 * Holds the SDK version string and tag as public compile-time constants.
 */
package com.telnorel.publishsdk.common;

/**
 * SDK 公共常量。
 */
public final class YGConst {

    private YGConst() {
    }

    public static final String SDK_VERSION = "3.0.0";

    public static final String SDK_TAG = "YGPublishSDK";
}
