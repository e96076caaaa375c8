/*
 * Error value pairing an integer code with a message; it cannot change after construction and can
 * be exported as a two-entry map.
 */
package com.telnorel.publishsdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 错误模型。
 */
public class YGError extends YGEntityBase {

    private final int code;
    private final String message;

    public YGError(int code, String message) {
        this.code = code;
        // A null message is stored as an empty string, so getMessage and toMap never yield null.
        this.message = (message == null) ? "" : message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("code", code);
        map.put("message", message);
        return map;
    }
}
