/*
 * Fixed identifiers for the channel: the plugin tag that YGChannelPlugin returns from getTag, the
 * SDK package name, and the fully qualified adapter class name as a string.
 */
package com.telnorel.publishsdk.channel;

/**
 * 渠道固定标识。
 */
public final class YGChannelConstants {

    /**
     * 渠道标识。
     */
    public static final int CHANNEL_PLUGIN_TAG = 1;

    /**
     * 渠道 SDK 包名。
     */
    public static final String SDK_PACKAGE_NAME = "com.telnorel.publishsdk";

    /**
     * 渠道 Adapter 类名。
     */
    public static final String CHANNEL_ADAPTER_CLASS_NAME = "com.telnorel.channeladapter.YGChannelAdapter";

    private YGChannelConstants() {
    }
}
