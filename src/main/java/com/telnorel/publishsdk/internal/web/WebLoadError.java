/*
 * Immutable record of one WebView load failure, built through factory methods for SSL errors, HTTP
 * statuses, WebView error codes and timeouts. describe renders it as five text lines. The
 * constructor turns null strings into "" and supplies a default time and SDK version, so describe
 * never meets null.
 */
package com.telnorel.publishsdk.internal.web;

import com.telnorel.publishsdk.common.YGConst;

/**
 * WebView 加载错误信息。
 */
final class WebLoadError {
    private final String url;
    private final int httpStatus;
    private final int errorCode;
    private final String errorMessage;
    private final long timestamp;
    private final String sdkVersion;

    WebLoadError(String url, int httpStatus, int errorCode,
                 String errorMessage, long timestamp, String sdkVersion) {
        this.url = url == null ? "" : url;
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage == null ? "" : errorMessage;
        // A zero or negative timestamp is replaced by the current time in milliseconds.
        this.timestamp = timestamp > 0 ? timestamp : System.currentTimeMillis();
        // A null or empty version falls back to YGConst.SDK_VERSION.
        this.sdkVersion = sdkVersion == null || sdkVersion.length() == 0
                ? YGConst.SDK_VERSION : sdkVersion;
    }

    static WebLoadError ofSslError(String failingUrl) {
        return new WebLoadError(failingUrl, -1, -1200, "SSL error",
                System.currentTimeMillis(), YGConst.SDK_VERSION);
    }

    static WebLoadError ofHttpStatus(String failingUrl, int status) {
        // Error code 0 makes describe print "--" on the WebView error line, so only the status
        // line carries information.
        return new WebLoadError(failingUrl, status, 0, "",
                System.currentTimeMillis(), YGConst.SDK_VERSION);
    }

    static WebLoadError ofWebError(String failingUrl, int webCode, String webMessage) {
        return new WebLoadError(failingUrl, -1, webCode, webMessage,
                System.currentTimeMillis(), YGConst.SDK_VERSION);
    }

    static WebLoadError ofTimeout(String failingUrl) {
        return new WebLoadError(failingUrl, -1, -1001, "timeout",
                System.currentTimeMillis(), YGConst.SDK_VERSION);
    }

    String describe() {
        // A status of -1 or 0 prints as "--", and time is shown in whole seconds. For example
        // ofHttpStatus(u, 404) made at 5000 ms prints "HTTP: 404", "WebView Error: --" and "Time:
        // 5".
        return "URL: " + url + '\n'
                + "HTTP: " + (httpStatus > 0 ? String.valueOf(httpStatus) : "--") + '\n'
                + "WebView Error: " + describeError() + '\n'
                + "Time: " + timestamp / 1000L + '\n'
                + "SDK Ver: " + sdkVersion;
    }

    private String describeError() {
        if (errorCode == 0) return "--";
        // For example code -1001 with message "timeout" prints "-1001 (timeout)", while a nonzero
        // code with an empty message prints just the number.
        return errorMessage.length() == 0
                ? String.valueOf(errorCode)
                : errorCode + " (" + errorMessage + ")";
    }
}
