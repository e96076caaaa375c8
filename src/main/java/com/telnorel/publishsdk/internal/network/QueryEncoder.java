/*
 * Turns a parameter map into application/x-www-form-urlencoded text and appends it to a URL. Keys
 * and values go through URLEncoder with UTF-8, so a space becomes "+" and "&" becomes "%26".
 */
package com.telnorel.publishsdk.internal.network;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL query 编码工具.
 */
final class QueryEncoder {

    /** 拼接 query 到 URL */
    static String appendQuery(HttpMethod method, String url, Map<String, String> params) {
        String q = toQueryString(params);
        // Empty or null parameters leave the URL unchanged, and a null URL becomes "".
        if (q.length() == 0) return url == null ? "" : url;
        StringBuilder sb = new StringBuilder(url == null ? "" : url);
        // Example: "a?x=1" with {y=2} gives "a?x=1&y=2", and "a" gives "a?y=2".
        sb.append(url != null && url.contains("?") ? '&' : '?');
        sb.append(q);
        return sb.toString();
    }

    /** URL 编码(UTF-8) */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException ignored) {
            // Falls back to the raw text.
            return s == null ? "" : s;
        }
    }

    /** 构造 form urlencoded string: k1=v1&k2=v2 */
    static String toQueryString(Map<String, String> params) {
        if (params == null || params.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null keys are skipped, and a null value is sent as "k=".
            if (e.getKey() == null) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(urlEncode(e.getKey()));
            sb.append('=');
            sb.append(urlEncode(e.getValue() == null ? "" : e.getValue()));
        }
        return sb.toString();
    }
}
