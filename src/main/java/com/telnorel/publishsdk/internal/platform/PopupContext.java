/*
 * Captures the identifiers that scope activity popups: API base URL, app short name, user, role,
 * zone, access token and role level. create fills them from the SdkContext singleton and the given
 * user and role. A missing user, role or app info becomes empty strings and level 0.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.core.SdkContext;
import com.telnorel.publishsdk.model.YGAppInfo;
import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

class PopupContext {
    final String baseUrl;
    final String shortName;
    final String userId;
    final String roleId;
    final String zoneId;
    final String acToken;
    final int roleLevel;

    PopupContext(String baseUrl, String shortName, String userId, String roleId, String zoneId, String acToken, int roleLevel) {
        this.baseUrl = baseUrl;
        this.shortName = shortName;
        this.userId = userId;
        this.roleId = roleId;
        this.zoneId = zoneId;
        this.acToken = acToken;
        this.roleLevel = roleLevel;
    }

    static PopupContext create(YGUser user, YGRoleInfo roleInfo) {
        YGAppInfo appInfo = SdkContext.getInstance().getAppInfo();
        return new PopupContext(
                SdkContext.getInstance().getApiBaseUrl(),
                appInfo == null ? "" : appInfo.getShortName(),
                user == null ? "" : user.getUserId(),
                roleInfo == null ? "" : roleInfo.getRoleId(),
                roleInfo == null ? "" : roleInfo.getZoneId(),
                user == null ? "" : user.getAcToken(),
                roleInfo == null ? 0 : roleInfo.getRoleLevel()
        );
    }

    /**
     * All six strings must contain a non-whitespace character and the level must be positive, so a
     * context built from a null user or role is never valid.
     */
    boolean isValid() {
        return isNonBlank(baseUrl)
                && isNonBlank(shortName)
                && isNonBlank(userId)
                && isNonBlank(roleId)
                && isNonBlank(zoneId)
                && isNonBlank(acToken)
                && roleLevel > 0;
    }

    /**
     * Compares only app, user, role and zone, so a changed token, base URL or level still counts
     * as the same scope.
     */
    boolean isSameScope(PopupContext other) {
        return other != null
                && shortName.equals(other.shortName)
                && userId.equals(other.userId)
                && roleId.equals(other.roleId)
                && zoneId.equals(other.zoneId);
    }

    private static boolean isNonBlank(String value) {
        return value != null && value.trim().length() > 0;
    }
}
