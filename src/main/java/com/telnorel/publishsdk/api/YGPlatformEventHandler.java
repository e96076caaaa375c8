/*
 * Callback the game registers to receive each platform event together with its data map.
 */
package com.telnorel.publishsdk.api;

import java.util.Map;

public interface YGPlatformEventHandler {

    void onEvent(YGPlatformAction action, Map<String, Object> data);
}
