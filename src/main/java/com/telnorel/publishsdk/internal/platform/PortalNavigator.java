/*
 * Checks that the login and role a portal page needs are present, builds the page URL from them
 * and hands it to the PlatformFacade host to open. Each public open method first runs a validator,
 * which shows a localized toast through the host and returns false at the first missing field.
 * Only then is a query map built and passed to buildUrl, which URL-encodes every key and value.
 * Activity pages use the acToken; the destroy page uses the login token and role name.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.language.LanguageManager;
import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 门户类页面的校验及 URL 构造。
 */
public final class PortalNavigator {

    /**
     * Receives toasts and the URLs to open.
     */
    private final PlatformFacade host;

    public PortalNavigator(PlatformFacade host) {
        this.host = host;
    }

    private static String pageForType(int type) {
        // Type 7 maps to an empty page, which openActivity treats as nothing to open; any unlisted
        // type falls back to home.
        switch (type) {
            case 0:
                return "point_store";
            case 2:
                return "drbigplan";
            case 7:
                return "";
            default:
                return "home";
        }
    }

    private static String urlEncode(String value) {
        // Uses form encoding, so a space becomes '+'; null encodes as an empty string.
        String safeValue = value == null ? "" : value;
        try {
            return URLEncoder.encode(safeValue, "UTF-8");
        } catch (Exception e) {
            // 只做编码，不添加额外修饰；编码失败时回退原始值，保证调用方拿到确定结果。
            return value == null ? "" : value;
        }
    }

