/*
 * Looks up UI text by key, layering strings from a per-language JSON asset over a built-in Chinese
 * table. The language comes from SdkContext, either pushed by setLanguage during SdkContext.init
 * or pulled lazily by getString through reload. Every public method is synchronized on the
 * singleton, so a lookup never sees the override map half rebuilt. A language with no readable
 * file falls back to the zh-CN file; a missing key falls back to the built-in text, then to the
 * key itself.
 */
package com.telnorel.publishsdk.internal.language;

import android.content.Context;

import com.telnorel.publishsdk.internal.core.ParamParser;
import com.telnorel.publishsdk.internal.core.SdkContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK 内置文案与 assets 语言包合并后的文本查表器。
 */
public final class LocalizedStrings {
    private static final LocalizedStrings INSTANCE = new LocalizedStrings();

    /**
     * Filled only by the constructor and read afterwards; it is the last source consulted before
     * the key itself.
     */
    private final Map<String, String> builtinStrings = new HashMap<String, String>();
    /**
     * After setLanguage it holds the built-in entries with the file's entries on top; it stays
     * empty before the first setLanguage, so getString then uses builtinStrings.
     */
    private final Map<String, String> overrideStrings = new LinkedHashMap<String, String>();
    /**
     * Empty until a language file has been read, since normalizeLanguage never returns an empty
     * code.
     */
    private String currentLanguage = "";

    private LocalizedStrings() {
        builtinStrings.put("hint", "提示");
        builtinStrings.put("confirm", "确定");
        builtinStrings.put("cancel", "取消");
        builtinStrings.put("retry", "重试");
        builtinStrings.put("continue_the_game", "继续游戏");
        builtinStrings.put("loading", "加载中");
        builtinStrings.put("buy", "购买");
        builtinStrings.put("init_failure", "初始化失败");
        builtinStrings.put("login_failure", "登录失败");
        builtinStrings.put("login_verify_incomplete", "登录校验返回用户信息不完整");
        builtinStrings.put("account_switch_failure", "账号切换失败");
        builtinStrings.put("pay_failure", "支付失败");
        builtinStrings.put("unsupported_extension", "不支持扩展能力");
        builtinStrings.put("not_login_role", "还未登录成功");
        builtinStrings.put("not_login_pay", "未登录状态不能支付");
        builtinStrings.put("not_login_anti_addiction", "未登录状态不能查询防沉迷");
        builtinStrings.put("portal_error_login_required", "请先登录");
        builtinStrings.put("portal_error_missing_role_info", "请先创建角色或进入游戏");
        builtinStrings.put("portal_error_missing_user_info", "缺少用户ID");
        builtinStrings.put("portal_error_missing_login_token", "缺少登录token");
        builtinStrings.put("portal_error_missing_activity_token", "缺少活动token");
        builtinStrings.put("portal_error_missing_role_id", "缺少角色ID");
        builtinStrings.put("portal_error_missing_zone_id", "缺少区服ID");
        builtinStrings.put("portal_error_missing_role_name", "缺少角色名");
        builtinStrings.put("web_open_failed", "打开页面失败");
        builtinStrings.put("web_activity_load_failed_title", "活动页面打不开");
        builtinStrings.put("web_activity_load_failed_message", "网络或服务暂时异常，请稍后重试");
        builtinStrings.put("web_activity_debug_info", "排查信息");
        builtinStrings.put("web_activity_retry", "重试");
        builtinStrings.put("web_activity_close", "关闭");
        builtinStrings.put("network_failure", "网络请求失败");
    }

    public static LocalizedStrings getInstance() {
        return INSTANCE;
    }

    public synchronized String getString(String key) {
        // Reads the language file on first use; while no file can be read, every call retries,
        // including the asset read.
        if (currentLanguage.length() == 0) {
            reload();
        }
        String value = overrideStrings.get(key);
        if (value == null) {
            value = builtinStrings.get(key);
        }
        // Unknown keys come back unchanged, so getString("foo") returns "foo".
        return value == null ? key : value;
    }

    public synchronized void reload() {
        // Re-reads the file only when the language is unmarked or has changed, because of the
        // equality check in setLanguage.
        setLanguage(SdkContext.getInstance().getLanguageCode());
    }

    /**
     * Does nothing when the normalized code equals the current one, so a language file that has
     * been read is not read again until the language changes.
     */
    public synchronized void setLanguage(String languageCode) {
        String safeLanguage = normalizeLanguage(languageCode);
        if (safeLanguage.equals(currentLanguage)) {
            return;
        }
        overrideStrings.clear();
        // Built-ins go in first so a file that defines only some keys overrides just those keys.
        overrideStrings.putAll(builtinStrings);
        Map<String, String> loaded = loadStringsWithFallback(safeLanguage);
        overrideStrings.putAll(loaded);
        // Nothing read (no context yet, or a failed read) leaves the language unmarked, so the
        // next request reads the file again.
        currentLanguage = loaded.isEmpty() ? "" : safeLanguage;
    }

    private Map<String, String> loadStrings(String languageCode) {
        Context context = SdkContext.getInstance().getContext();
        if (context == null) {
            return new LinkedHashMap<String, String>();
        }

        InputStream inputStream = null;
        try {
            // The file name uses the normalized code: "zh-cn" reads zh-CN.json, "en-US" reads
            // en.json, and "zh-tw" or "kr" are used as given.
            inputStream = context.getAssets().open("YGResources/lang/" + languageCode + ".json");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int read;
            while ((read = inputStream.read(tmp)) != -1) {
                buffer.write(tmp, 0, read);
            }
            JSONObject object = new JSONObject(buffer.toString("UTF-8"));
            Map<String, Object> raw = ParamParser.toMap(object);
            LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
            for (Map.Entry<String, Object> entry : raw.entrySet()) {
                // Values are turned into text with String.valueOf, so a JSON number 5 becomes "5".
                out.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return out;
        } catch (Exception ignored) {
            return new LinkedHashMap<String, String>();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                    // Best effort close.
                }
            }
        }
    }

    private Map<String, String> loadStringsWithFallback(String languageCode) {
        Map<String, String> strings = loadStrings(languageCode);
        if (!strings.isEmpty()) {
            return strings;
        }
        // When zh-CN text loads in place of, say, "th", setLanguage still marks "th" as current,
        // so the Chinese file is not read again until the language changes.
        return "zh-CN".equals(languageCode) ? strings : loadStrings("zh-CN");
    }

    /**
     * Blank gives "zh-CN"; zh-cn, zh_hans and zh-hans in any case give "zh-CN"; any code starting
     * with "en" in any case gives "en". Everything else is returned trimmed, with its case kept.
     */
    private String normalizeLanguage(String languageCode) {
        String code = languageCode == null ? "" : languageCode.trim();
        if (code.length() == 0) {
            return "zh-CN";
        }

        String lower = code.toLowerCase(Locale.US);
        if ("zh-cn".equals(lower) || "zh_hans".equals(lower) || "zh-hans".equals(lower)) {
            return "zh-CN";
        }
        if ("en-us".equals(lower) || "en_us".equals(lower) || lower.startsWith("en")) {
            return "en";
        }
        return code;
    }
}
