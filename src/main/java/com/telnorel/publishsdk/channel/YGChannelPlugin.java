/*
 * Base channel plugin whose operations do nothing by default; a concrete channel subclass
 * overrides the ones it supports. Queries that are not overridden return neutral values.
 * Extensions are reported as unsupported, the parameter maps and user map are empty, and the key
 * and version strings are empty.
 */
package com.telnorel.publishsdk.channel;

import com.telnorel.publishsdk.api.YGPlatformExtensionCompletion;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGPlatformError;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import java.util.Collections;
import java.util.Map;

public class YGChannelPlugin extends YGPlugin {

    @Override
    public int getTag() {
        // Identifies this plugin by the fixed channel tag from YGChannelConstants.
        return YGChannelConstants.CHANNEL_PLUGIN_TAG;
    }

    /**
     * 执行登录。
     */
    public void doLogin() {
    }

    /**
     * 执行账号切换。
     */
    public void doAccountSwitch() {
    }

    /**
     * 执行支付。
     */
    public void doPay(YGPayInfo payInfo) {
    }

    /**
     * 显示超级商店。
     */
    public void doShowSuperStore(int storeId) {
    }

    /**
     * 显示折扣礼包。
     */
    public void doShowDiscountGift(int giftId) {
    }

    /**
     * 执行退出。
     */
    public void doExit() {
    }

    /**
     * 查询实名认证。
     */
    public void doAntiAddictionQuery() {
    }

    /**
     * 打开账号注销页面。
     */
    public void doShowCloseAccount() {
    }

    /**
     * 上报角色数据。
     */
    public void updateRoleInfo(YGRoleInfo roleInfo, YGRoleAction action) {
    }

    /**
     * 判断是否支持平台扩展能力。
     */
    public boolean isExtensionSupported(String extensionName) {
        // Every extension name counts as unsupported until a subclass overrides this.
        return false;
    }

    /**
     * 调用平台扩展能力。
     */
    public void invokeExtension(String extensionName,
                                Map<String, Object> params,
                                YGPlatformExtensionCompletion completion) {
        // With a null completion nothing is reported. Otherwise the caller receives an empty
        // result map together with an unsupported-extension error built from the requested name.
        if (completion != null) {
            completion.onComplete(Collections.<String, Object>emptyMap(),
                    YGPlatformError.unsupportedExtension(extensionName));
        }
    }

    /**
     * Defaults to an immutable empty map, so callers cannot add entries to this result.
     */
    public Map<String, Object> getPlatformSDKParams() {
        return Collections.emptyMap();
    }

    public Map<String, String> getCustomRequestParams() {
        return Collections.emptyMap();
    }

    public String getPlatformKey() {
        return "";
    }

    public String getPlatformSDKVersion() {
        return "";
    }

    /**
     * 获取当前登录用户信息。
     */
    public Map<String, String> getUser() {
        // An empty map means no logged-in user, which YGSDKPlatform.isLogined treats as logged
        // out.
        return Collections.emptyMap();
    }
}
