package com.telnorel.publishsdk.internal.network;

import com.telnorel.publishsdk.channel.YGChannelPlugin;
import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.core.PluginFacade;
import com.telnorel.publishsdk.internal.core.SdkContext;

import java.util.Map;

/**
 * HTTP 请求门面.
 *
 * <ul>
 *   <li>{@link #request}: 按相对路径拼出完整 URL, 追加默认参数并签名后发送</li>
 *   <li>{@link #create}: 使用完整 URL, 可选是否追加默认参数, 签名后发送</li>
 * </ul>
 *
 * <p>每次请求会通过 {@link YGLog#d(String, Map)} 按 tag 打印请求参数：
 * <ul>
 *   <li>{@code [YGSDK][Network] business params} — 业务参数</li>
 *   <li>{@code [YGSDK][Network] params before encryption} — 追加默认参数并签名后的参数</li>
 * </ul>
 * </p>
 */
public final class RequestFactory {

    private static RequestExecutor executor = new HttpDispatcher.HttpUrlTransport();

    static Request execute(HttpMethod method, String urlStr,
                           Map<String, String> params, ResponseCallback callback) {
        Request req = new Request(method, urlStr, params, callback);
        String serverPublicKey = getServerPublicKey();
        req.setSignedParams(params);
        HttpDispatcher.send(req, serverPublicKey, executor);
        return req;
    }

    /**
     * 组装参数并发起请求.
     *
     * @param method HTTP 方法(GET/POST)
     * @param urlStr 完整请求 URL
     * @param businessParams 业务参数
     * @param callback 响应回调
     * @param isAddDefaultReqParams 是否追加默认参数; 否则只写入 stime
     * @return HTTP 请求句柄
     */
    public static Request create(HttpMethod method, String urlStr,
                                 Map<String, String> businessParams, ResponseCallback callback,
                                 boolean isAddDefaultReqParams) {
        YGLog.d("[YGSDK][Network] business params", businessParams);
        ParamsBuilder pb = new ParamsBuilder(businessParams);
        if(isAddDefaultReqParams) {
            pb.addBaseParams();
        } else {
            pb.stampTime();
        }
        pb.sign();

        Map<String, String> enrichedParams = pb.getParams();
        YGLog.d("[YGSDK][Network] params before encryption", enrichedParams);

        return execute(method, urlStr, enrichedParams, callback);
    }

    /** 取服务端公钥: 优先 SDK 参数, 其次平台参数 */
    private static String getServerPublicKey() {
        SdkContext ctx = SdkContext.getInstance();
        String key = ctx.getParam("serverPublicKey");
        if (key.trim().length() > 0) return key;
        Object platformKey = ctx.getPlatformParams().get("serverPublicKey");
        return platformKey == null ? "" : String.valueOf(platformKey);
    }

    /** 拼出 baseUrl/shortName/relativeUrl/platformKey */
    private static String buildUrl(String relativeUrl) {
        SdkContext ctx = SdkContext.getInstance();
        String base = ctx.getApiBaseUrl();
        if (!base.endsWith("/")) base += "/";

        String shortName = ctx.getAppInfo() == null ? "" : ctx.getAppInfo().getShortName();

        YGChannelPlugin plugin = PluginFacade.getInstance().getChannelPlugin();
        String pluginCode = plugin != null ? plugin.getPlatformKey() : "";
        return base + shortName + "/" + relativeUrl + "/" + pluginCode;
    }

    public static Request request(HttpMethod method, String relativeUrl,
                                  Map<String, String> params, ResponseCallback callback) {
        return create(method, buildUrl(relativeUrl), params, callback, true);
    }
}
