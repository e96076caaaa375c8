/*
 * Parses the SDK parameter JSON into one immutable value that holds a show-dialog flag and four
 * agreement URLs for the splash privacy dialog. parseJson takes raw text and falls back to
 * defaults with the dialog off on blank or malformed input; otherwise it hands the parsed object
 * to fromJson. fromJson reads from the nested "platform" object when there is one, and from the
 * root otherwise. Each URL goes through readStringWithFallback, and readString turns missing, null
 * and whitespace values into an empty string so blank entries fall through to the next source.
 */
package com.telnorel.publishsdk.internal.splash;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 隐私协议配置。
 *
 * <p>当 {@code is_show_protocol=1} 时展示隐私协议弹窗。
 *
 * <p>URL 解析顺序：
 * <ol>
 *   <li>优先使用 platform 对象中的 {@code user_agreement_url} 等字段
 *   <li>其次使用 platform 对象中的 {@code new_*} 字段
 *   <li>最后使用默认兜底 URL
 * </ol>
 */
final class ProtocolConfig {

    /**
     * True only when is_show_protocol reads exactly "1" after trimming; the URL fields are never
     * null or blank because every path ends in a non-blank default.
     */
    private final boolean showProtocol;
    private final String userAgreementUrl;
    private final String privacyPolicyUrl;
    private final String childrenPolicyUrl;
    private final String thirdPartySharingUrl;

    private ProtocolConfig(
            boolean showProtocol,
            String userAgreementUrl,
            String privacyPolicyUrl,
            String childrenPolicyUrl,
            String thirdPartySharingUrl) {
        this.showProtocol = showProtocol;
        this.userAgreementUrl = userAgreementUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.childrenPolicyUrl = childrenPolicyUrl;
        this.thirdPartySharingUrl = thirdPartySharingUrl;
    }

    static ProtocolConfig parseJson(String json) {
        if (isBlank(json)) {
            return defaultConfig(false);
        }
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException ignored) {
            // Malformed JSON gives the same result as no input: the defaults, with the dialog
            // hidden.
            return defaultConfig(false);
        }
    }

    static ProtocolConfig fromJson(JSONObject root) {
        if (root == null) {
            return defaultConfig(false);
        }
        // Once a "platform" object exists, keys at the root are ignored entirely, including
        // is_show_protocol.
        JSONObject source = selectPlatformObject(root);
        // Numbers and strings both pass through readString, so 1 or " 1 " turn the dialog on,
        // while 1.0 or true do not because they render as different text.
        boolean isShow = "1".equals(readString(source, "is_show_protocol"));
        ProtocolConfig defaults = defaultConfig(isShow);
        // Example: {"platform":{"is_show_protocol":1,"new_privacy_protocol":"p"}} gives
        // showProtocol true, privacy URL "p" and the defaults for the other three URLs.
        return new ProtocolConfig(
                isShow,
                readStringWithFallback(source, "user_agreement_url", "new_policy_protocol", defaults.userAgreementUrl),
                readStringWithFallback(source, "privacy_policy_url", "new_privacy_protocol", defaults.privacyPolicyUrl),
                readStringWithFallback(source, "children_privacy_policy_url", "new_children_protocol", defaults.childrenPolicyUrl),
                readStringWithFallback(source, "third_party_sharing_url", "new_third_protocol", defaults.thirdPartySharingUrl));
    }

    // =====================================================================
    // Default / parse helpers
    // =====================================================================

    private static ProtocolConfig defaultConfig(boolean showProtocol) {
        return new ProtocolConfig(
                showProtocol,
                "https://portal.example/about/user",
                "https://portal.example/about/privacy",
                "https://portal.example/about/child",
                "https://portal.example/about/share");
    }

    private static String readString(JSONObject json, String key) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return "";
        }
        Object value = json.opt(key);
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        // Non-string values are converted to text, so a number or a nested object comes back as
        // its string form.
        return String.valueOf(value).trim();
    }

    private static String readStringWithFallback(
            JSONObject json, String key, String fallbackKey, String defValue) {
        String value = readString(json, key);
        // A primary key that is present but blank still lets the fallback key be consulted.
        if (!isBlank(value)) return value;
        value = readString(json, fallbackKey);
        return isBlank(value) ? defValue : value;
    }

    private static JSONObject selectPlatformObject(JSONObject root) {
        JSONObject platform = root.optJSONObject("platform");
        // optJSONObject gives null when "platform" is missing or is not an object (for example a
        // string), and the root is used then.
        return platform != null ? platform : root;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    // =====================================================================
    // Getters
    // =====================================================================

    boolean isShowProtocol() {
        return showProtocol;
    }

    String getUserAgreementUrl() {
        return userAgreementUrl;
    }

    String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    String getChildrenPolicyUrl() {
        return childrenPolicyUrl;
    }

    String getThirdPartySharingUrl() {
        return thirdPartySharingUrl;
    }
}