    static String buildUrl(String baseUrl, String path, Map<String, String> params) {
        // 参数全部编码后平铺到 query 中。
        StringBuilder builder = new StringBuilder(baseUrl == null ? "" : baseUrl);
        // A slash is inserted only when the base lacks a trailing one and there is a path to
        // append. Example: base "b", path "p", params {x=1, y="a b"} gives "b/p?x=1&y=a+b".
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '/' && path != null && path.length() > 0) {
            builder.append('/');
        }
        builder.append(path == null ? "" : path);
        if (params == null || params.isEmpty()) {
            return builder.toString();
        }
        builder.append('?');
        int index = 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with a null key are skipped, and index counts only written pairs, so no
            // stray '&' appears; a null value yields "key=".
            if (entry.getKey() == null) {
                continue;
            }
            if (index++ > 0) {
                builder.append('&');
            }
            builder.append(urlEncode(entry.getKey()));
            builder.append('=');
            builder.append(urlEncode(entry.getValue()));
        }
        return builder.toString();
    }

    static String buildShopUrl(String baseUrl, String gkey, String uid, String roleId,
                               String psid, String token, PopupItem activity) {
        // The URL path is always sdkshop/player/v1/; popup fields are added after the identity
        // fields only when an item is given.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("gkey", gkey);
        params.put("uid", uid);
        params.put("roleid", roleId);
        params.put("psid", psid);
        params.put("token", token);
        if (activity != null) {
            params.put("popupId", activity.getPopupId());
            params.put("popupType", activity.getPopupType());
            params.put("targetModule", activity.getTargetModule());
            params.put("targetType", activity.getTargetType());
            params.put("targetActivityId", activity.getTargetActivityId());
        }
        return buildUrl(baseUrl, "sdkshop/player/v1/", params);
    }

    static String buildDestroyUrl(String baseUrl, String path, YGUser user, YGRoleInfo roleInfo) {
        // user and roleInfo are dereferenced without null checks, so callers validate first, as
        // openDestroy does; the fixed suffix "/destory" is appended to path.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("roleid", roleInfo.getRoleId());
        params.put("sid", roleInfo.getZoneId());
        params.put("htuid", user.getUserId());
        params.put("role_level", String.valueOf(roleInfo.getRoleLevel()));
        params.put("role_name", roleInfo.getRoleName());
        params.put("pfid", String.valueOf(user.getPlatformId()));
        params.put("token", user.getToken());
        return buildUrl(baseUrl, path + "/destory", params);
    }

    static String buildPlayerUrl(String baseUrl, String path, YGUser user, YGRoleInfo roleInfo) {
        // The path argument is sent as the gkey parameter, while the URL path comes from
        // buildShopUrl; a missing user or role gives empty values.
        return buildShopUrl(baseUrl, path,
                user == null ? "" : user.getUserId(),
                roleInfo == null ? "" : roleInfo.getRoleId(),
                roleInfo == null ? "" : roleInfo.getZoneId(),
                user == null ? "" : user.getAcToken(),
                null);
    }

    private boolean isNotBlank(String value) {
        // Whitespace-only values count as missing.
        return value != null && value.trim().length() > 0;
    }

    private String localize(String key) {
        return LanguageManager.getInstance().translate(key);
    }

    private String identityError(YGUser user, YGRoleInfo roleInfo) {
        // Checks in a fixed order and returns the message for the first problem, or an empty
        // string when all pass, which callers test by length.
        if (user == null) {
            return localize("portal_error_login_required");
        }
        if (roleInfo == null) {
            return localize("portal_error_missing_role_info");
        }
        if (!isNotBlank(user.getUserId())) {
            return localize("portal_error_missing_user_info");
        }
        if (!isNotBlank(roleInfo.getRoleId())) {
            return localize("portal_error_missing_role_id");
        }
        if (!isNotBlank(roleInfo.getZoneId())) {
            return localize("portal_error_missing_zone_id");
        }
        return "";
    }

    private String activityTokenError(YGUser user, YGRoleInfo roleInfo) {
        // openActivity / openDiscountActivity 只需要 acToken。
        String identityError = identityError(user, roleInfo);
        if (identityError.length() > 0) {
            return identityError;
        }
        // user is non-null here because identityError already returned empty.
        if (!isNotBlank(user.getAcToken())) {
            return localize("portal_error_missing_activity_token");
        }
        return "";
    }

    private String loginRoleError(YGUser user, YGRoleInfo roleInfo) {
        // openDestroy 要求 token + role_name 都在。
        String identityError = identityError(user, roleInfo);
        if (identityError.length() > 0) {
            return identityError;
        }
        // Both user and roleInfo are non-null here because identityError passed.
        if (!isNotBlank(user.getToken())) {
            return localize("portal_error_missing_login_token");
        }
        if (!isNotBlank(roleInfo.getRoleName())) {
            return localize("portal_error_missing_role_name");
        }
        return "";
    }

    private boolean validateActivityToken(YGUser user, YGRoleInfo roleInfo) {
        String message = activityTokenError(user, roleInfo);
        if (message.length() == 0) {
            return true;
        }
        // 校验失败时提示；调用方拿到 false 后只需要直接 return。
        host.showToast(message);
        return false;
    }

    private boolean validateLoginAndRole(YGUser user, YGRoleInfo roleInfo) {
        String message = loginRoleError(user, roleInfo);
        if (message.length() == 0) {
            return true;
        }
        host.showToast(message);
        return false;
    }

    /**
     * 打开外部 H5 活动折扣页面。
     *
     * @param baseUrl 页面基础 URL
     * @param token 拼在折扣路径末尾的值
     * @param user 当前登录用户
     * @param roleInfo 当前角色信息
     * @param activityId 活动 id
     */
    public void openDiscountActivity(String baseUrl, String token, YGUser user, YGRoleInfo roleInfo, int activityId) {
        // On success, the user and role fields used below have all been checked as non-blank.
        if (!validateActivityToken(user, roleInfo)) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("roleid", roleInfo.getRoleId());
        params.put("psid", roleInfo.getZoneId());
        params.put("uid", user.getUserId());
        params.put("token", user.getAcToken());
        params.put("acid", String.valueOf(activityId));
        // The token argument ends the path, and the activity id travels as acid.
        host.openOverlay(buildUrl(baseUrl, "sdkh5activity/discount/" + token, params));
    }

    /**
     * 打开外部 H5 活动页面。
     *
     * @param baseUrl 页面基础 URL
     * @param token 拼在活动路径末尾的值
     * @param user 当前登录用户
     * @param roleInfo 当前角色信息
     * @param type 活动类型
     */

    public void openActivity(String baseUrl, String token, YGUser user, YGRoleInfo roleInfo, int type) {
        // type 3 打开商城玩家页；其余类型按 pageForType 拼活动路径，空路径不打开。
        if (!validateActivityToken(user, roleInfo)) {
            return;
        }
        // Type 3 opens the shop player page instead, with the token argument sent as gkey.
        if (type == 3) {
            host.openOverlay(buildPlayerUrl(baseUrl, token, user, roleInfo));
            return;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("roleid", roleInfo.getRoleId());
        params.put("psid", roleInfo.getZoneId());
        params.put("uid", user.getUserId());
        params.put("token", user.getAcToken());
        params.put("acid", String.valueOf(type));
        String pagePath = pageForType(type);
        // Type 7 returns silently after validation passed, with no toast.
        if (pagePath.length() == 0) {
            return;
        }
        host.openOverlay(buildUrl(baseUrl, "sdkh5activity/" + pagePath + "/" + token, params));
    }

    /**
     * 打开账号销毁页面。
     * 需要登录用户和完整角色信息。
     *
     * @param user 当前登录用户
     * @param roleInfo 当前角色信息
     */
    public void openDestroy(String baseUrl, String path, YGUser user, YGRoleInfo roleInfo) {
        // 要求“登录 + token + 角色 + role_name”。
        if (!validateLoginAndRole(user, roleInfo)) {
            return;
        }
        String destroyUrl = buildDestroyUrl(baseUrl, path, user, roleInfo);
        // Opened through the internal-URL alias route rather than the overlay used by activity
        // pages.
        host.openInternalUrlAlias(destroyUrl);
    }

}
