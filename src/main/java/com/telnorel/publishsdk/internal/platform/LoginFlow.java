/*
 * Runs one login request and delivers at most one outcome to the caller. login posts the params to
 * the "login" endpoint, and the network callback routes into onResponse or onFailure. Those either
 * report success, hand a platform-protect result to the verify callback, or show a dialog through
 * FailureDialogPresenter whose actions later report the error or retry once. Three flags guarded
 * by the instance lock hold the shared state: cancelled stops everything, completed is set by
 * tryComplete before any callback fires, and retryPending limits the flow to a single retry.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.language.LocalizedStrings;
import com.telnorel.publishsdk.internal.network.HttpMethod;
import com.telnorel.publishsdk.internal.network.RequestFactory;
import com.telnorel.publishsdk.internal.network.ResponseCallback;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGLoginVerify;
import com.telnorel.publishsdk.model.YGPlatformError;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LoginFlow {
    /**
     * Snapshot of the caller's map taken in the constructor, so later changes by the caller do not
     * alter the first request or a retry.
     */
    private final Map<String, String> params;
    private final LoginCallback callback;
    private final VerifyCallback verifyCallback;
    private final PlatformNavigator navigator;
    private final FailureDialogPresenter dialogPresenter;
    private boolean retryPending;
    private boolean cancelled;
    private boolean completed;

    public interface LoginCallback {
        void onVerified(YGLoginVerify verify);
        void onError(YGError error);
    }

    public interface VerifyCallback {
        void onVerified(YGLoginVerify verify);
    }

    public LoginFlow(Map<String, String> params, LoginCallback callback, VerifyCallback verifyCallback) {
        this(params, callback, verifyCallback, new PlatformNavigator());
    }

    /**
     * Package-private so a different navigator can be supplied. A null navigator falls back to a
     * new default, and the dialog presenter is built on that same navigator.
     */
    LoginFlow(Map<String, String> params, LoginCallback callback, VerifyCallback verifyCallback, PlatformNavigator navigator) {
        this.params = copyParams(params);
        this.callback = callback;
        this.verifyCallback = verifyCallback;
        this.navigator = navigator == null ? new PlatformNavigator() : navigator;
        this.dialogPresenter = new FailureDialogPresenter(this.navigator);
    }

    public void login() {
        // After cancel, or once an outcome has been delivered, a call sends nothing; this includes
        // a retry.
        if (!isActive()) {
            return;
        }
        RequestFactory.request(HttpMethod.POST, "login", params, new ResponseCallback() {
            @Override
            public void onSuccess(String responseText) {
                onResponse(responseText);
            }

            @Override
            public void onFailure(int code, String message) {
                LoginFlow.this.onFailure(code, message);
            }
        });
    }

    public synchronized void cancel() {
        cancelled = true;
    }

    void onResponse(String responseText) {
        if (!isActive()) {
            return;
        }
        YGLoginVerify verify = new YGLoginVerify(responseText);
        // A success code alone is not enough. Without a valid user the result becomes a
        // login-failure error with a localized message, which is shown and then reported.
        if (verify.isSuccess() && verify.hasValidUser()) {
            notifySuccess(verify);
            return;
        }
        YGError error;
        if (verify.isSuccess()) {
            error = new YGError(YGPlatformError.ERROR_CODE_LOGIN_FAILURE,
                    LocalizedStrings.getInstance().getString("login_verify_incomplete"));
        } else if (verify.getCode() == YGLoginVerify.LOGIN_PLATFORM_PROTECT) {
            // When a verify callback was supplied, the platform-protect code goes to it instead of
            // onError. tryComplete still claims the single outcome, so a later error cannot also
            // fire.
            if (verifyCallback == null) {
                error = new YGError(verify.getCode(), verify.getMessage());
            } else {
                if (tryComplete()) {
                    verifyCallback.onVerified(verify);
                }
                return;
            }
        } else {
            final YGError failure = new YGError(verify.getCode(), verify.getMessage());
            // A token timeout is reported at once, with no dialog.
            if (verify.getCode() == YGLoginVerify.LOGIN_TOKEN_TIME_OUT) {
                notifyError(failure);
                return;
            }
            // Other failures wait for the dialog. The first action reports the error and, for
            // LOGIN_LIMIT only, also runs the navigator's exit task; the second action only
            // reports it.
            dialogPresenter.showLoginFailure(verify, new Runnable() {
                @Override
                public void run() {
                    if (failure.getCode() == YGLoginVerify.LOGIN_LIMIT) {
                        notifyErrorAndRelease(failure);
                    } else {
                        notifyError(failure);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    notifyError(failure);
                }
            });
            return;
        }
        // Reached only from the incomplete-verify case and the protect case without a verify
        // callback. The message is shown and reported immediately, with no user choice.
        dialogPresenter.showErrorMessage(error);
        notifyError(error);
    }

    void onFailure(int code, String message) {
        if (!isActive()) {
            return;
        }
        final YGError error = new YGError(code, message);
        // The first transport failure offers a retry. If a retry was already scheduled, a second
        // failure is shown and reported directly, so at most two requests go out per flow.
        if (!isRetryPending()) {
            dialogPresenter.showRetryError(error, new Runnable() {
                @Override
                public void run() {
                    scheduleRetry();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    notifyError(error);
                }
            });
            return;
        }
        dialogPresenter.showErrorMessage(error);
        notifyError(error);
    }

    private void notifySuccess(YGLoginVerify verify) {
        if (tryComplete()) {
            callback.onVerified(verify);
        }
    }

    /**
     * retryPending is set under the lock, but login runs after the lock is released, so the
     * request is not issued while holding the monitor. A cancelled or finished flow, or a second
     * call, does nothing.
     */
    private void scheduleRetry() {
        synchronized (this) {
            if (cancelled || completed || retryPending) {
                return;
            }
            retryPending = true;
        }
        login();
    }

    private void notifyError(YGError error) {
        if (tryComplete()) {
            callback.onError(error);
        }
    }

    private void notifyErrorAndRelease(YGError error) {
        if (!tryComplete()) {
            return;
        }
        // The exit task is obtained before the callback and run in finally, so it still runs if
        // onError throws.
        Runnable exitTask = navigator.createExitTask();
        try {
            callback.onError(error);
        } finally {
            if (exitTask != null) {
                exitTask.run();
            }
        }
    }

    /**
     * Single gate for every outcome: the first caller flips completed and gets true. Later calls,
     * and any call after cancel, get false, so callbacks fire at most once.
     */
    private synchronized boolean tryComplete() {
        if (cancelled || completed) {
            return false;
        }
        completed = true;
        return true;
    }

    private synchronized boolean isRetryPending() {
        return retryPending;
    }

    private synchronized boolean isActive() {
        return !cancelled && !completed;
    }

    /**
     * Drops entries with null keys and turns null values into empty strings; LinkedHashMap keeps
     * the caller's order. A null source yields an empty map.
     */
    private static Map<String, String> copyParams(Map<String, String> source) {
        Map<String, String> copy = new LinkedHashMap<String, String>();
        if (source == null) {
            return copy;
        }
        for (Map.Entry<String, String> entry : source.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            copy.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return copy;
    }
}
