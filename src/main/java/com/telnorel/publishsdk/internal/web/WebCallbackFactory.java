/*
 * Builds the CommandListener behind the WebView script bridge and maps each page command to SDK
 * code. closeWebview and backGame both end in NavigationListener.onClose, while the foreground
 * variant calls onBackground. pay goes to PluginBridge, and the popup signal goes to
 * ActivityPopupManager. With a null NavigationListener the three navigation commands do nothing.
 */
package com.telnorel.publishsdk.internal.web;

import com.telnorel.publishsdk.api.YGPlatformAction;
import com.telnorel.publishsdk.internal.core.EventDispatcher;
import com.telnorel.publishsdk.internal.core.PluginBridge;
import com.telnorel.publishsdk.internal.platform.ActivityPopupManager;
import com.telnorel.publishsdk.internal.platform.ResultMaps;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGPlatformError;

import java.util.Map;

/**
 * 将 H5 命令转发到 SDK 业务逻辑。
 */
final class WebCallbackFactory {

    interface NavigationListener {
        void onClose();
        void onBackground();
    }

    static JsCommandHandler.CommandListener createCallback(final NavigationListener listener) {
        return new JsCommandHandler.CommandListener() {
            @Override
            public void closeWebview() {
                dispatchClose(listener);
            }

            @Override
            public void pay(YGPayInfo info) {
                try {
                    PluginBridge.getInstance().doPay(info);
                } catch (RuntimeException e) {
                    // A runtime failure while starting payment is not thrown back into the bridge.
                    // It is sent as PAY_FAILURE with the exception message wrapped as a web
                    // failure.
                    EventDispatcher.getInstance().dispatch(
                            YGPlatformAction.PAY_FAILURE,
                            ResultMaps.errorToMap(YGPlatformError.webFailure(e.getMessage())));
                }
            }

            @Override
            public void onActivityPopupReady(Map<String, Object> params) {
                ActivityPopupManager.getInstance().onPopupResult(params);
            }

            @Override
            public void closeWhenForeground() {
                if (listener != null) {
                    // Calls onBackground rather than onClose, so the navigation listener decides
                    // what a foreground return does.
                    listener.onBackground();
                }
            }

            @Override
            public void backGame() {
                dispatchClose(listener);
            }
        };
    }

    private static void dispatchClose(NavigationListener listener) {
        if (listener != null) {
            listener.onClose();
        }
    }
}
