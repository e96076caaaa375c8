package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.model.YGAntiAddictionStatus;
import com.telnorel.publishsdk.model.YGError;

/**
 * Receives the result of an anti-addiction query.
 */
public interface AntiAddictionListener {
    void onError(YGError error);

    void onAntiAddictionStatus(YGAntiAddictionStatus status);
}
