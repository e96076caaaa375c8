/*
 * Shows failure feedback for network, login-verify and payment results, with blank messages and
 * titles falling back to localized strings. Each dialog gets two wrapped callbacks that share one
 * RunOnce, so at most one user callback fires per dialog. showError uses a toast instead of a
 * dialog. The verify and pay methods show nothing for null or successful results.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.language.LanguageManager;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGLoginVerify;
import com.telnorel.publishsdk.model.YGPayOrder;

/**
 * Presents common platform failure responses through the shared platform
 * dialog facade.
 */
final class ErrorDialogPresenter {
    private final PlatformFacade dialogs;

    ErrorDialogPresenter(PlatformFacade dialogs) {
        // A null facade is replaced with a new PlatformFacade, so dialogs is never null after
        // construction.
        this.dialogs = dialogs == null ? new PlatformFacade() : dialogs;
    }

    void showNetworkError(YGError error,
                          final Runnable onRetry) {
        // Both callbacks handed to the dialog run onRetry, and the shared RunOnce keeps it from
        // running twice if both fire.
        final RunOnce completion = new RunOnce();
        String message = messageOrDefault(
                error == null ? null : error.getMessage(),
                "network_failure");
        dialogs.showDialog(
                localize("hint"),
                message,
                null,
                localize("confirm"),
                false,
                null,
                wrapOnce(completion, onRetry),
                wrapOnce(completion, onRetry));
    }

    void showError(YGError error) {
        String message = messageOrDefault(
                error == null ? null : error.getMessage(),
                "login_failure");
        // The feedback is a toast, so there is no retry or close callback to invoke.
        dialogs.showToast(message);
    }

    void showRetryError(YGError error,
                        final Runnable onRetry,
                        final Runnable onClose) {
        // Whichever wrapped callback fires first wins, so onRetry and onClose never both run for
        // one dialog.
        final RunOnce completion = new RunOnce();
        String message =
                messageOrDefault(
                        error == null ? null : error.getMessage(),
                        "network_failure");
        dialogs.showDialog(
                localize("hint"),
                message,
                null,
                localize("retry"),
                false,
                null,
                wrapOnce(completion, onRetry),
                wrapOnce(completion, onClose));
    }

    void showVerifyFailure(YGLoginVerify verifyResult,
                           final Runnable onConfirm,
                           final Runnable onCancel) {
        // Nothing is shown and no callback runs for a null or successful result, or for result
        // codes 40000 and 30000.
        if (verifyResult == null
                || verifyResult.isSuccess()
                || verifyResult.getCode() == 40000
                || verifyResult.getCode() == 30000) {
            return;
        }
        final RunOnce completion = new RunOnce();
        dialogs.showDialog(
                titleOrDefault(verifyResult.getTitle()),
                messageOrDefault(
                        verifyResult.getMessage(), "login_failure"),
                null,
                localize("confirm"),
                false,
                null,
                wrapOnce(completion, onConfirm),
                wrapOnce(completion, onCancel));
    }

    void showPayFailure(final YGPayOrder payOrder,
                        final Runnable onCompleted) {
        // A null or successful order shows nothing, and onCompleted is not called.
        if (payOrder == null || payOrder.isSuccess()) {
            return;
        }
        // Code 30010 switches the button label key to continue_the_game, and every other failure
        // code uses confirm.
        String cancelText = localize(
                payOrder.getCode() == 30010
                        ? "continue_the_game"
                        : "confirm");
        final RunOnce completion = new RunOnce();
        dialogs.showDialog(
                titleOrDefault(payOrder.getTitle()),
                messageOrDefault(payOrder.getMessage(), "pay_failure"),
                null,
                cancelText,
                false,
                null,
                wrapOnce(completion, onCompleted),
                wrapOnce(completion, onCompleted));
    }

    /**
     * The wrapper runs callback only if it is the first holder of completion to fire. A null
     * callback still uses up the slot.
     */
    private Runnable wrapOnce(final RunOnce completion,
                              final Runnable callback) {
        return new Runnable() {
            @Override
            public void run() {
                if (completion.tryAcquire()) {
                    runSafely(callback);
                }
            }
        };
    }

    private void runSafely(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    private String messageOrDefault(String message,
                                    String defaultKey) {
        // Blank means null or whitespace-only, so a message of only spaces also falls back to the
        // localized default.
        if (!hasText(message)) {
            return localize(defaultKey);
        }
        return message;
    }

    private String titleOrDefault(String title) {
        if (!hasText(title)) {
            return localize("hint");
        }
        return title;
    }

    private boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    private String localize(String key) {
        return LanguageManager.getInstance().getString(key);
    }

    /**
     * One-shot latch whose tryAcquire is synchronized, so two callbacks firing on different
     * threads cannot both see done as false.
     */
    private static final class RunOnce {
        private boolean done;

        private synchronized boolean tryAcquire() {
            if (done) {
                return false;
            }
            done = true;
            return true;
        }
    }
}
