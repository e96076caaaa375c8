/*
 * Enum of anti-addiction states, each carrying a fixed integer code from 0 to 4 that fromValue
 * maps back to its constant.
 */
package com.telnorel.publishsdk.model;

/**
 * 防沉迷状态
 */
public enum YGAntiAddictionStatus {

    /**
     * 无防沉迷
     */
    NONE(0),

    /**
     * 未成年
     */
    NONAGE(1),

    /**
     * 成年人
     */
    ADULT(2),

    /**
     * 8~16岁用户
     */
    BETWEEN_8_16(3),

    /**
     * 8岁以下
     */
    UNDER_EIGHT(4);

    private final int value;

    YGAntiAddictionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans values() in order; a code with no match, such as 7 or -1, yields NONE instead of null.
     */
    public static YGAntiAddictionStatus fromValue(int value) {
        for (YGAntiAddictionStatus s : values()) {
            if (s.value == value) return s;
        }
        return NONE;
    }
}
