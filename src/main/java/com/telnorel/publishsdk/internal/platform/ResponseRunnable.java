/*
 * Runs a reply on the manager's executor: any non-null error sends the request into the retry path
 * through onScheduledFire, and everything else, including a null body, goes to handleResponse for
 * parsing.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.model.YGError;

class ResponseRunnable implements Runnable {
    final ResponseHandler handler;
    final YGError error;
    final String response;
    
    ResponseRunnable(ResponseHandler handler, YGError error, String response) {
        this.handler = handler;
        this.error = error;
        this.response = response;
    }
    
    @Override
    public void run() {
        if (error != null) {
            handler.manager.onScheduledFire(handler.request);
        } else {
            handler.manager.handleResponse(response, handler.request);
        }
    }
}
