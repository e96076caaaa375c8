/*
 * Builds H5 page addresses for discount, activity, shop and destroy pages from the user and role,
 * and hands them to a PlatformNavigator to open. Each public open method first runs a check chain.
 * The chain returns an empty string on success, or else a localized message that is shown as a
 * toast before the method returns without navigating. On success the method fills an
 * insertion-ordered parameter map and passes it to buildUrl with a base URL and path, so the query
 * keeps the order in which the parameters were put.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.language.LocalizedStrings;
import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityPortal {

    /**
     * Joined directly with the page id in openDiscountPage, so page "p1" gives the path
     * "sdkh5activity/discount/p1".
     */
    private static final String DISCOUNT_ACTIVITY_PATH = "sdkh5activity/discount/";

    private final PlatformNavigator dialogHost;

    public ActivityPortal(PlatformNavigator dialogHost) {
        this.dialogHost = dialogHost;
    }

    // An empty path means the activity type has no page to open.
    private static String resolveActivityPath(int activityType) {
        // Example: type 2 maps to "drbigplan", type 7 yields no page, and type 5 or any other
        // unlisted type falls through to "home".
        switch (activityType) {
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

    /**
     * Encodes as UTF-8 form data, so a space becomes "+" and null becomes empty. If encoding
     * throws, the raw text is used instead, still with null mapped to empty.
     */
    private static String urlEncode(String value) {
        String safe = value == null ? "" : value;
        try {
            return URLEncoder.encode(safe, "UTF-8");
        } catch (Exception e) {
            return value == null ? "" : value;
        }
    }

    /**
     * Dereferences both user and roleInfo, so neither may be null; openDestroyPage ensures this
     * through its checks. The acid value goes into the path, not the query.
     */
    static String buildDestroyUrl(String httpHtmlDomainURL,
                                  String acid,
                                  YGUser user,
                                  YGRoleInfo roleInfo) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("roleid", roleInfo.getRoleId());
        params.put("sid", roleInfo.getZoneId());
        params.put("htuid", user.getUserId());
        params.put("role_level", String.valueOf(roleInfo.getRoleLevel()));
        params.put("role_name", roleInfo.getRoleName());
        params.put("pfid", String.valueOf(user.getPlatformId()));
        params.put("token", user.getToken());
        return buildUrl(httpHtmlDomainURL, acid + "/destory", params);
    }

    /**
     * The page path travels as the "gkey" query value, under the fixed shop path. The five popup
     * parameters are added only when a popup item is given.
     */
    static String buildShopUrl(String httpDomainUrl,
                               String pagePath,
                               String userId,
                               String roleId,
                               String zoneId,
                               String token,
                               PopupItem popupItem) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("gkey", pagePath);
        params.put("uid", userId);
        params.put("roleid", roleId);
        params.put("psid", zoneId);
        params.put("token", token);
        if (popupItem != null) {
            params.put("popupId", popupItem.getPopupId());
            params.put("popupType", popupItem.getPopupType());
            params.put("targetModule", popupItem.getModule());
            params.put("targetType", popupItem.getType());
            params.put("targetActivityId", popupItem.getActivityId());
        }
        return buildUrl(httpDomainUrl, "sdkshop/player/v1/", params);
    }

    /**
     * Adds one slash between base and path only when the base is non-empty, lacks a trailing slash
     * and the path is non-empty. Example: base "a", path "b/" and params {x="1 2", y=null} give
     * "a/b/?x=1+2&y=". With null or empty params no "?" is added.
     */
    static String buildUrl(String baseUrl, String path, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl == null ? "" : baseUrl);
        if (url.length() > 0
                && url.charAt(url.length() - 1) != '/'
                && path != null && path.length() > 0) {
            url.append('/');
        }
        url.append(path == null ? "" : path);
        if (params != null && !params.isEmpty()) {
            int index = 0;
            url.append('?');
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null key are dropped entirely; a null value is kept and written
                // as empty.
                if (entry.getKey() == null) {
                    continue;
                }
                // The counter advances only for written pairs, so the first written pair never
                // gets a leading "&", even when null keys were skipped before it.
                if (index++ > 0) {
                    url.append('&');
                }
                url.append(urlEncode(entry.getKey()));
                url.append('=');
                url.append(urlEncode(entry.getValue()));
            }
        }
        return url.toString();
    }

    /**
     * True means the user, the role and the activity token are all present; otherwise the first
     * failure is toasted and false is returned.
     */
    private boolean validateActivityToken(YGUser user, YGRoleInfo roleInfo) {
        String message = checkActivityToken(user, roleInfo);
        if (message.length() == 0) {
            return true;
        }
        dialogHost.showToast(message);
        return false;
    }

    /**
     * Accepts a null user or role by passing empty strings. It sends the activity token, not the
     * login token, and adds no popup parameters.
     */
    static String buildActivityUrl(String discountDomainURL,
                                   String discountPageId,
                                   YGUser user,
                                   YGRoleInfo roleInfo) {
        return buildShopUrl(discountDomainURL,
                discountPageId,
                user == null ? "" : user.getUserId(),
                roleInfo == null ? "" : roleInfo.getRoleId(),
                roleInfo == null ? "" : roleInfo.getZoneId(),
                user != null ? user.getAcToken() : "",
                null);
    }

    /**
     * Follows the same pattern as validateActivityToken, but also requires the login token and
     * role name that the destroy URL sends.
     */
    private boolean validateTokenAndRoleName(YGUser user, YGRoleInfo roleInfo) {
        String message = checkTokenAndRoleName(user, roleInfo);
        if (message.length() == 0) {
            return true;
        }
        dialogHost.showToast(message);
        return false;
    }

    private boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    private String checkActivityToken(YGUser user, YGRoleInfo roleInfo) {
        String message = checkUserAndRole(user, roleInfo);
        if (message.length() > 0) {
            return message;
        }
        if (!hasText(user.getAcToken())) {
            return localize("portal_error_missing_activity_token");
        }
        return "";
    }

    private String localize(String key) {
        return LocalizedStrings.getInstance().getString(key);
    }

    /**
     * Stops at the first failure, in this order: user, role, user id, role id, zone id. Once the
     * first two branches pass, the later getters can dereference user and roleInfo safely.
     */
    private String checkUserAndRole(YGUser user, YGRoleInfo roleInfo) {
        String key;
        if (user == null) {
            key = "portal_error_login_required";
        } else if (roleInfo == null) {
            key = "portal_error_missing_role_info";
        } else if (!hasText(user.getUserId())) {
            key = "portal_error_missing_user_info";
        } else if (!hasText(roleInfo.getRoleId())) {
            key = "portal_error_missing_role_id";
        } else if (!hasText(roleInfo.getZoneId())) {
            key = "portal_error_missing_zone_id";
        } else {
            return "";
        }
        return localize(key);
    }

    /**
     * By the time the login token is checked, the shared checks have already proved user and
     * roleInfo non-null.
     */
    private String checkTokenAndRoleName(YGUser user, YGRoleInfo roleInfo) {
        String message = checkUserAndRole(user, roleInfo);
        if (message.length() > 0) {
            return message;
        }
        String key;
        if (!hasText(user.getToken())) {
            key = "portal_error_missing_login_token";
        } else if (!hasText(roleInfo.getRoleName())) {
            key = "portal_error_missing_role_name";
        } else {
            return "";
        }
        return localize(key);
    }

    /**
     * Validates only the activity token set, not the role name, and sends the activity type as
     * "acid".
     */
    public void openDiscountPage(String discountDomainURL,
                                 String discountPageId,
                                 YGUser user,
                                 YGRoleInfo roleInfo,
                                 int activityType) {
        if (!validateActivityToken(user, roleInfo)) {
            return;
        }

        Map<String, String> params = new LinkedHashMap<>();
        params.put("roleid", roleInfo.getRoleId());
        params.put("psid", roleInfo.getZoneId());
        params.put("uid", user.getUserId());
        params.put("token", user.getAcToken());
        params.put("acid", String.valueOf(activityType));

        dialogHost.openActivityOverlay(
                buildUrl(discountDomainURL, DISCOUNT_ACTIVITY_PATH + discountPageId, params));
    }

    public void openActivityPage(String discountDomainURL,
                                 String discountPageId,
                                 YGUser user,
                                 YGRoleInfo roleInfo,
                                 int activityType) {

        if (!validateActivityToken(user, roleInfo)) {
            return;
        }

        // Type 3 skips the activity paths and opens the player shop page, with the page id as its
        // "gkey".
        if (activityType == 3) {
            dialogHost.openActivityOverlay(
                    buildActivityUrl(discountDomainURL, discountPageId, user, roleInfo));
            return;
        }

        Map<String, String> params = new LinkedHashMap<>();
        params.put("roleid", roleInfo.getRoleId());
        params.put("psid", roleInfo.getZoneId());
        params.put("uid", user.getUserId());
        params.put("token", user.getAcToken());
        params.put("acid", String.valueOf(activityType));

        String path = resolveActivityPath(activityType);
        // An empty path (type 7) ends the call without opening anything. Otherwise type 2 with
        // page "p1" opens "sdkh5activity/drbigplan/p1" with acid=2.
        if (path.length() == 0) {
            return;
        }
        dialogHost.openActivityOverlay(
                buildUrl(discountDomainURL, "sdkh5activity/" + path + "/" + discountPageId, params));
    }

    /**
     * Opens the page as an internal link rather than an activity overlay, after the stricter check
     * on token and role name.
     */
    public void openDestroyPage(String httpHtmlDomainURL,
                                String acid,
                                YGUser user,
                                YGRoleInfo roleInfo) {
        if (!validateTokenAndRoleName(user, roleInfo)) {
            return;
        }

        dialogHost.openInternalLink(buildDestroyUrl(httpHtmlDomainURL, acid, user, roleInfo));
    }
}
