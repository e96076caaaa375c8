/*
 * Passes the result of one online-time HTTP report to the tracker's callback. A failure becomes a
 * YGError, and a success passes on the raw response text. On failure, the request in the shared
 * one-element array goes to the request cache before the callback runs.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.network.Request;
import com.telnorel.publishsdk.internal.network.RequestCache;
import com.telnorel.publishsdk.internal.network.ResponseCallback;
import com.telnorel.publishsdk.model.YGError;

class HttpReportCallback implements ResponseCallback {

    final OnlineTimeTracker.ReportCallback callback;
    final HttpReportSender owner;
    final Request[] requests;

    HttpReportCallback(final HttpReportSender owner, final OnlineTimeTracker.ReportCallback callback, final Request[] requests) {
        this.owner = owner;
        this.callback = callback;
        this.requests = requests;
    }

    @Override
    public void onFailure(int code, String message) {
        RequestCache.getInstance().enqueue(requests[0]);
        // The callback may be null; the failed request is still enqueued in that case.
        if (callback != null) {
            callback.onResult(null, new YGError(code, message));
        }
    }

    @Override
    public void onSuccess(String response) {
        if (callback != null) {
            callback.onResult(response, null);
        }
    }
}
