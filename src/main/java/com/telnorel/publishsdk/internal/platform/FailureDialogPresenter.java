/*
 * Shows localized failure feedback through a PlatformNavigator: a toast for plain errors, and a
 * dialog with two callbacks for network, retry, login and pay failures. Blank titles and messages
 * fall back to localized text. Each dialog creates its own OneShotGuard and wraps both of its
 * callbacks with it. Whichever callback runs first wins, and the other then does nothing.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.language.LocalizedStrings;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGLoginVerify;
import com.telnorel.publishsdk.model.YGPayOrder;

final class FailureDialogPresenter {

    private final PlatformNavigator dialogHost;

    FailureDialogPresenter(PlatformNavigator dialogHost) {
        // A null host is replaced by a default PlatformNavigator, so the methods below never check
        // for null.
        this.dialogHost = dialogHost == null ? new PlatformNavigator() : dialogHost;
    }

    /**
     * The guard is taken even when the action is null, so a null action still blocks the dialog's
     * other callback.
     */
    private Runnable guardedRunnable(final OneShotGuard guard, final Runnable action) {
        return new Runnable() {
            @Override
            public void run() {
                if (guard.tryAcquire()) {
                    runSafely(action);
                }
            }
        };
    }

    private String textOrLocalized(String text, String key) {
        return hasText(text) ? text : localize(key);
    }

    private void runSafely(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    private boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    private String titleOrHint(String title) {
        return hasText(title) ? title : localize("hint");
    }

    private String localize(String key) {
        return LocalizedStrings.getInstance().getString(key);
    }

    // Lets only the first of a dialog's callbacks run.
    private static final class OneShotGuard {
        private boolean fired;

        /**
         * Synchronized, so two callbacks firing on different threads cannot both see fired as
         * false.
         */
        private synchronized boolean tryAcquire() {
            if (fired) {
                return false;
            }
            fired = true;
            return true;
        }
    }

    void showErrorMessage(YGError error) {
        dialogHost.showToast(textOrLocalized(error == null ? null : error.getMessage(), "login_failure"));
    }

    void showNetworkError(YGError error, Runnable closeAction) {
        final OneShotGuard guard = new OneShotGuard();
        dialogHost.showDialogWithCancelAction(
                localize("hint"),
                textOrLocalized(error != null ? error.getMessage() : null, "network_failure"),
                null,
                localize("confirm"),
                false,
                null,
                guardedRunnable(guard, closeAction),
                guardedRunnable(guard, closeAction));
    }

    /**
     * Unlike showNetworkError, the two callbacks differ here, and the shared guard lets only one
     * of retryAction and exitAction ever run.
     */
    void showRetryError(YGError error, Runnable retryAction, Runnable exitAction) {
        final OneShotGuard guard = new OneShotGuard();
        dialogHost.showDialogWithCancelAction(
                localize("hint"),
                textOrLocalized(error != null ? error.getMessage() : null, "network_failure"),
                null,
                localize("retry"),
                false,
                null,
                guardedRunnable(guard, retryAction),
                guardedRunnable(guard, exitAction));
    }

    /**
     * Shows no dialog for a null or successful result, nor for the platform-protect and
     * token-timeout codes; all of these return silently.
     */
    void showLoginFailure(YGLoginVerify loginVerify, Runnable closeAction, Runnable relogin) {
        if (loginVerify == null || loginVerify.isSuccess()
                || loginVerify.getCode() == YGLoginVerify.LOGIN_PLATFORM_PROTECT
                || loginVerify.getCode() == YGLoginVerify.LOGIN_TOKEN_TIME_OUT) {
            return;
        }

        final OneShotGuard guard = new OneShotGuard();
        dialogHost.showDialogWithCancelAction(
                titleOrHint(loginVerify.getTitle()),
                textOrLocalized(loginVerify.getMessage(), "login_failure"),
                null,
                localize("confirm"),
                false,
                null,
                guardedRunnable(guard, closeAction),
                guardedRunnable(guard, relogin));
    }

    void showPayFailure(YGPayOrder payOrder, Runnable retryAction) {
        if (payOrder == null || payOrder.isSuccess()) {
            return;
        }

        // A closed payment gets the continue-the-game label instead of confirm. Both callbacks run
        // retryAction, so either choice runs it at most once.
        String confirmText = localize(payOrder.getCode() == YGPayOrder.PAY_CLOSED
                ? "continue_the_game"
                : "confirm");
        final OneShotGuard guard = new OneShotGuard();
        dialogHost.showDialogWithCancelAction(
                titleOrHint(payOrder.getTitle()),
                textOrLocalized(payOrder.getMessage(), "pay_failure"),
                null,
                confirmText,
                false,
                null,
                guardedRunnable(guard, retryAction),
                guardedRunnable(guard, retryAction));
    }
}
