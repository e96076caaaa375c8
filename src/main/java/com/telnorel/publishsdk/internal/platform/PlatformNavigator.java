/*
 * Routes SDK UI requests (dialogs, toasts, URL launches, web views and app exit) from any thread
 * onto the main thread and into a PlatformCallbacks backend, which by default is the nested
 * ActivityPlatform. The public methods reject a null or empty URL or message up front, then post a
 * Runnable through MainThreadRunner that calls the matching handler method. The create...Task
 * methods instead return deferred Runnables; running one re-posts the handler's task to the main
 * thread, so callers may fire it later from any thread. ActivityPlatform takes the current
 * Activity from CurrentActivity, falls back to the SdkContext context, and ties a dialog's
 * one-shot callbacks to the dialog and to the Activity lifecycle.
 */
package com.telnorel.publishsdk.internal.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.core.CurrentActivity;
import com.telnorel.publishsdk.internal.core.MainThreadRunner;
import com.telnorel.publishsdk.internal.core.SdkContext;
import com.telnorel.publishsdk.internal.language.LocalizedStrings;
import com.telnorel.publishsdk.internal.web.YGWebActivity;

public final class PlatformNavigator {
    /**
     * Backend that does the platform work; it is never null because the package-private
     * constructor substitutes ActivityPlatform for a null argument.
     */
    private final PlatformCallbacks handler;

    public PlatformNavigator() {
        this(new ActivityPlatform());
    }

    /**
     * Package-private hook for installing another PlatformCallbacks; a null argument falls back to
     * ActivityPlatform rather than leaving the handler empty.
     */
    PlatformNavigator(PlatformCallbacks installedHandler) {
        handler = installedHandler == null ? new ActivityPlatform() : installedHandler;
    }

    /**
     * Running the returned Runnable only posts task to the main thread instead of running it in
     * place; a null task stays null so callers can tell that no task exists.
     */
    private Runnable wrapRunnable(final Runnable task) {
        if (task == null) return null;
        return new Runnable() {
            @Override
            public void run() {
                MainThreadRunner.post(task);
            }
        };
    }

    /**
     * The handler's finish task is built now, and ActivityPlatform records the current Activity at
     * this moment; the wrapper posts that task to the main thread when it is run.
     */
    Runnable createExitTask() {
        return wrapRunnable(handler.createFinishTask());
    }

