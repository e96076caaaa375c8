/*
 * Holds one HTTP request's method, URL and callback, the business parameters, the signed
 * parameters actually sent, and changing status: response text, cancel and retry flags. Both
 * parameter maps are stored as copies with null keys dropped and null values turned into "", and
 * the getters return copies. Status fields are volatile and tryClaim uses an atomic
 * compare-and-set, so they can be read and set from different threads.
 */
package com.telnorel.publishsdk.internal.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HTTP 请求描述对象 — 由 {@link RequestFactory#create} 创建.
 *
 * <p>关键字段:
 * <ul>
 *   <li>{@link #method}: GET / POST</li>
 *   <li>{@link #url}: 请求 URL</li>
 *   <li>{@link #params}: 业务参数 Map</li>
 *   <li>{@link #signedParams}: 发送前签名参数</li>
 *   <li>{@link #callback}: 响应回调</li>
 * </ul>
 */
public final class Request {

    private final HttpMethod method;
    private final String url;
    private final ResponseCallback callback;
    private volatile Map<String,String> params;
    private volatile Map<String,String> signedParams;

    /**
     * Once set to true it is never cleared; reset leaves it as it is.
     */
    private final AtomicBoolean claimed = new AtomicBoolean(false);

    private volatile String responseText;
    private volatile boolean cancelled;
    private volatile boolean retrying;

    public Request(HttpMethod method, String url, Map<String,String> params, ResponseCallback callback) {
        this.method = method;
        this.url = url;
        this.params = copyParams(params);
        this.callback = callback;
        // 构造时发送参数默认为业务参数的拷贝
        this.signedParams = new LinkedHashMap<String,String>(this.params);
    }

    private static Map<String,String> copyParams(Map<String,String> src) {
        Map<String,String> dst = new LinkedHashMap<String,String>();
        if (src == null) return dst;
        for (Map.Entry<String,String> e : src.entrySet()) {
            if (e.getKey() == null) continue;
            dst.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return dst;
    }

    /** 标记取消 */
    public void cancel() { this.cancelled = true; }

    public void setResponseText(String responseText) { this.responseText = responseText; }

    public void setRetrying(boolean retrying) { this.retrying = retrying; }

    /** 清空响应与重试标记 */
    public void reset() { this.responseText = null; this.retrying = false;}

    public void setSignedParams(Map<String,String> sendParams) {
        // Passing null clears the signed map, and getSendParams then falls back to the business
        // parameters.
        this.signedParams = sendParams == null ? null : copyParams(sendParams);
    }

    /** 替换业务参数 */
    void setParams(Map<String,String> params) {
        this.params = copyParams(params);
    }

    // ======== getter ========

    public ResponseCallback getCallback() { return callback; }
    public String getResponseText() { return responseText; }
    public HttpMethod getMethod() { return method; }

    /** 返回业务参数的防御性拷贝 */
    public Map<String,String> getParams() { return new LinkedHashMap<String,String>(params); }
    public String getUrl() { return url; }

    public boolean isCancelled() { return cancelled; }
    public boolean isRetrying() { return retrying; }

    public Map<String,String> getSendParams() {
        return signedParams == null ? getParams() : new LinkedHashMap<String,String>(signedParams);
    }

    /** 单条执行保护: 只有第一次调用返回 true */
    boolean tryClaim() { return claimed.compareAndSet(false, true); }
}
