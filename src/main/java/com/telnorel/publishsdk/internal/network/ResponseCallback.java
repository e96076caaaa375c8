package com.telnorel.publishsdk.internal.network;

/**
 * HTTP 响应回调.
 */
public interface ResponseCallback {

    /** 请求成功, responseText 为响应文本 */
    void onSuccess(String responseText);

    /**
     * 请求失败.
     *
     * @param errorCode 错误码
     * @param message 错误信息
     */
    void onFailure(int errorCode, String message);
}
