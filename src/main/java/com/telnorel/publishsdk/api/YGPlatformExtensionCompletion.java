/*
 * Callback that receives the result map of an extension call along with any YGError it produced.
 */
package com.telnorel.publishsdk.api;

import com.telnorel.publishsdk.model.YGError;

import java.util.Map;

public interface YGPlatformExtensionCompletion {

    void onComplete(Map<String, Object> result, YGError error);
}
