package com.telnorel.publishsdk.api;

/**
 * Events passed to YGPlatformEventHandler; each name matches a string constant in
 * YGPlatformEventNames.
 */
public enum YGPlatformAction {
    INIT_SUCCESS, // 初始化成功
    INIT_FAILURE, // 初始化失败
    LOGIN_SUCCESS, // 登录成功
    LOGIN_FAILURE, // 登录失败
    ACCOUNT_SWITCH_LOGOUT_SUCCESS, // 账号切换登出成功
    ACCOUNT_SWITCH_FAILURE, // 账号切换失败
    PAY_SUCCESS, // 支付成功
    PAY_FAILURE, // 支付失败
    ROLE_UPDATE_SUCCESS, // 上报数据成功
    ROLE_UPDATE_FAILURE, // 上报数据失败
    ANTI_ADDICTION_QUERY_SUCCESS, // 实名认证成功
    ANTI_ADDICTION_QUERY_FAILURE, // 实名认证失败
    EXIT_FROM_PLATFORM, // 平台退出
    EXIT_FROM_GAME // 游戏退出
}
