/*
 * Sends one online-time report as a POST to "online_time_report", with the caller's callback
 * wrapped in an HttpReportCallback.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.network.HttpMethod;
import com.telnorel.publishsdk.internal.network.Request;
import com.telnorel.publishsdk.internal.network.RequestFactory;

import java.util.Map;

class HttpReportSender implements OnlineTimeTracker.ReportSender {

    @Override
    public void send(Map<String, String> params, OnlineTimeTracker.ReportCallback callback) {
        // The callback is built before the Request exists, so a one-element array lets it read the
        // Request that RequestFactory returns.
        final Request[] requests = new Request[1];
        requests[0] = RequestFactory.request(HttpMethod.POST, "online_time_report", params,
                new HttpReportCallback(this, callback, requests));
    }
}
