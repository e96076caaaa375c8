/*
 * Handles login verify results that carry platform protection, and gates an action on the
 * session's anti-addiction state. handleVerify either shows a prompt or, when the prompt was
 * already handled, dispatches or reports the result directly. The prompt's three callbacks record
 * or clear a key in PromptKeyStore, then dispatch, open a URL or report an error. Every step
 * rechecks canContinue, so a caller that has moved on stops receiving results. Keys combine the
 * app, user, code, message and protect settings, so an identical result is not prompted again
 * unless the protect asks for a message box.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.core.SdkContext;
import com.telnorel.publishsdk.internal.language.LocalizedStrings;
import com.telnorel.publishsdk.model.YGAntiAddictionStatus;
import com.telnorel.publishsdk.model.YGAppInfo;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGLoginVerify;
import com.telnorel.publishsdk.model.YGPlatformError;
import com.telnorel.publishsdk.model.YGPlatformProtect;

/**
 * Routes platform login verification results into actionable callback outcomes.
 */
public final class LoginVerifyHandler {
    /**
     * canContinue defaults to true and is polled before each prompt callback and dispatch step. A
     * null callback is treated as always active.
     */
    public interface LoginCallback {
        void onVerified(YGLoginVerify verifyResult);

        default boolean canContinue() {
            return true;
        }

        void onCancelled(YGError error);

        void onError(YGError error);
    }

    private final LoginSession session;
    private final AntiAddictionListener statusListener;
    private final PlatformNavigator dialogs;

    public LoginVerifyHandler(LoginSession session,
                              AntiAddictionListener listener,
                              PlatformNavigator dialogs) {
        this.session = session;
        this.statusListener = listener;
        this.dialogs = dialogs == null ? new PlatformNavigator() : dialogs;
    }

    public void runIfAdult(Runnable action) {
        // When no user is logged in, the listener gets ERROR_CODE_NOT_LOGIN with localized text,
        // and the action does not run.
        if (!session.isLoggedIn()) {
            statusListener.onError(new YGPlatformError(
                    YGPlatformError.ERROR_CODE_NOT_LOGIN,
                    LocalizedStrings.getInstance().getString("not_login_anti_addiction")));
            return;
        }
        if (session.isAntiAddictionLimited()) {
            if (action != null) {
                action.run();
            }
            return;
        }
        statusListener.onAntiAddictionStatus(YGAntiAddictionStatus.ADULT);
    }