    /**
     * A null or empty URL is ignored without logging; otherwise the handler call is deferred to
     * the main thread, where ActivityPlatform falls back to the internal web view if no Activity
     * is current.
     */
    public void openActivityOverlay(final String url) {
        if (url == null || url.length() == 0) return;
        YGLog.d("[YGSDK][Web] open activity url=" + url);
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                handler.openActivityOverlay(url);
            }
        });
    }

    public void showDialogWithCancelAction(String title, final String message, String okText, String cancelText,
                                           final boolean cancelable, final Runnable ok, final Runnable cancel, final Runnable dismiss) {
        // With no message there is nothing to show, but the dismiss callback is still posted so
        // callers waiting on it are notified.
        if (message == null || message.length() == 0) {
            MainThreadRunner.post(dismiss);
            return;
        }
        // A null or empty title becomes the localized "hint" string; null button labels become "",
        // which ActivityPlatform treats as meaning no button.
        final String resolvedTitle = title == null || title.length() == 0
                ? LocalizedStrings.getInstance().getString("hint")
                : title;
        final String safeOkText = okText == null ? "" : okText;
        final String safeCancelText = cancelText == null ? "" : cancelText;
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                handler.showDialogWithCancelAction(resolvedTitle, message, safeOkText, safeCancelText, cancelable, ok, cancel, dismiss);
            }
        });
    }

    public void openExternalUrl(final String url) {
        if (url == null || url.length() == 0) return;
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                handler.openExternalUrl(url);
            }
        });
    }

    public void openExternalLink(String url) {
        openExternalUrl(url);
    }

    public void openInternalWebView(final String url) {
        if (url == null || url.length() == 0) return;
        YGLog.d("[YGSDK][Web] open internal url=" + url);
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                handler.openInternalWebView(url);
            }
        });
    }

    public void openInternalLink(String url) {
        openInternalWebView(url);
    }

    /**
     * Returns null for an empty URL, so the caller gets no task rather than one that would open
     * nothing.
     */
    Runnable createExternalUrlTask(String url) {
        if (url == null || url.length() == 0) return null;
        return wrapRunnable(handler.createExternalUrlTask(url));
    }

    Runnable createInternalUrlTask(String url) {
        if (url == null || url.length() == 0) return null;
        return wrapRunnable(handler.createInternalUrlTask(url));
    }

    public void showToast(final String message) {
        if (message == null || message.length() == 0) return;
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                handler.showToast(message);
            }
        });
    }

    /**
     * Default backend built on the Android framework: it resolves a context from the current
     * Activity or the SDK context and logs most failures instead of throwing them.
     */
    private static final class ActivityPlatform implements PlatformCallbacks {
        /**
         * Single-use latch shared by a dialog's button, dismiss and lifecycle paths, so at most
         * one of their callbacks runs; it has no locking.
         */
        private static final class OnceRunner {
            private boolean done;

            private void runOnce(Runnable task) {
                if (done) return;
                // The flag is set before the task runs, so a task that triggers another path, such
                // as dismissing the dialog, cannot run a second callback.
                done = true;
                runGuarded(task);
            }
        }

        // Dismisses the dialog and runs the dismiss action when the owning activity is destroyed.
        private static final class DialogLifecycleGuard implements Application.ActivityLifecycleCallbacks {
            private final Activity activity;
            private final Application application;
            private final OnceRunner guard;
            private final Runnable dismiss;
            /**
             * Cleared when the dialog dismisses itself, so onActivityDestroyed does not dismiss it
             * a second time.
             */
            private android.app.AlertDialog dialog;
            /**
             * Stops a second registration and lets unregister skip the framework call when
             * register never succeeded.
             */
            private boolean registered;

            private DialogLifecycleGuard(Activity activity, OnceRunner guard, Runnable dismiss) {
                this.activity = activity;
                this.guard = guard;
                this.dismiss = dismiss;
                // If getApplication fails, application stays null, which turns register and
                // unregister into no-ops.
                Application app = null;
                if (activity != null) {
                    try {
                        app = activity.getApplication();
                    } catch (Throwable ignored) {}
                }
                this.application = app;
            }

            private void runDismissAction() {
                dismissAndRun(dismiss);
            }

            private void trackDialog(android.app.AlertDialog dialog) {
                this.dialog = dialog;
            }

            /**
             * Unregisters first so the application stops holding this guard and its activity, then
             * runs callback through the shared latch. Example: tapping OK runs ok; the dialog's
             * own dismiss then reaches onDialogDismissed, whose runDismissAction finds the latch
             * already spent and runs nothing.
             */
            private void dismissAndRun(Runnable callback) {
                unregister();
                guard.runOnce(callback);
            }

            private void onDialogDismissed() {
                dialog = null;
                runDismissAction();
            }

            private void register() {
                if (application == null || registered) return;
                try {
                    application.registerActivityLifecycleCallbacks(this);
                    registered = true;
                } catch (Throwable ignored) {
                    registered = false;
                }
            }

            private void unregister() {
                if (application == null || !registered) return;
                // Cleared before the call, so a throwing unregister still leaves the guard marked
                // as unregistered.
                registered = false;
                try {
                    application.unregisterActivityLifecycleCallbacks(this);
                } catch (Throwable ignored) {}
            }

            /**
             * Lifecycle callbacks arrive for every activity in the application, so only the
             * dialog's owner is handled. Calling dismiss fires onDialogDismissed, which runs the
             * latched dismiss action; the runDismissAction call that follows then finds the latch
             * spent.
             */
            @Override public void onActivityDestroyed(Activity target) {
                if (target != activity) return;
                android.app.AlertDialog currentDialog = dialog;
                dialog = null;
                if (currentDialog != null) {
                    try {
                        currentDialog.dismiss();
                    } catch (Throwable ignored) {}
                }
                runDismissAction();
            }

            @Override public void onActivityCreated(Activity target, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity target) {}
            @Override public void onActivityResumed(Activity target) {}
            @Override public void onActivityPaused(Activity target) {}
            @Override public void onActivityStopped(Activity target) {}
            @Override public void onActivitySaveInstanceState(Activity target, Bundle outState) {}
        }

        /**
         * Runs a callback and logs any Throwable instead of propagating it, so a failing caller
         * action cannot break the dialog flow; null is a no-op.
         */
        private static void runGuarded(Runnable task) {
            if (task == null) return;
            try {
                task.run();
            } catch (Throwable e) {
                YGLog.w("执行弹窗确认动作失败: " + e.getMessage());
            }
        }

        /**
         * Prefers the current Activity and falls back to the SDK-wide context, which may also be
         * null; callers check for null.
         */
        private static Context currentContext() {
            Activity activity = CurrentActivity.getInstance().getActivity();
            if (activity != null) return activity;
            return SdkContext.getInstance().getContext();
        }

        private static Context currentDisplayContext() {
            Activity activity = CurrentActivity.getInstance().getActivity();
            if (activity != null) return activity;
            return SdkContext.getInstance().getContext();
        }

        /**
         * Returns the application context rather than the Activity itself; it serves as the
         * fallback that resolveLiveContext uses when the captured Activity has died.
         */
        private static Context resolveContext(Activity activity) {
            if (activity != null) {
                try {
                    Context context = activity.getApplicationContext();
                    if (context != null) return context;
                } catch (Throwable ignored) {}
            }
            return SdkContext.getInstance().getContext();
        }

        /**
         * Chooses the Activity captured when the task was created if it is still alive, otherwise
         * the context captured with it; a check that throws counts as not alive.
         */
        private static Context resolveLiveContext(Activity ownerActivity, Context launchContext) {
            try {
                if (ownerActivity != null && !ownerActivity.isFinishing() && !ownerActivity.isDestroyed()) return ownerActivity;
            } catch (Throwable ignored) {}
            return launchContext;
        }

        @Override
        public Runnable createFinishTask() {
            // The Activity is read when the task is built, not when it runs, so running it later
            // finishes that Activity even if another one is current by then.
            final Activity activity = CurrentActivity.getInstance().getActivity();
            return new Runnable() {
                @Override
                public void run() {
                    finishTask(activity);
                }
            };
        }

        @Override
        public void openExternalUrl(String url) {
            Context context = currentDisplayContext();
            if (context == null) {
                YGLog.w("无法打开URL: " + url);
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
                if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                YGLog.w("无法打开URL: " + url);
            } catch (Throwable e) {
                YGLog.w("打开URL失败: " + e.getMessage());
            }
        }

        @Override
        public void showMessageDialog(String title, String message) {
            showPositiveDialog(title, message, LocalizedStrings.getInstance().getString("confirm"), true, null);
        }

        @Override
        public void showDialog(String title, String message, String okText, String cancelText,
                               final boolean cancelable, final Runnable ok, final Runnable cancel) {
            showDialogWithCancelAction(title, message, okText, cancelText, cancelable, ok, cancel, null);
        }

        @Override
        public void showDialogWithCancelAction(String title, final String message, String okText, String cancelText,
                                               final boolean cancelable, final Runnable ok, final Runnable cancel,
                                               final Runnable dismiss) {
            // A fresh latch for each dialog makes ok, cancel and dismiss mutually exclusive, so
            // each dialog runs at most one of them.
            final OnceRunner guard = new OnceRunner();
            Activity activity = CurrentActivity.getInstance().getActivity();
            // Without a usable Activity there is no window to attach a dialog to, so the message
            // falls back to a toast and the dismiss callback runs at once.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                showToast(message);
                guard.runOnce(dismiss);
                return;
            }
            // On the dismiss path the message is shown as a toast before dismiss is called; with
            // no dismiss callback, dismissAction is null and dismissing runs nothing.
            final Runnable dismissAction = dismiss == null ? null : new Runnable() {
                @Override public void run() {
                    showToast(message);
                    dismiss.run();
                }
            };
            final DialogLifecycleGuard lifecycleGuard = new DialogLifecycleGuard(activity, guard, dismissAction);
            try {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelable);
                // The okText label goes on the negative button and cancelText on the positive one;
                // an empty label omits that button, so showPositiveDialog, which passes a null
                // okText, yields a single-button dialog.
                if (okText != null && okText.length() > 0) {
                    builder.setNegativeButton(okText, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Goes through the latch, so the dismiss event that follows the click
                            // cannot also run the dismiss action.
                            lifecycleGuard.dismissAndRun(ok);
                        }
                    });
                }
                if (cancelText != null && cancelText.length() > 0) {
                    builder.setPositiveButton(cancelText, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            lifecycleGuard.dismissAndRun(cancel);
                        }
                    });
                }
                android.app.AlertDialog dialog = builder.create();
                // Tracked before show so that onActivityDestroyed can close it.
                lifecycleGuard.trackDialog(dialog);
                dialog.setCanceledOnTouchOutside(cancelable);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        lifecycleGuard.onDialogDismissed();
                    }
                });
                // Registered after the dismiss listener is set and just before show; if show
                // throws, the catch block unregisters through dismissAndRun.
                lifecycleGuard.register();
                dialog.show();
            } catch (Throwable e) {
                YGLog.w("显示弹窗失败: " + e.getMessage());
                showToast(message);
                lifecycleGuard.dismissAndRun(dismiss);
            }
        }

        /**
         * Single-button dialog: actionText labels the positive button, action runs when it is
         * clicked, and no dismiss callback is passed.
         */
        public void showPositiveDialog(String title, String message, String actionText, final boolean cancelable,
                                       final Runnable action) {
            showDialogWithCancelAction(title, message, null, actionText, cancelable, null, action, null);
        }

        @Override
        public void finishApp() {
            Activity activity = CurrentActivity.getInstance().getActivity();
            finishTask(activity);
        }

        @Override
        public void openActivityOverlay(String url) {
            // With no current Activity the overlay has nothing to attach to, so the URL opens in
            // the internal web view through the current context instead.
            Activity activity = CurrentActivity.getInstance().getActivity();
            if (activity == null) {
                openInternalWebView(url);
                return;
            }
            try {
                YGWebActivity.openActivityOverlay(activity, url);
            } catch (Throwable e) {
                YGLog.w("打开活动H5浮层失败: " + e.getMessage());
            }
        }

        @Override
        public Runnable createExternalUrlTask(final String url) {
            // Both values are captured at creation time; when the task runs, resolveLiveContext
            // picks the Activity if it is still alive, otherwise its application context or the
            // SDK context.
            final Activity launchActivity = CurrentActivity.getInstance().getActivity();
            final Context launchContext = resolveContext(launchActivity);
            return new Runnable() {
                @Override
                public void run() {
                    openUrlIntent(resolveLiveContext(launchActivity, launchContext), url);
                }
            };
        }

        private void openUrlIntent(Context context, String url) {
            if (context == null) {
                YGLog.w("无法打开URL: " + url);
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                YGLog.w("无法打开URL: " + url);
            } catch (Throwable e) {
                YGLog.w("打开URL失败: " + e.getMessage());
            }
        }

        @Override
        public void openInternalWebView(String url) {
            Context context = currentDisplayContext();
            showWebViewInContext(context, url);
        }

        @Override
        public Runnable createInternalUrlTask(final String url) {
            final Activity launchActivity = CurrentActivity.getInstance().getActivity();
            final Context launchContext = resolveContext(launchActivity);
            return new Runnable() {
                @Override
                public void run() {
                    Context context = resolveLiveContext(launchActivity, launchContext);
                    showWebViewInContext(context, url);
                }
            };
        }

        private void showWebViewInContext(Context context, String url) {
            if (context == null) {
                YGLog.w("无法打开内置WebView: " + url);
                return;
            }
            try {
                YGWebActivity.open(context, url);
            } catch (android.content.ActivityNotFoundException e) {
                YGLog.w("无法打开内置WebView: " + url);
            } catch (Throwable e) {
                YGLog.w("打开内置WebView失败: " + e.getMessage());
            }
        }

        /**
         * finishAffinity closes this Activity and the activities below it in the task that share
         * its affinity; if that throws, finishing only this Activity is tried instead.
         */
        private void finishTask(Activity activity) {
            if (activity == null) return;
            try {
                activity.finishAffinity();
            } catch (Throwable e) {
                YGLog.w("结束应用任务失败: " + e.getMessage());
                try {
                    activity.finish();
                } catch (Throwable e2) {
                    YGLog.w("退出游戏失败");
                }
            }
        }

        @Override
        public void showToast(final String message) {
            // With no Activity and no SDK context, the toast is skipped without logging.
            Context context = currentContext();
            if (context == null) return;
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                YGLog.w("显示提示失败: " + e.getMessage());
            }
        }
    }

    /**
     * Contract that the navigator calls on the main thread. Implementations need only the abstract
     * methods; the defaults reduce richer requests to simpler ones, for example turning a
     * two-button dialog into a message dialog followed at once by an action.
     */
    interface PlatformCallbacks {
        default Runnable createFinishTask() {
            return new Runnable() {
                @Override
                public void run() {
                    finishApp();
                }
            };
        }

        void openExternalUrl(String url);

        void showMessageDialog(String title, String message);

        /**
         * This default gives the user no choice: it shows the message, then runs ok immediately,
         * or cancel when ok is null. Example: with ok null and cancel set, cancel runs right after
         * the message is shown.
         */
        default void showDialog(String title, String message, String okText, String cancelText,
                                boolean cancelable, Runnable ok, Runnable cancel) {
            showMessageDialog(title, message);
            if (ok == null) {
                ok = cancel;
            }
            if (ok != null) ok.run();
        }

        /**
         * The dismiss callback is dropped by this default, so only ok or cancel runs.
         */
        default void showDialogWithCancelAction(String title, String message, String okText, String cancelText,
                                                boolean cancelable, Runnable ok, Runnable cancel,
                                                Runnable dismiss) {
            showDialog(title, message, okText, cancelText, cancelable, ok, cancel);
        }

        void finishApp();

        void openActivityOverlay(String url);

        default Runnable createExternalUrlTask(final String url) {
            return new Runnable() {
                @Override
                public void run() {
                    openExternalUrl(url);
                }
            };
        }

        void openInternalWebView(String url);

        default Runnable createInternalUrlTask(final String url) {
            return new Runnable() {
                @Override
                public void run() {
                    openInternalWebView(url);
                }
            };
        }

        void showToast(String message);
    }

}
