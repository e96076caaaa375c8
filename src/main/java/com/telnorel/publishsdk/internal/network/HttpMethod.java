/*
 * The two HTTP verbs a request can be sent with.
 */
package com.telnorel.publishsdk.internal.network;

/**
 * HTTP 请求方法.
 */
public enum HttpMethod {
    GET, POST
}
