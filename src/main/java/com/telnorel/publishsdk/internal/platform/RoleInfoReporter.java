/*
 * Checks a role and the current user, posts the role fields as a "role_verify" request, and
 * reports the outcome through RoleReportCallback. A failed check is reported at once and no
 * request is sent. On a successful response, the sign read by RoleSignResponse is set on a copy of
 * the role, and the callback receives that copy; the caller's role object is not changed here.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.network.HttpMethod;
import com.telnorel.publishsdk.internal.network.RequestFactory;
import com.telnorel.publishsdk.internal.network.ResponseCallback;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGPlatformError;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RoleInfoReporter {

    public interface RoleReportCallback {
        void onReportFailed(YGError error, YGRoleAction action);

        void onReportSucceeded(YGRoleInfo roleInfo, YGRoleAction action);
    }

    /**
     * Returns the message for the first failed check, or null when all pass. The checks run in
     * this order: logged-in user, role present, role id, name, level at least 1, VIP level not
     * negative, zone id, zone name, balance not negative. The string getters are called without
     * null checks.
     */
    private String validateRoleInfo(YGRoleInfo roleInfo, YGUser currentUser) {
        if (currentUser == null || currentUser.getUserId().length() == 0) {
            return "还未登录成功";
        }
        if (roleInfo == null) {
            return "角色信息为空";
        }
        if (roleInfo.getRoleId().length() == 0) {
            return "角色信息->角色ID为空";
        }
        if (roleInfo.getRoleName().length() == 0) {
            return "角色信息->角色名为空";
        }
        if (roleInfo.getRoleLevel() <= 0) {
            return "角色信息->角色等级小于或等于0";
        }
        if (roleInfo.getRoleVipLevel() < 0) {
            return "角色信息->角色VIP等级小于0";
        }
        if (roleInfo.getZoneId().length() == 0) {
            return "角色信息->区服ID为空";
        }
        if (roleInfo.getZoneName().length() == 0) {
            return "角色信息->区服名为空";
        }
        if (roleInfo.getBalance() < 0) {
            return "角色信息->用户游戏币余额不能小于0";
        }
        return null;
    }

    private Map<String, String> buildReportParams(YGRoleInfo roleInfo,
                                                  YGRoleAction action,
                                                  YGUser currentUser) {
        Map<String, String> params = new LinkedHashMap<>();
        putIfNotEmpty(params, "roleid", roleInfo.getRoleId());
        putIfNotEmpty(params, "rolename", roleInfo.getRoleName());
        // The level is sent twice, under "level" and "rolelevel". Numeric fields always produce
        // text, so putIfNotEmpty never drops them.
        putIfNotEmpty(params, "level", String.valueOf(roleInfo.getRoleLevel()));
        putIfNotEmpty(params, "rolelevel", String.valueOf(roleInfo.getRoleLevel()));
        putIfNotEmpty(params, "psid", roleInfo.getZoneId());
        putIfNotEmpty(params, "psname", roleInfo.getZoneName());
        putIfNotEmpty(params, "roleVipLevel", String.valueOf(roleInfo.getRoleVipLevel()));
        putIfNotEmpty(params, "balance", String.valueOf(roleInfo.getBalance()));
        putIfNotEmpty(params, "isnew", roleInfo.isNewRole() ? "1" : "0");
        putIfNotEmpty(params, "partyName", roleInfo.getPartyName());
        putIfNotEmpty(params, "fightValue", roleInfo.getFightValue());
        putIfNotEmpty(params, "uid", currentUser == null ? "" : currentUser.getUserId());
        putIfNotEmpty(params, "puid", currentUser == null ? "" : currentUser.getPlatformUserId());
        putIfNotEmpty(params, "roleAction", action != null ? action.getWireName() : "");
        // Put directly, so the sign is present even when it is null or empty, unlike the fields
        // above.
        params.put("sign", roleInfo.getSign());
        return params;
    }

    private void putIfNotEmpty(Map<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }

    /**
     * The callback is dereferenced on every path, so it must be non-null.
     */
    public void submitRole(YGRoleInfo roleInfo,
                           final YGRoleAction action,
                           YGUser currentUser,
                           final RoleReportCallback callback) {
        String validationError = validateRoleInfo(roleInfo, currentUser);
        if (validationError != null) {
            // Check failures use the invalid-role code together with the message from
            // validateRoleInfo.
            callback.onReportFailed(new YGPlatformError(YGPlatformError.ERROR_CODE_INVALID_ROLE, validationError), action);
            return;
        }

        final YGRoleInfo workingCopy = new YGRoleInfo(roleInfo);
        RequestFactory.request(
                HttpMethod.POST,
                "role_verify",
                buildReportParams(workingCopy, action, currentUser),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String responseBody) {
                        RoleSignResponse response = new RoleSignResponse(responseBody);
                        if (response.isSuccess()) {
                            workingCopy.setChannelRoleSign(response.getRoleSign());
                            callback.onReportSucceeded(workingCopy, action);
                        } else {
                            // A response that parses but reports failure passes its own code and
                            // message to the callback.
                            callback.onReportFailed(
                                    new YGError(response.getCode(), response.getMessage()),
                                    action);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // Request-layer failures pass its code and message through unchanged.
                        callback.onReportFailed(new YGError(code, message), action);
                    }
                });
    }
}