    public boolean handleVerify(final YGLoginVerify verifyResult,
                                final LoginCallback callback) {
        // Returning false tells the caller this handler did not take the result, either because
        // the code is not LOGIN_PLATFORM_PROTECT or because there is no protect object.
        if (verifyResult == null
                || verifyResult.getCode() != YGLoginVerify.LOGIN_PLATFORM_PROTECT) {
            return false;
        }
        final YGPlatformProtect protect = verifyResult.getPlatformProtect();
        if (protect == null) {
            return false;
        }
        // Returns true even though nothing is done, because the result is still claimed as a
        // protect result.
        if (!isActive(callback)) {
            return true;
        }
        if (needsProtectDialog(verifyResult)) {
            final String verifyKey = buildVerifyKey(verifyResult);
            // A null or whitespace-only message falls back to localized login_failure text. The
            // prompt key is still built from the raw message, not this fallback.
            String message = verifyResult.getMessage() == null
                    || verifyResult.getMessage().trim().length() == 0
                            ? LocalizedStrings.getInstance().getString("login_failure")
                            : verifyResult.getMessage();
            dialogs.showDialogWithCancelAction(
                    verifyResult.getTitle(),
                    message,
                    LocalizedStrings.getInstance().getString("cancel"),
                    LocalizedStrings.getInstance().getString("confirm"),
                    false,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Each callback rechecks isActive because the prompt may be answered
                            // after the caller has stopped waiting.
                            if (!isActive(callback)) {
                                return;
                            }
                            // The key is recorded before dispatching, so a later identical result
                            // skips the prompt unless the protect asks for a message box.
                            PromptKeyStore.getInstance().addKey(verifyKey);
                            dispatchVerify(verifyResult, protect, callback);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!isActive(callback)) {
                                return;
                            }
                            PromptKeyStore.getInstance().addKey(verifyKey);
                            handleProtectAction(verifyResult, protect, callback);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!isActive(callback)) {
                                return;
                            }
                            // Removing the key makes the same result prompt again the next time it
                            // arrives.
                            PromptKeyStore.getInstance().removeKey(verifyKey);
                            notifyError(verifyResult, callback);
                        }
                    });
        } else if (protect.getCancelAction() == YGPlatformProtect.CANCEL_ACTION_NONE) {
            dispatchVerify(
                    verifyResult, protect, callback);
        } else {
            notifyError(verifyResult, callback);
        }
        return true;
    }

    // A prompt already handled for this key is skipped unless the protect
    // explicitly asks for a message box.
    private boolean needsProtectDialog(YGLoginVerify verifyResult) {
        boolean notShownYet = !PromptKeyStore.getInstance().containsKey(
                buildVerifyKey(verifyResult));
        YGPlatformProtect protect =
                verifyResult.getPlatformProtect();
        // Example: a stored key with isShowMessageBox false yields false, and the same stored key
        // with isShowMessageBox true yields true.
        return (protect != null && protect.isShowMessageBox())
                || notShownYet;
    }

    private void dispatchVerify(YGLoginVerify verifyResult,
                                YGPlatformProtect protect,
                                LoginCallback callback) {
        if (!isActive(callback)) {
            return;
        }
        switch (protect.getCancelAction()) {
            case YGPlatformProtect.CANCEL_ACTION_NONE:
                if (callback != null) {
                    callback.onVerified(verifyResult);
                }
                return;
            case YGPlatformProtect.CANCEL_ACTION_EXIT_APP:
                // The exit task is created before the error is reported and run in finally, so it
                // still runs even if onError throws.
                final Runnable exitTask = dialogs.createExitTask();
                try {
                    notifyError(verifyResult, callback);
                } finally {
                    if (exitTask != null) {
                        exitTask.run();
                    }
                }
                return;
            default:
                // Re-login is reported through onCancelled with LOGIN_TOKEN_TIME_OUT and localized
                // login_failure text, not the verify result's own code.
                if (protect.getCancelAction() == YGPlatformProtect.CANCEL_ACTION_RE_LOGIN) {
                    if (callback != null) {
                        callback.onCancelled(new YGError(
                                YGLoginVerify.LOGIN_TOKEN_TIME_OUT,
                                LocalizedStrings.getInstance().getString("login_failure")));
                    }
                    return;
                }
                // Any other cancel action falls through to a plain error carrying the verify code
                // and message.
                notifyError(verifyResult, callback);
        }
    }

    private void handleProtectAction(YGLoginVerify verifyResult,
                                     YGPlatformProtect protect,
                                     LoginCallback callback) {
        if (!isActive(callback)) {
            return;
        }
        final Runnable openTask;
        // OPEN_TYPE_IN_APP selects the internal URL task, and any other open type uses the
        // external one. Both use the protect's download URL.
        if (verifyResult.getOpenType() == YGLoginVerify.OPEN_TYPE_IN_APP) {
            openTask = dialogs.createInternalUrlTask(
                    protect.getDownloadURL());
        } else {
            openTask = dialogs.createExternalUrlTask(
                    protect.getDownloadURL());
        }
        // As with exit, the open task runs in finally after the error is reported, even if onError
        // throws.
        try {
            notifyError(verifyResult, callback);
        } finally {
            if (openTask != null) {
                openTask.run();
            }
        }
    }

    private String buildVerifyKey(YGLoginVerify verifyResult) {
        YGAppInfo appInfo =
                SdkContext.getInstance().getAppInfo();
        // Example: short name g, user ids 5 and 9, code C, message m, cancel action A, URL U and
        // open type T give g:5:9:C:m:A:U:T. A null message appears as the text null, and without a
        // valid user the user part is anonymous.
        String appShortName = appInfo == null ? "" : appInfo.getShortName();
        String userKey = verifyResult.hasValidUser()
                ? verifyResult.getUser().getUserId() + ":"
                        + verifyResult.getUser().getPlatformUserId()
                : "anonymous";
        YGPlatformProtect protect =
                verifyResult.getPlatformProtect();
        String protectKey = protect == null
                ? ""
                : protect.getCancelAction() + ":"
                        + protect.getDownloadURL() + ":"
                        + verifyResult.getOpenType();
        return appShortName + ":" + userKey + ":" + verifyResult.getCode()
                + ":" + verifyResult.getMessage() + ":" + protectKey;
    }

    private boolean isActive(LoginCallback callback) {
        // A null callback counts as active, so dialogs and tasks still run with nobody to notify.
        return callback == null || callback.canContinue();
    }

    private void notifyError(YGLoginVerify verifyResult,
                             LoginCallback callback) {
        // Only a non-null, still-active callback receives onError, built from the verify result's
        // code and message.
        if (callback != null && isActive(callback)) {
            callback.onError(new YGError(
                    verifyResult.getCode(),
                    verifyResult.getMessage()));
        }
    }
}
