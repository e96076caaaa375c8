/*
 * Runs one login request and delivers at most one outcome to the callback, and none after cancel.
 * A network failure first shows a retry dialog whose retry action sends the request once more; a
 * second failure shows an error and reports it. A reply becomes a YGLoginVerify and is routed by
 * its code: full success goes to onVerify, code 40000 to the optional verify listener, code 30000
 * straight to onError, and other failures through a verify-failure dialog. The completed and
 * cancelled flags, guarded by the instance lock, let only the first outcome through.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.language.LanguageManager;
import com.telnorel.publishsdk.internal.network.HttpCallback;
import com.telnorel.publishsdk.internal.network.HttpClient;
import com.telnorel.publishsdk.internal.network.HttpMethod;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGLoginVerify;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LoginController {
    public interface LoginCallback {
        void onVerify(YGLoginVerify verify);

        void onError(YGError error);
    }

    public interface LoginVerifyListener {
        void onVerify(YGLoginVerify verify);
    }

    /**
     * Copied at construction, so later changes to the caller's map do not reach the request.
     */
    private final Map<String, String> params;
    private final LoginCallback callback;
    private final LoginVerifyListener verifyListener;
    private final PlatformFacade cleanupProvider;
    private final ErrorDialogPresenter dialogPresenter;
    /**
     * retrying marks that the single retry has been used; cancelled suppresses all later
     * callbacks; completed is set by the first outcome delivered.
     */
    private boolean retrying;
    private boolean cancelled;
    private boolean completed;

    public LoginController(Map<String, String> params,
                           LoginCallback callback,
                           LoginVerifyListener verifyListener) {
        this(params, callback, verifyListener, new PlatformFacade());
    }

    LoginController(Map<String, String> params,
                    LoginCallback callback,
                    LoginVerifyListener verifyListener,
                    PlatformFacade cleanupProvider) {
        this.params = copyParams(params);
        this.callback = callback;
        this.verifyListener = verifyListener;
        // A null provider falls back to a new PlatformFacade, so the dialog presenter and the exit
        // cleanup always have one.
        this.cleanupProvider = cleanupProvider == null ? new PlatformFacade() : cleanupProvider;
        this.dialogPresenter = new ErrorDialogPresenter(this.cleanupProvider);
    }

    public void login() {
        // Does nothing once cancelled or completed; the reply is handled by onLoginResponse or
        // onRequestError.
        if (!isActive()) {
            return;
        }
        HttpClient.request(
                HttpMethod.POST,
                "login",
                params,
                new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        onLoginResponse(response);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        onRequestError(code, message);
                    }
                }
        );
    }

    public synchronized void cancel() {
        cancelled = true;
    }

    void onRequestError(final int code, final String message) {
        if (!isActive()) {
            return;
        }
        final YGError error = new YGError(code, message);
        // The first failure offers a single retry
        if (!isRetrying()) {
            // The retry action calls retry, which sets retrying and sends the login again; the
            // other action reports the error with no further request.
            dialogPresenter.showRetryError(
                    error,
                    new Runnable() {
                        @Override
                        public void run() {
                            retry();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            notifyError(error);
                        }
                    }
            );
            return;
        }
        // Reached only after retry has set retrying, so a login fails at most twice before
        // onError.
        dialogPresenter.showError(error);
        notifyError(error);
    }

    void onLoginResponse(String data) {
        if (!isActive()) {
            return;
        }
        final YGLoginVerify verify = new YGLoginVerify(data);
        // Success alone is not enough; a successful reply without a valid user becomes error 11
        // with a localized message.
        if (verify.isSuccess() && verify.hasValidUser()) {
            notifyVerify(verify);
            return;
        }

        final YGError error;
        if (verify.isSuccess()) {
            error = new YGError(11,
                    LanguageManager.getInstance().getString("login_verify_incomplete"));
        } else if (verify.getCode() == 40000) {
            // With a listener, code 40000 is handed over instead of being reported as an error,
            // and tryComplete makes sure that happens once and not after cancel; without a
            // listener it becomes a shown error.
            if (verifyListener != null) {
                if (tryComplete()) {
                    verifyListener.onVerify(verify);
                }
                return;
            }
            error = new YGError(verify.getCode(), verify.getMessage());
            dialogPresenter.showError(error);
            notifyError(error);
            return;
        } else {
            final YGError failure = new YGError(verify.getCode(), verify.getMessage());
            if (verify.getCode() == 30000) {
                // Code 30000 is reported without any dialog.
                notifyError(failure);
                return;
            }
            // Both dialog actions report the failure; only the first, for code 30001, also runs
            // the exit task from cleanupProvider after the callback.
            dialogPresenter.showVerifyFailure(
                    verify,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (failure.getCode() == 30001) {
                                notifyErrorAndCleanup(failure);
                                return;
                            }
                            notifyError(failure);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            notifyError(failure);
                        }
                    });
            return;
        }
        dialogPresenter.showError(error);
        notifyError(error);
    }

    private static Map<String, String> copyParams(Map<String, String> params) {
        // Example: {a=null, null=x} becomes {a=""}; insertion order is kept.
        Map<String, String> copy = new LinkedHashMap<String, String>();
        if (params == null) {
            return copy;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            copy.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return copy;
    }

    private void notifyVerify(YGLoginVerify verify) {
        if (tryComplete()) {
            callback.onVerify(verify);
        }
    }

    private void notifyError(YGError error) {
        if (tryComplete()) {
            callback.onError(error);
        }
    }

    private void notifyErrorAndCleanup(YGError error) {
        if (!tryComplete()) {
            return;
        }
        // The exit task is created before the callback and run in finally, so it still runs if
        // onError throws.
        Runnable exitTask = cleanupProvider.createExitTask();
        try {
            callback.onError(error);
        } finally {
            if (exitTask != null) {
                exitTask.run();
            }
        }
    }

    private synchronized boolean tryComplete() {
        // Check and set happen under one lock, so when two outcomes race only the first reaches
        // the callback.
        if (cancelled || completed) {
            return false;
        }
        completed = true;
        return true;
    }

    private synchronized boolean isRetrying() {
        return retrying;
    }

    private synchronized boolean isActive() {
        return !cancelled && !completed;
    }

    private void retry() {
        // The flags are checked and set under the lock, which lets retry run at most once, while
        // login is called outside the lock.
        synchronized (this) {
            if (cancelled || completed || retrying) {
                return;
            }
            retrying = true;
        }
        login();
    }
}
