/*
 * Game-facing facade for channel operations, built as a lazily created singleton. Each method logs
 * its input and passes login, account switch, payment, store and gift screens, role reporting,
 * user lookup and extension calls to the PluginBridge singleton. The event handler is the one
 * exception: it is stored in the EventDispatcher singleton instead. isLogined adds no state of its
 * own and is worked out from getUser's result.
 */
package com.telnorel.publishsdk.api;

import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.core.EventDispatcher;
import com.telnorel.publishsdk.internal.core.PluginBridge;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import java.util.Map;

public final class YGSDKPlatform {

    private static YGSDKPlatform instance;

    private YGSDKPlatform() {
    }

    /**
     * The instance is created on the first call, and every later call returns the same object.
     */
    public static YGSDKPlatform getInstance() {
        if (instance == null) {
            instance = new YGSDKPlatform();
        }
        return instance;
    }

    public void doAccountSwitch() {
        YGLog.d("[YGSDK][API] YGSDKPlatform.doAccountSwitch");
        PluginBridge.getInstance().doAccountSwitch();
    }

    public void doAntiAddictionQuery() {
        YGLog.d("[YGSDK][API] YGSDKPlatform.doAntiAddictionQuery");
        PluginBridge.getInstance().doAntiAddictionQuery();
    }

    public void doExit() {
        YGLog.d("[YGSDK][API] YGSDKPlatform.doExit");
        PluginBridge.getInstance().doExit();
    }

    public void doLogin() {
        YGLog.d("[YGSDK][API] YGSDKPlatform.doLogin");
        PluginBridge.getInstance().doLogin();
    }

    public void doPay(YGPayInfo payInfo) {
        // A null payInfo is logged as null without calling toMap and is still forwarded to the
        // bridge.
        YGLog.d("[YGSDK][API] YGSDKPlatform.doPay payInfo", payInfo == null ? null : payInfo.toMap());
        PluginBridge.getInstance().doPay(payInfo);
    }

    public void doShowCloseAccount() {
        YGLog.d("[YGSDK][API] YGSDKPlatform.doShowCloseAccount");
        PluginBridge.getInstance().showCloseAccount();
    }

    public void doShowDiscountGift(int storeId) {
        // The id goes to the bridge's showDiscountGift, and the log labels it as a gift ID.
        YGLog.d("[YGSDK][API] YGSDKPlatform.doShowDiscountGift giftID=" + storeId);
        PluginBridge.getInstance().showDiscountGift(storeId);
    }

    public void doShowSuperStore(int storeId) {
        YGLog.d("[YGSDK][API] YGSDKPlatform.doShowSuperStore storeID=" + storeId);
        PluginBridge.getInstance().showSuperStore(storeId);
    }

    public Map<String, String> getUser() {
        YGLog.d("[YGSDK][API] YGSDKPlatform.getUser");
        // The bridge's map is returned as given, with no copy or null check, after it is logged.
        Map<String, String> user = PluginBridge.getInstance().getUser();
        YGLog.d("[YGSDK][API] YGSDKPlatform.getUser result", user);
        return user;
    }

    public void invokeExtension(String extensionName,
                                Map<String, Object> params,
                                YGPlatformExtensionCompletion completion) {
        YGLog.d("[YGSDK][API] YGSDKPlatform.invokeExtension name=" + extensionName);
        YGLog.d("[YGSDK][API] YGSDKPlatform.invokeExtension params", params);
        // The name, params and completion all reach the bridge as given, including nulls.
        PluginBridge.getInstance().invokeExtension(extensionName, params, completion);
    }

    public boolean isExtensionSupported(String extensionName) {
        // The bridge is queried first so the log line can include the answer.
        boolean supported = PluginBridge.getInstance().isExtensionSupported(extensionName);
        YGLog.d("[YGSDK][API] YGSDKPlatform.isExtensionSupported name=" + extensionName + ", result=" + supported);
        return supported;
    }

    public boolean isLogined() {
        // Calling getUser repeats its logging. A null or empty user map counts as not logged in;
        // for example, Collections.emptyMap() gives false.
        Map<String, String> user = getUser();
        boolean logined = user != null && !user.isEmpty();
        YGLog.d("[YGSDK][API] YGSDKPlatform.isLogined=" + logined);
        return logined;
    }

    public void setEventHandler(YGPlatformEventHandler handler) {
        // A null handler is accepted and passed to the dispatcher; only the handler's class name
        // is logged.
        YGLog.d("[YGSDK][API] YGSDKPlatform.setEventHandler handler=" + (handler == null ? "null" : handler.getClass().getName()));
        EventDispatcher.getInstance().setEventHandler(handler);
    }

    public void updateRoleInfo(YGRoleInfo roleInfo, YGRoleAction action) {
        YGLog.d("[YGSDK][API] YGSDKPlatform.updateRoleInfo action=" + action);
        // A null roleInfo is logged as null without calling toMap and is still forwarded together
        // with the action.
        YGLog.d("[YGSDK][API] YGSDKPlatform.updateRoleInfo roleInfo", roleInfo == null ? null : roleInfo.toMap());
        PluginBridge.getInstance().updateRoleInfo(roleInfo, action);
    }
}
