package com.telnorel.publishsdk.internal.network;

import java.util.Map;

/**
 * 请求执行器.
 */
interface RequestExecutor {

    /**
     * 发起请求.
     *
     * @param fixedUrl 请求 URL
     * @param method GET/POST
     * @param params 请求参数
     * @return 响应文本
     */
    String execute(HttpMethod method, String fixedUrl, Map<String, String> params);
}
