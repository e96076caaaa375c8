/*
 * Binds one request to its manager so that a RequestSender reply can be routed back; onResponse
 * only posts the work onto the manager's executor and changes no state on the calling thread.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.model.YGError;

class ResponseHandler implements OnlineTimeManager.ResponseCallback {
    final OnlineTimeManager manager;
    final OnlineTimeManager.OnlineRequest request;
    
    ResponseHandler(OnlineTimeManager manager, OnlineTimeManager.OnlineRequest request) {
        this.manager = manager;
        this.request = request;
    }
    
    @Override
    public void onResponse(String data, YGError error) {
        manager.postToExecutor(new ResponseRunnable(this, error, data));
    }
}
