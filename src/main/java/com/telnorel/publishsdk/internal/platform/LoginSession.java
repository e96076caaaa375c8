/*
 * Holds the latest login verification and its user, plus a flag that limits automatic relogin;
 * both setLoginVerify and clear reset that flag.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGLoginVerify;
import com.telnorel.publishsdk.model.YGUser;

public final class LoginSession {
    private YGLoginVerify loginVerify;
    private YGUser currentUser;
    private boolean reloginHandled;

    public void setLoginVerify(YGLoginVerify loginVerify) {
        this.loginVerify = loginVerify;
        this.currentUser = loginVerify == null ? null : loginVerify.getUser();
        this.reloginHandled = false;
    }

    /**
     * Builds a new YGUser from the stored one on each call, or returns null when none is stored.
     */
    public YGUser getCurrentUser() {
        YGUser user = currentUser;
        return user == null ? null : new YGUser(user);
    }

    public boolean isLoggedIn() {
        YGUser user = currentUser;
        // Assumes the stored user's id is non-null; an empty id counts as logged out.
        return user != null && user.getUserId().length() > 0;
    }

    /**
     * Limited only when the anti-addiction status is 1 and the real-name status is 0.
     */
    public boolean isAntiAddictionLimited() {
        return loginVerify != null
                && loginVerify.getAntiAddictionStatus() == 1
                && loginVerify.getRealNameStatus() == 0;
    }

    public boolean isLoggedInAndLimited() {
        return isLoggedIn() && isAntiAddictionLimited();
    }

    // Allows a single automatic relogin per login for code 30000.
    public boolean tryRelogin(YGError error) {
        if (error == null) {
            return false;
        }
        if (error.getCode() != YGLoginVerify.LOGIN_TOKEN_TIME_OUT) {
            return false;
        }
        if (reloginHandled) {
            return false;
        }
        reloginHandled = true;
        return true;
    }

    public void clear() {
        loginVerify = null;
        currentUser = null;
        reloginHandled = false;
    }
}
