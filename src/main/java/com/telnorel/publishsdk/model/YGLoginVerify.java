/*
 * Parses the login token verification reply from raw JSON, through the response-entity base class,
 * into user, certification, anti-addiction, real-name and platform-protection fields. The
 * constructor reads the response object for title and open type. It reads the data object for
 * status values, the user and the sdk block. It builds a YGPlatformProtect only when the reply
 * code equals LOGIN_PLATFORM_PROTECT. getUser and getPlatformProtect return new instances built
 * from the stored ones.
 */
package com.telnorel.publishsdk.model;

import com.telnorel.publishsdk.internal.language.LocalizedStrings;

import org.json.JSONObject;

/**
 * Token 鉴权回执。
 */
public final class YGLoginVerify extends YGResponseEntity {

    /** 登录 Token 超时。 */
    public static final int LOGIN_TOKEN_TIME_OUT = 30000;
    /** 登录受限。 */
    public static final int LOGIN_LIMIT = 30001;
    /** 包含新版本。 */
    public static final int LOGIN_NEW_VERSION = 30002;
    /** 登录受限（不退出）。 */
    public static final int LOGIN_LIMIT_NO_EXIT = 30003;
    /** 平台保护。 */
    public static final int LOGIN_PLATFORM_PROTECT = 40000;

    /** 跳转方式-通过浏览器。 */
    public static final int OPEN_TYPE_BROWSER = 0;
    /** 跳转方式-应用内。 */
    public static final int OPEN_TYPE_IN_APP = 1;

    private YGUser user;
    private int showCertification;
    private int antiAddictionStatus;
    /**
     * Defaults to the ADULT code (2) and keeps that value when the data object is absent or lacks
     * real_name_status.
     */
    private int realNameStatus = YGAntiAddictionStatus.ADULT.getValue();
    /**
     * Field initializers run before the constructor body, so this localized text is already in
     * place as the fallback when the response has no title.
     */
    private String title = LocalizedStrings.getInstance().getString("hint");
    private JSONObject jsonSdk;
    private YGPlatformProtect platformProtect;
    private int openType;

    public YGLoginVerify(String rawJson) {
        super(rawJson);
        JSONObject response = getResponse();
        JSONObject json = getJsonData();
        if (response != null) {
            title = response.optString("title", title);
            openType = response.optInt("open_type", OPEN_TYPE_BROWSER);
        }
        if (json != null) {
            antiAddictionStatus = json.optInt("anti_addiction", 0);
            showCertification = json.optInt("show_certification", 0);
            realNameStatus = json.optInt("real_name_status", YGAntiAddictionStatus.ADULT.getValue());
            user = YGUser.fromJsonObject(json);
            jsonSdk = json.optJSONObject("sdk");
        }
        // A popout_type of 1 turns the message box on; any other value, or a missing key, leaves
        // it off. A missing cancel_act gives CANCEL_ACTION_NONE.
        if (getCode() == LOGIN_PLATFORM_PROTECT && response != null) {
            platformProtect = new YGPlatformProtect();
            platformProtect.setShowMessageBox(response.optInt("popout_type", 0) == 1);
            platformProtect.setCancelAction(response.optInt("cancel_act", YGPlatformProtect.CANCEL_ACTION_NONE));
            platformProtect.setDownloadURL(response.optString("dl_url", ""));
        }
    }

    /**
     * 获取防沉迷状态。
     */
    public int getAntiAddictionStatus() {
        return antiAddictionStatus;
    }

    public JSONObject getJsonSDK() {
        return copyJson(jsonSdk);
    }

    /**
     * 跳转方式。
     */
    public int getOpenType() {
        return openType;
    }

    public YGPlatformProtect getPlatformProtect() {
        return platformProtect == null ? null : new YGPlatformProtect(platformProtect);
    }

    /**
     * 获取实名状态。
     */
    public int getRealNameStatus() {
        return realNameStatus;
    }

    /**
     * 是否显示实名认证。
     */
    public int getShowCertification() {
        return showCertification;
    }

    public String getTitle() {
        return title;
    }

    public YGUser getUser() {
        return user == null ? null : new YGUser(user);
    }

    /**
     * 用户 ID、平台用户 ID 与 Token 均非空时为有效用户。
     */
    public boolean hasValidUser() {
        // If any of the three fields is empty, the reply counts as having no valid user, even
        // though getUser still returns a user built from the parsed data.
        return user != null
                && !user.getUserId().isEmpty()
                && !user.getPlatformUserId().isEmpty()
                && !user.getToken().isEmpty();
    }
}
