/*
 * Parses a JSON command string sent by page script, reads its "action" and calls the matching
 * CommandListener method. The three navigation actions run on any page. "pay" and
 * "onActivityPopupReady" first get the page URL from UrlProvider at call time and run only if
 * TrustedUrlPolicy accepts it as an HTTPS URL on a trusted host. Parameters are taken from
 * "param", then "params", then the whole command, and converted to a map by ParamParser. Unknown
 * actions, refused checks and parse errors all return false.
 */
package com.telnorel.publishsdk.internal.web;

import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.core.ParamParser;
import com.telnorel.publishsdk.model.YGPayInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * H5 JS Bridge 命令处理器
 * <p>
 * 检测 action 字段后分发给 {@link CommandListener}。
 * 支付与活动弹窗命令只在 {@link TrustedUrlPolicy} 认可的页面上处理。
 */
final class JsCommandHandler {

    /**
     * 命令回调接口
     */
    public interface CommandListener {

        /**
         * 关闭 WebView（action: closeWebview）
         */
        void closeWebview();

        /**
         * 唤起支付（action: pay）
         *
         * @param info 解析后的支付参数
         */
        void pay(YGPayInfo info);

        /**
         * H5 活动弹窗渲染完成（action: onActivityPopupReady）
         *
         * @param params H5 回传参数
         */
        void onActivityPopupReady(Map<String, Object> params);

        /**
         * 应用切前台时关闭 WebView（action: closeWebviewWhenApplicationWillEnterForeground）
         */
        void closeWhenForeground();

        /**
         * 返回游戏（action: backGame）
         */
        void backGame();
    }

    /**
     * Gives the URL of the page loaded right now; it is read on each gated command, not stored
     * when the handler is built.
     */
    public interface UrlProvider {
        String currentUrl();
    }

    /** 可信页面URL提供者，用于限制高权限命令 */
    private final UrlProvider urlProvider;

    /** WebView URL信任策略，复用 sdkParams 中的可信域名配置 */
    private final TrustedUrlPolicy policy;

    /**
     * 创建命令处理器
     */
    public JsCommandHandler() {
        // With no UrlProvider the page URL is "", which has no https scheme, so a handler built
        // this way refuses every pay and onActivityPopupReady command.
        this(new TrustedUrlPolicy(), null);
    }

    public JsCommandHandler(TrustedUrlPolicy policy, UrlProvider urlProvider) {
        // A null policy is replaced so the gated branches never dereference null; a null provider
        // is kept and handled in currentUrl.
        this.policy = policy == null ? new TrustedUrlPolicy() : policy;
        this.urlProvider = urlProvider;
    }

    /**
     * 处理 JS 传来的 JSON 命令字符串
     *
     * @param json     JSON 格式命令字符串，如 {@code {"action":"pay","params":{...}}}
     * @param listener 命令回调监听器
     * @return true 表示已处理该命令，false 表示未处理
     */
    public boolean handle(String json, CommandListener listener) {
        // With empty input or no listener nothing can be dispatched, so the call returns false
        // without parsing.
        if (json == null || json.length() == 0 || listener == null) {
            return false;
        }
        try {
            // Malformed JSON throws here and ends in the catch below, giving false.
            JSONObject obj = new JSONObject(json);
            String action = readAction(obj);

            if ("backGame".equals(action)) {
                listener.backGame();
                return true;
            }
            if ("closeWebview".equals(action)) {
                listener.closeWebview();
                return true;
            }
            if ("closeWebviewWhenApplicationWillEnterForeground".equals(action)) {
                listener.closeWhenForeground();
                return true;
            }
            if ("pay".equals(action)) {
                // A refused pay returns false before YGPayInfo is built or the listener is called.
                if (!policy.isAllowedUrl(currentUrl())) {
                    return false;
                }
                // For example {"action":"pay","params":{"a":1}} builds YGPayInfo from the map
                // {a=1}.
                YGPayInfo info = new YGPayInfo(readParams(obj));
                listener.pay(info);
                return true;
            }
            if ("onActivityPopupReady".equals(action)) {
                if (!policy.isTrustedSecureUrl(currentUrl())) {
                    return false;
                }
                listener.onActivityPopupReady(readParams(obj));
                return true;
            }
        } catch (Exception e) {
            // Any exception, including one thrown by a listener method, is logged and the call
            // returns false.
            YGLog.w("H5命令解析失败: " + e.getMessage());
        }
        return false;
    }

    /** 返回当前页面URL */
    private String currentUrl() {
        return urlProvider == null ? "" : urlProvider.currentUrl();
    }

    /**
     * 读取命令的 action 字段。
     */
    private String readAction(JSONObject obj) {
        // A missing action yields "", which matches no branch, so handle returns false.
        return obj.optString("action", "");
    }

    /** 依次读取 param、params，均缺失时使用整个命令对象 */
    private Map<String, Object> readParams(JSONObject obj) {
        JSONObject params = obj.optJSONObject("param");
        if (params == null) {
            params = obj.optJSONObject("params");
        }
        // If neither key holds a JSON object, for example when both are absent or hold strings,
        // the whole command becomes the map, including its "action" entry.
        return ParamParser.toMap(params == null ? obj : params);
    }
}
