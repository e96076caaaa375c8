/*
 * Exposes every platform event name as a string constant. Each of the fourteen values is spelled
 * exactly like the matching YGPlatformAction constant, so callers that compare event names as
 * strings can use either one.
 */
package com.telnorel.publishsdk.api;

/**
 * 对外暴露的事件名字符串常量，与枚举 YGPlatformAction 的名称一一对应。
 */
public final class YGPlatformEventNames {

    /**
     * Keep each value identical to its enum constant's name, because renaming only one side breaks
     * the one-to-one match with YGPlatformAction.
     */
    public static final String INIT_SUCCESS = "INIT_SUCCESS";
    public static final String INIT_FAILURE = "INIT_FAILURE";
    public static final String LOGIN_SUCCESS = "LOGIN_SUCCESS";
    public static final String LOGIN_FAILURE = "LOGIN_FAILURE";
    public static final String ACCOUNT_SWITCH_LOGOUT_SUCCESS = "ACCOUNT_SWITCH_LOGOUT_SUCCESS";
    public static final String ACCOUNT_SWITCH_FAILURE = "ACCOUNT_SWITCH_FAILURE";
    public static final String PAY_SUCCESS = "PAY_SUCCESS";
    public static final String PAY_FAILURE = "PAY_FAILURE";
    public static final String ROLE_UPDATE_SUCCESS = "ROLE_UPDATE_SUCCESS";
    public static final String ROLE_UPDATE_FAILURE = "ROLE_UPDATE_FAILURE";
    public static final String ANTI_ADDICTION_QUERY_SUCCESS = "ANTI_ADDICTION_QUERY_SUCCESS";
    public static final String ANTI_ADDICTION_QUERY_FAILURE = "ANTI_ADDICTION_QUERY_FAILURE";
    public static final String EXIT_FROM_PLATFORM = "EXIT_FROM_PLATFORM";
    public static final String EXIT_FROM_GAME = "EXIT_FROM_GAME";

    /**
     * The private constructor stops instantiation; the class only holds constants.
     */
    private YGPlatformEventNames() {
    }
}
