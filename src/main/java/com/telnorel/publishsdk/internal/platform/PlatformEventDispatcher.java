/*
 * Turns platform results into events on the shared EventDispatcher, with errors, users, role
 * actions and anti-addiction status converted to maps through ResultMaps. Most methods only
 * dispatch. Login success also stores the result in the LoginSession and passes the user to the
 * OnlineTimeTracker, and account-switch logout clears the session. handleLoginError chooses
 * between one automatic relogin and a reported failure.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.api.YGPlatformAction;
import com.telnorel.publishsdk.internal.core.EventDispatcher;
import com.telnorel.publishsdk.model.YGAntiAddictionStatus;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGLoginVerify;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

public final class PlatformEventDispatcher {

    private final LoginSession loginSession;
    private final OnlineTimeTracker loginListener;

    public PlatformEventDispatcher(LoginSession loginSession, OnlineTimeTracker loginListener) {
        this.loginSession = loginSession;
        this.loginListener = loginListener;
    }

    /**
     * Runs initAction after the event, and only when init was not called explicitly. The returned
     * boolean mirrors the outcome, as dispatchInitFailure returns false.
     */
    public boolean dispatchInitSuccess(boolean explicitInitCalled, Runnable initAction) {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.INIT_SUCCESS, null);
        if (!explicitInitCalled && initAction != null) {
            initAction.run();
        }
        return true;
    }

    public boolean dispatchInitFailure(YGError error) {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.INIT_FAILURE, ResultMaps.errorToMap(error));
        return false;
    }

    public void dispatchLoginSuccess(YGLoginVerify loginVerify) {
        // The session is updated first, so that the tracker and the event payload both read the
        // new user; each getCurrentUser call builds its own object.
        loginSession.setLoginVerify(loginVerify);
        if (loginListener != null) {
            loginListener.setUser(loginSession.getCurrentUser());
        }
        EventDispatcher.getInstance().dispatch(YGPlatformAction.LOGIN_SUCCESS, ResultMaps.userToMap(loginSession.getCurrentUser()));
    }

    public void dispatchLoginFailure(YGError error) {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.LOGIN_FAILURE, ResultMaps.errorToMap(error));
    }

    public void dispatchRoleUpdateSuccess(YGRoleInfo roleInfo, YGRoleAction action) {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.ROLE_UPDATE_SUCCESS, ResultMaps.roleActionMap(roleInfo, action));
    }

    public void dispatchRoleUpdateFailure(YGError error, YGRoleAction action) {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.ROLE_UPDATE_FAILURE, ResultMaps.errorRoleActionMap(error, action));
    }

    public void dispatchPaySuccess() {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.PAY_SUCCESS, null);
    }

    public void dispatchPayFailure(YGError error) {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.PAY_FAILURE, ResultMaps.errorToMap(error));
    }

    public void dispatchExitFromPlatform() {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.EXIT_FROM_PLATFORM, null);
    }

    public void dispatchExitFromGame() {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.EXIT_FROM_GAME, null);
    }

    public void dispatchAccountSwitchLogout(Runnable clearUserAction) {
        // The session is cleared before the caller's action and before the event, so by the time
        // listeners hear the event no user is logged in.
        loginSession.clear();
        if (clearUserAction != null) {
            clearUserAction.run();
        }
        EventDispatcher.getInstance().dispatch(YGPlatformAction.ACCOUNT_SWITCH_LOGOUT_SUCCESS, null);
    }

    public void dispatchAccountSwitchFailure(YGError error) {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.ACCOUNT_SWITCH_FAILURE, ResultMaps.errorToMap(error));
    }

    public void dispatchAntiAddictionSuccess(YGAntiAddictionStatus status) {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.ANTI_ADDICTION_QUERY_SUCCESS, ResultMaps.antiAddictionResult(status));
    }

    public void dispatchAntiAddictionQueryFailure(YGError error) {
        EventDispatcher.getInstance().dispatch(YGPlatformAction.ANTI_ADDICTION_QUERY_FAILURE, ResultMaps.errorToMap(error));
    }

    public boolean handleLoginError(YGError error, Runnable reloginAction) {
        // A granted relogin with a non-null action returns true and reports no failure. With a
        // null action the single relogin allowance is still used up, and the error is reported
        // below.
        if (loginSession.tryRelogin(error)) {
            if (reloginAction != null) {
                reloginAction.run();
                return true;
            }
        }
        // Example: a first token-timeout with an action triggers a relogin. A second one resets
        // the tracker, dispatches LOGIN_FAILURE and returns false.
        if (error != null && error.getCode() == YGLoginVerify.LOGIN_TOKEN_TIME_OUT && loginListener != null) {
            loginListener.reset();
        }
        dispatchLoginFailure(error);
        return false;
    }
}
