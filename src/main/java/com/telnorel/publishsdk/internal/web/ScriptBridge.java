/*
 * Forwards each string posted by page JavaScript to JsCommandHandler together with the stored
 * listener. JavascriptInterface calls arrive off the UI thread, so each message is handed to
 * MainThreadRunner first.
 */
package com.telnorel.publishsdk.internal.web;

import android.webkit.JavascriptInterface;

import com.telnorel.publishsdk.internal.core.MainThreadRunner;

/**
 * 供H5页面通过JavaScript调用的消息桥，消息在主线程交给命令处理器。
 */
final class ScriptBridge {
    private final JsCommandHandler handler;
    private final JsCommandHandler.CommandListener callback;

    ScriptBridge(JsCommandHandler handler, JsCommandHandler.CommandListener callback) {
        // A null handler is replaced by a new default JsCommandHandler, so postMessage never needs
        // a null check.
        this.handler = handler != null ? handler : new JsCommandHandler();
        this.callback = callback;
    }

    @JavascriptInterface
    public void postMessage(final String message) {
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                handler.handle(message, callback);
            }
        });
    }
}
