/*
 * Standard SDK error built from a numeric code and a message. Codes fall into generic (10001 to
 * 10008, plus -1), init (30), login (11 to 14) and payment (21, 22) groups. Static factories pair
 * a code with text looked up from the localized string table. The factories that take a message
 * use it when it is non-null and fall back to the localized text otherwise.
 */
package com.telnorel.publishsdk.model;

import com.telnorel.publishsdk.internal.language.LocalizedStrings;

/**
 * SDK 标准错误对象。
 */
public final class YGPlatformError extends YGError {

    // ==================== 通用错误 ===================

    /** 插件不支持此方法。 */
    public static final int ERROR_CODE_UNSUPPORTED_EXTENSION = 10001;
    /** 角色数据错误。 */
    public static final int ERROR_CODE_INVALID_ROLE = 10002;
    /** 支付数据错误。 */
    public static final int ERROR_CODE_INVALID_PAY = 10003;
    /** 尚未进行平台登录。 */
    public static final int ERROR_CODE_NOT_LOGIN = 10004;
    /** 网络错误。 */
    public static final int ERROR_CODE_NETWORK = 10005;
    /** 加解密失败。 */
    public static final int ERROR_CODE_CRYPTO = 10006;
    /** 平台保护。 */
    public static final int ERROR_CODE_PLATFORM_PROTECT = 10007;
    /** 网页容器错误。 */
    public static final int ERROR_CODE_WEB = 10008;
    /** 其他错误。 */
    public static final int ERROR_CODE_OTHER = -1;

    // ===================== 初始化错误 =======================

    /** 初始化失败。 */
    public static final int ERROR_CODE_INIT_FAILURE = 30;

    // ================ 登录错误 ======================

    /** 登录失败。 */
    public static final int ERROR_CODE_LOGIN_FAILURE = 11;
    /** 取消登录。 */
    public static final int ERROR_CODE_LOGIN_CANCEL = 12;
    /** 切换账号失败。 */
    public static final int ERROR_CODE_ACCOUNT_SWITCH_FAILURE = 13;
    /** 切换账号取消。 */
    public static final int ERROR_CODE_ACCOUNT_SWITCH_CANCEL = 14;

    // ==================== 支付错误 ===================

    /**
     * 支付失败。
     */
    public static final int ERROR_CODE_PAY_FAILURE = 21;

    /**
     * 取消支付。
     */
    public static final int ERROR_CODE_PAY_CANCEL = 22;

    /**
     * Each factory calls this while building its error, so the text is looked up at that moment
     * rather than cached.
     */
    private static String translate(String key) {
        return LocalizedStrings.getInstance().getString(key);
    }

    public static YGPlatformError accountSwitchFailure() {
        return new YGPlatformError(ERROR_CODE_ACCOUNT_SWITCH_FAILURE, translate("account_switch_failure"));
    }

    public static YGPlatformError initFailure(String message) {
        return new YGPlatformError(ERROR_CODE_INIT_FAILURE, message == null ? translate("init_failure") : message);
    }

    public static YGPlatformError loginCancel() {
        // Unlike the other factories, this one uses a fixed literal message and does not call
        // translate.
        return new YGPlatformError(ERROR_CODE_LOGIN_CANCEL, "登录取消");
    }

    public static YGPlatformError loginFailure() {
        return new YGPlatformError(ERROR_CODE_LOGIN_FAILURE, translate("login_failure"));
    }

    public static YGPlatformError networkFailure(String message) {
        return new YGPlatformError(ERROR_CODE_NETWORK, message == null ? translate("network_failure") : message);
    }

    /**
     * payError and payFailure share ERROR_CODE_PAY_FAILURE; payError(null) gives the same message
     * as payFailure().
     */
    public static YGPlatformError payError(String message) {
        return new YGPlatformError(ERROR_CODE_PAY_FAILURE, message == null ? translate("pay_failure") : message);
    }

    public static YGPlatformError payFailure() {
        return new YGPlatformError(ERROR_CODE_PAY_FAILURE, translate("pay_failure"));
    }

    public static YGPlatformError unsupportedExtension(String method) {
        // The method name is appended after a colon; a null method is rendered as the text null by
        // string concatenation.
        return new YGPlatformError(ERROR_CODE_UNSUPPORTED_EXTENSION, translate("unsupported_extension") + ": " + method);
    }

    public static YGPlatformError webFailure(String message) {
        return new YGPlatformError(ERROR_CODE_WEB, message == null ? translate("web_open_failed") : message);
    }

    /**
     * The constructor is public, so callers can also build errors with codes outside the declared
     * constants.
     */
    public YGPlatformError(int code, String message) {
        super(code, message);
    }
}
