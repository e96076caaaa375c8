/*
 * Reads the channel role signature from a role info and returns an empty string instead when the
 * role info is null.
 */
package com.telnorel.publishsdk.channel;

import com.telnorel.publishsdk.model.YGRoleInfo;

/**
 * 读取 YGRoleInfo 渠道签名的支持类。
 */
public final class YGChannelRoleInfoSupport {

    private YGChannelRoleInfoSupport() {
    }

    public static String getChannelRoleSign(YGRoleInfo roleInfo) {
        return roleInfo == null ? "" : roleInfo.getChannelRoleSign();
    }
}
