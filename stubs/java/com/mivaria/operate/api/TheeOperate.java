package com.mivaria.operate.api;

import android.app.Activity;

import com.mivaria.operate.support.AlLog;

import java.util.UUID;

/**
 * Stand-in for the channel's sign-in and billing SDK (not rebuilt): init succeeds; login signs in
 * a new account with a token that it issues; logout ends the session and tells the user listener;
 * recharge answers unpaid; sendRoleInfo keeps the role; destroy ends the session.
 */
public final class TheeOperate {
    private static TheeUserListener userListener;
    private static TheeOptions options;
    private static TheeUser user;
    private static TheeRoleInfo roleInfo;
    private static int accounts;

    private TheeOperate() {
    }

    public static void setUserListener(TheeUserListener listener) {
        userListener = listener;
    }

    public static void init(Activity activity, TheeOptions theeOptions, TheeListener listener) {
        options = theeOptions;
        listener.onResult(true, 0, "");
    }

    public static boolean isLogin() {
        return user != null;
    }

    public static TheeUser getUser() {
        return user;
    }

    public static void login(Activity activity, TheeDataListener<TheeUser> listener) {
        user = new TheeUser("thee" + (++accounts), UUID.randomUUID().toString().replace("-", ""));
        AlLog.v("login account=" + user.getAccount());
        listener.onResult(true, 0, "", user);
    }

    public static void logout() {
        user = null;
        if (userListener != null) {
            userListener.onLogout();
        }
    }

    public static void recharge(Activity activity, TheeOrder order, TheeListener listener) {
        AlLog.v("recharge order=" + order.orderId + " amount=" + order.amount);
        listener.onResult(false, 21, "unpaid");
    }

    public static void sendRoleInfo(TheeRoleInfo info) {
        roleInfo = info;
    }

    public static void destroy(Activity activity) {
        user = null;
        roleInfo = null;
    }
}
