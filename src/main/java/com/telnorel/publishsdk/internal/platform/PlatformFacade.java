/*
 * Routes SDK platform actions (exiting, opening URLs in the system browser or an in-app web page,
 * activity overlays, alert dialogs and toasts) through a PlatformHandler, with DefaultPlatform as
 * the Android implementation. The public methods drop null or empty input, then post the handler
 * call to the main thread through MainThreadExecutor. The create*Task methods instead return a
 * Runnable that posts when it is run. DefaultPlatform looks up the top Activity from ActivityStack
 * and falls back to the SDK Context from SdkConfig. For dialogs it pairs a RunOnce guard with a
 * lifecycle watcher so that at most one of the button, dismiss or host-destroyed actions runs.
 */
package com.telnorel.publishsdk.internal.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.core.ActivityStack;
import com.telnorel.publishsdk.internal.core.MainThreadExecutor;
import com.telnorel.publishsdk.internal.core.SdkConfig;
import com.telnorel.publishsdk.internal.language.LanguageManager;
import com.telnorel.publishsdk.internal.web.YGWebActivity;

/**
 * 平台能力门面，将 Native 平台能力收口到单一入口。
 *
 * <p>默认实现负责活动栈、窗口、Intent、系统弹窗、Toast 等平台动作。
 * 调用方继续使用该门面即可，不需要知道系统 API 的细节。</p>
 */
public final class PlatformFacade {

    /**
     * Android implementation of the handler; most actions catch Throwable and log a warning
     * through YGLog instead of throwing to the caller.
     */
    private static final class DefaultPlatform implements PlatformHandler {

        /**
         * 结束当前任务，优先 finishAffinity()，失败兜底 finish()。
         */
        private void finishTask(Activity current) {
            // A null Activity, which happens when ActivityStack is empty, means there is nothing
            // to finish, so the call is silently skipped.
            if (current == null) return;
            try {
                current.finishAffinity();
            } catch (Throwable e) {
                YGLog.w("结束应用任务失败: " + e.getMessage());
                // finish() closes only this one Activity, a narrower fallback used when finishing
                // the whole affinity throws.
                try {
                    current.finish();
                } catch (Throwable ignore) {
                    YGLog.w("退出游戏失败");
                }
            }
        }

        /**
         * 用系统 Intent 打开 URL，优先使用当前 context，必要时补齐 NEW_TASK。
         */
        private void startUrlIntent(Context context, String url) {
            if (context == null) {
                YGLog.w("无法打开URL: " + url);
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an Activity from a non-Activity Context, such as the application
                // Context fallback, requires FLAG_ACTIVITY_NEW_TASK or Android rejects the start.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                YGLog.w("无法打开URL: " + url);
            } catch (Throwable e) {
                YGLog.w("打开URL失败: " + e.getMessage());
            }
        }

        /**
         * Called when a task is created, so the task still has a Context if the captured Activity
         * is gone by the time it runs. Returns the Activity's application Context, else the
         * SDK-wide Context, which may itself be null.
         */
        private static Context resolveAppContext(Activity current) {
            try {
                if (current != null) {
                    Context appContext = current.getApplicationContext();
                    if (appContext != null) {
                        return appContext;
                    }
                }
            } catch (Throwable ignore) {
            }
            return SdkConfig.getInstance().getContext();
        }

        /**
         * Called when the task runs. It returns the captured Activity only if it is neither
         * finishing nor destroyed, otherwise the application Context resolved at creation time, in
         * which case startUrlIntent adds NEW_TASK.
         */
        private static Context resolveActivity(Activity current, Context appContext) {
            try {
                if (current != null && !current.isFinishing() && !current.isDestroyed()) {
                    return current;
                }
            } catch (Throwable ignore) {
            }
            return appContext;
        }

        private void openInternalWebView(Context ctx, String url) {
            if (ctx == null) {
                YGLog.w("无法打开内置WebView: " + url);
                return;
            }
            try {
                YGWebActivity.open(ctx, url);
            } catch (android.content.ActivityNotFoundException e) {
                YGLog.w("无法打开内置WebView: " + url);
            } catch (Throwable e) {
                YGLog.w("打开内置WebView失败: " + e.getMessage());
            }
        }

        /**
         * Wraps caller-supplied dialog actions so that an exception in one is logged instead of
         * escaping a click or dismiss listener.
         */
        private static void runSafely(Runnable r) {
            if (r == null) return;
            try {
                r.run();
            } catch (Throwable e) {
                YGLog.w("执行弹窗确认动作失败: " + e.getMessage());
            }
        }

        /**
         * Used for opening URLs. The top Activity is preferred so the new screen can start from it
         * without NEW_TASK.
         */
        private static Context getTopContext() {
            Activity top = ActivityStack.getInstance().getTopActivity();
            return top != null ? top : SdkConfig.getInstance().getContext();
        }

        /**
         * 解析当前上下文：优先当前栈顶 Activity，取不到再退回 SDK 全局 Context。
         */
        private static Context getCurrentContext() {
            Activity top = ActivityStack.getInstance().getTopActivity();
            return top != null ? top : SdkConfig.getInstance().getContext();
        }

        /**
         * One guard per dialog. The first caller of runOnce (button click, dismiss, host
         * destruction or show failure) sets done, and every later call is ignored. For example, a
         * confirm click runs the confirm action; the dismiss that follows the click finds done
         * already true, so the dismiss callback is skipped.
         */
        private static final class RunOnce {
            private boolean done;

            private void runOnce(Runnable r) {
                // done is set before running, so an action that re-enters runOnce, for instance by
                // dismissing the dialog, cannot start a second action.
                if (done) return;
                done = true;
                runSafely(r);
            }
        }

        /**
         * Ties a dialog to its host Activity by listening to app-wide lifecycle events. When that
         * host is destroyed with the dialog still open, it dismisses the dialog and runs the
         * dismiss callback through the shared RunOnce guard.
         */
        private static final class DialogLifecycleWatcher implements Application.ActivityLifecycleCallbacks {
            private final RunOnce handler;
            private final Activity activity;
            private final Runnable callback;
            private final Application application;

            private AlertDialog dialog;
            private boolean registered;

            private DialogLifecycleWatcher(@NonNull Activity activity,
                                          @NonNull RunOnce handler,
                                          @Nullable Runnable callback) {
                this.activity = activity;
                this.handler = handler;
                this.callback = callback;

                // If the Application cannot be obtained, application stays null and
                // register/unregister become no-ops, leaving only the buttons and the dismiss
                // listener to end the dialog.
                Application application;
                try {
                    application = activity.getApplication();
                } catch (Throwable e) {
                    application = null;
                }
                this.application = application;
            }

            /**
             * The stored callback is the dismiss fallback and may be null. RunOnce still marks
             * done for null, so later actions are suppressed.
             */
            private void runCallback() {
                finishWith(callback);
            }

            private void setDialog(@Nullable AlertDialog dialog) {
                this.dialog = dialog;
            }

            /**
             * Unregisters first so the Application drops this watcher once an outcome is chosen,
             * then runs the given action through the shared guard.
             */
            private void finishWith(@Nullable Runnable callback) {
                unregister();
                handler.runOnce(callback);
            }

            /**
             * Clears the reference so that onActivityDestroyed finds nothing left to dismiss.
             */
            private void onDialogDismissed() {
                dialog = null;
                runCallback();
            }

            private void register() {
                Application application = this.application;
                // registered prevents adding the same watcher twice. It stays false if
                // registration throws, so unregister then skips the call.
                if (application == null || registered) {
                    return;
                }
                try {
                    application.registerActivityLifecycleCallbacks(this);
                    registered = true;
                } catch (Throwable e) {
                    registered = false;
                }
            }

            private void unregister() {
                Application application = this.application;
                if (application == null || !registered) {
                    return;
                }
                // Cleared before the call, so an unregister that throws is not attempted again.
                registered = false;
                try {
                    application.unregisterActivityLifecycleCallbacks(this);
                } catch (Throwable ignore) {
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Callbacks arrive for every Activity in the app; only the dialog's own host is
                // handled.
                if (activity != this.activity) {
                    return;
                }

                // Dismissing here can also fire the dismiss listener. Both paths go through
                // runCallback, and the RunOnce guard lets only the first one run the callback.
                AlertDialog dialog = this.dialog;
                this.dialog = null;
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Throwable ignore) {
                    }
                }

                // Runs even when no dialog was ever set, so the fallback still fires for a
                // destroyed host.
                runCallback();
            }
        }

        @Override
        @NonNull
        public Runnable createExitTask() {
            // The top Activity is captured now rather than when the task runs, so the task
            // finishes whatever was on top at creation time.
            Activity current = ActivityStack.getInstance().getTopActivity();
            return () -> finishTask(current);
        }

        @Override
        public void openExternalUrl(String url) {
            startUrlIntent(getTopContext(), url);
        }

        @Override
        public void showConfirmDialog(String cancelText, String message) {
            // The confirm label comes from the localized string table. The dialog gets no cancel
            // button and no action.
            String confirm = LanguageManager.getInstance().getString("confirm");
            showDialogSimple(cancelText, message, confirm, true, null);
        }

        @Override
        public void showDialog(String cancelText,
                               String message,
                               String cancelLabel,
                               String confirmLabel,
                               boolean canCancle,
                               Runnable cancelRunnable,
                               Runnable runnable) {
            showDialogFull(cancelText, message, cancelLabel, confirmLabel, canCancle,
                    cancelRunnable, runnable, null);
        }

        @Override
        public void showDialogFull(String cancelText,
                                   String message,
                                   String cancelLabel,
                                   String confirmLabel,
                                   boolean canCancle,
                                   Runnable cancelRunnable,
                                   Runnable runnable,
                                   Runnable dismissCallback) {
            // A new guard per call, shared by the watcher and by the early-exit path below.
            RunOnce once = new RunOnce();
            Activity top = ActivityStack.getInstance().getTopActivity();
            // With no usable host Activity, the message is shown as a toast and the dismiss
            // callback runs at once; neither button action runs.
            if (top == null || top.isFinishing() || top.isDestroyed()) {
                showToast(message);
                once.runOnce(dismissCallback);
                return;
            }

            // This fallback covers dismissal without a button click, such as back press or an
            // outside touch when cancelable, or host destruction. It toasts the message, then runs
            // the caller's callback. With no callback it is null, and nothing is shown.
            Runnable dismissFallback = dismissCallback == null ? null : () -> {
                showToast(message);
                dismissCallback.run();
            };

            DialogLifecycleWatcher watcher = new DialogLifecycleWatcher(top, once, dismissFallback);
            try {
                AlertDialog.Builder b = new AlertDialog.Builder(top)
                        .setTitle(cancelText)
                        .setMessage(message)
                        .setCancelable(canCancle);
                // A null or empty label omits that button. With both omitted, the dialog closes
                // only by cancelling, if canCancle allows it, or by its host being destroyed.
                if (cancelLabel != null && cancelLabel.length() > 0) {
                    // A button click also dismisses the AlertDialog. finishWith claims the guard
                    // first, so the dismiss that follows does not run the fallback.
                    b.setNegativeButton(cancelLabel, (d, w) -> watcher.finishWith(cancelRunnable));
                }
                if (confirmLabel != null && confirmLabel.length() > 0) {
                    b.setPositiveButton(confirmLabel, (d, w) -> watcher.finishWith(runnable));
                }
                AlertDialog dialog = b.create();
                // Stored before show so that onActivityDestroyed can dismiss it.
                watcher.setDialog(dialog);
                dialog.setCanceledOnTouchOutside(canCancle);
                dialog.setOnDismissListener(d -> watcher.onDialogDismissed());
                // Registered just before show. If show throws, the catch below unregisters it
                // through finishWith.
                watcher.register();
                dialog.show();
            } catch (Throwable e) {
                // Showing failed: fall back to a toast and run the caller's dismiss callback
                // directly. Using the fallback instead would toast a second time.
                YGLog.w("显示弹窗失败: " + e.getMessage());
                showToast(message);
                watcher.finishWith(dismissCallback);
            }
        }

        /** 内部便捷方法：仅有确认按钮的简单弹窗。 */
        public void showDialogSimple(String cancelText, String message, String confirm, boolean cancelable, Runnable runnable) {
            // Only the confirm button is shown. The dismiss callback is null, so a dismiss without
            // a click runs nothing.
            showDialogFull(cancelText, message, null, confirm, cancelable, null, runnable, null);
        }

        @Override
        public void exitApp() {
            // Unlike createExitTask, this finishes whatever Activity is on top at call time.
            Activity current = ActivityStack.getInstance().getTopActivity();
            finishTask(current);
        }

        @Override
        public void openOverlay(String afterUrl) {
            // With no Activity on top, it falls back to the in-app web page opened with the SDK
            // Context.
            Activity top = ActivityStack.getInstance().getTopActivity();
            if (top == null) {
                openInternalUrl(afterUrl);
                return;
            }
            try {
                YGWebActivity.openActivityOverlay(top, afterUrl);
            } catch (Throwable e) {
                YGLog.w("打开活动H5浮层失败: " + e.getMessage());
            }
        }

        @Override
        @NonNull
        public Runnable createExternalUrlTask(String url) {
            // Captures the Activity and its application Context now; resolveActivity chooses
            // between them when the task runs.
            Activity current = ActivityStack.getInstance().getTopActivity();
            Context appContext = resolveAppContext(current);
            return () -> startUrlIntent(resolveActivity(current, appContext), url);
        }

        @Override
        public void openInternalUrl(String url) {
            openInternalWebView(getTopContext(), url);
        }

        @Override
        @NonNull
        public Runnable createInternalUrlTask(String url) {
            Activity current = ActivityStack.getInstance().getTopActivity();
            Context appContext = resolveAppContext(current);
            return () -> openInternalWebView(resolveActivity(current, appContext), url);
        }

        @Override
        public void showToast(String message) {
            // A toast needs only a Context, so the application Context works when no Activity is
            // on top. With neither available, the toast is dropped silently.
            Context ctx = getCurrentContext();
            if (ctx == null) {
                return;
            }
            try {
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                YGLog.w("显示提示失败: " + e.getMessage());
            }
        }
    }

    /**
     * The default methods build the task and dialog variants from the abstract ones. A minimal
     * handler therefore implements only exitApp, openOverlay, openExternalUrl, openInternalUrl,
     * showConfirmDialog and showToast.
     */
    interface PlatformHandler {

        /**
         * 创建退出任务。
         *
         * @return 用于主线程调度的 Runnable
         */
        @NonNull
        default Runnable createExitTask() {
            // Calls exitApp when run, so the target Activity is chosen at run time, unlike in
            // DefaultPlatform's override.
            return () -> exitApp();
        }

        /**
         * 立即退出当前应用任务。
         */
        void exitApp();

        /**
         * 在内嵌浮层中打开一个 H5 页面。
         *
         * @param afterUrl 需要展示的页面地址
         */
        void openOverlay(String afterUrl);

        /**
         * 创建外部浏览器打开任务。
         *
         * @param url 目标地址
         * @return 用于主线程调度的 Runnable
         */
        @NonNull
        default Runnable createExternalUrlTask(String url) {
            return () -> openExternalUrl(url);
        }

        /**
         * 用外部浏览器打开 URL。
         *
         * @param url 目标地址
         */
        void openExternalUrl(String url);

        /**
         * 在应用内 WebView 打开 URL。
         *
         * @param url 目标地址
         */
        void openInternalUrl(String url);

        /**
         * 创建应用内 WebView 打开任务。
         *
         * @param url 目标地址
         * @return 用于主线程调度的 Runnable
         */
        @NonNull
        default Runnable createInternalUrlTask(String url) {
            return () -> openInternalUrl(url);
        }

        /**
         * 显示简单确认弹窗。
         *
         * @param cancelText 标题
         * @param message    正文
         */
        void showConfirmDialog(String cancelText, String message);

        /**
         * 显示取消/确认弹窗。
         *
         * @param cancelText     弹窗标题
         * @param message        弹窗文案
         * @param leftText       左按钮文案
         * @param rightText      右按钮文案
         * @param canCancel      是否允许点击外部取消
         * @param leftRunnable   左按钮动作
         * @param rightRunnable  右按钮动作
         */
        default void showDialog(String cancelText,
                                String message,
                                String leftText,
                                String rightText,
                                boolean canCancel,
                                Runnable leftRunnable,
                                Runnable rightRunnable) {
            // Fallback for handlers without a two-button dialog. It shows the simple dialog and
            // immediately runs the left action, or the right one if left is null, without waiting
            // for the user. leftText, rightText and canCancel are not used here.
            showConfirmDialog(cancelText, message);
            if (leftRunnable == null) {
                leftRunnable = rightRunnable;
            }
            if (leftRunnable != null) {
                leftRunnable.run();
            }
        }

        /**
         * 显示弹窗（含 dismiss 回调）。默认忽略 dismiss。
         */
        default void showDialogFull(String cancelText,
                                    String message,
                                    String leftText,
                                    String rightText,
                                    boolean canCancel,
                                    Runnable leftRunnable,
                                    Runnable rightRunnable,
                                    Runnable dismissCallback) {
            // Drops dismissCallback, so a handler that does not override this method never runs
            // that callback.
            showDialog(cancelText, message, leftText, rightText, canCancel, leftRunnable, rightRunnable);
        }

        /**
         * 显示短提示。
         *
         * @param msg 提示内容
         */
        void showToast(String msg);

    }

    /**
     * Never null: the constructors replace null with a DefaultPlatform.
     */
    private final PlatformHandler platform;

    public PlatformFacade() {
        this(new DefaultPlatform());
    }

    PlatformFacade(@Nullable PlatformHandler platform) {
        this.platform = platform == null ? new DefaultPlatform() : platform;
    }

    /**
     * 获取退出任务。
     *
     * @return 退出 Runnable
     */
    @Nullable
    Runnable createExitTask() {
        // wrap defers execution. Running the returned Runnable posts the exit task to the main
        // thread instead of running it on the caller's thread.
        Runnable r = platform.createExitTask();
        return wrap(r);
    }

    /**
     * 打开内嵌浮层。
     *
     * @param afterUrl 需要展示的 H5 地址
     */
    public void openOverlay(final String afterUrl) {
        // An empty URL is ignored. The handler runs later on the main thread, so this returns
        // before the overlay opens.
        if (afterUrl == null || afterUrl.length() == 0) return;
        YGLog.d("[YGSDK][Web] open activity url=" + afterUrl);
        MainThreadExecutor.post(() -> platform.openOverlay(afterUrl));
    }

    /**
     * 显示弹窗（含 dismiss 回调）。弹窗未经按钮关闭或无法显示时执行 dismissRunnable。
     */
    public void showDialogWithCallback(final String cancelText,
                                       final String message,
                                       final String leftText,
                                       final String rightText,
                                       final boolean canCancel,
                                       final Runnable leftRunnable,
                                       final Runnable rightRunnable,
                                       final Runnable dismissRunnable) {
        // Without a message no dialog is built, but the dismiss callback is still posted, so the
        // caller's dismiss path runs.
        if (message == null || message.length() == 0) {
            MainThreadExecutor.post(dismissRunnable);
            return;
        }
        // A missing title is replaced with the localized "hint" string.
        final String title = cancelText == null || cancelText.length() == 0
                ? LanguageManager.getInstance().getString("hint")
                : cancelText;
        // Null labels become empty strings, which DefaultPlatform treats as no button.
        final String left = leftText == null ? "" : leftText;
        final String right = rightText == null ? "" : rightText;
        MainThreadExecutor.post(() -> platform.showDialogFull(
                title, message, left, right, canCancel, leftRunnable, rightRunnable, dismissRunnable));
    }

    /**
     * 用外部浏览器打开链接。
     *
     * @param url 目标地址
     */
    public void openExternalUrl(final String url) {
        // Same pattern as the other public entry points: validate on the calling thread, act on
        // the main thread.
        if (url == null || url.length() == 0) return;
        MainThreadExecutor.post(() -> platform.openExternalUrl(url));
    }

    /**
     * 外部浏览器别名入口。
     *
     * @param url 目标地址
     */
    public void openExternalUrlAlias(String url) {
        // Delegates unchanged, so it has the same empty-URL check and main-thread posting.
        openExternalUrl(url);
    }

    /**
     * 创建外部浏览器任务。
     *
     * @param url 目标地址
     * @return 用于主线程调度的 Runnable
     */
    @Nullable
    Runnable createExternalUrlTask(String url) {
        // Returns null for a missing URL, so callers can tell that no task was created.
        if (url == null || url.length() == 0) return null;
        Runnable r = platform.createExternalUrlTask(url);
        return wrap(r);
    }

    /**
     * 在应用内 WebView 打开 URL。
     *
     * @param url 目标地址
     */
    public void openInternalUrl(final String url) {
        // An empty URL is ignored; the logged URL is the one passed to the handler.
        if (url == null || url.length() == 0) return;
        YGLog.d("[YGSDK][Web] open internal url=" + url);
        MainThreadExecutor.post(() -> platform.openInternalUrl(url));
    }

    /**
     * 内置 WebView 别名入口。
     *
     * @param url 目标地址
     */
    public void openInternalUrlAlias(String url) {
        openInternalUrl(url);
    }

    /**
     * 创建应用内 WebView 任务。
     *
     * @param url 目标地址
     * @return 用于主线程调度的 Runnable
     */
    @Nullable
    Runnable createInternalUrlTask(String url) {
        // Returns null for a missing URL, like createExternalUrlTask, before asking the handler.
        if (url == null || url.length() == 0) return null;
        Runnable r = platform.createInternalUrlTask(url);
        return wrap(r);
    }

    /**
     * 显示短提示。
     *
     * @param msg 提示内容
     */
    public void showToast(final String msg) {
        // An empty message shows nothing; otherwise the toast is shown later on the main thread.
        if (msg == null || msg.length() == 0) return;
        MainThreadExecutor.post(() -> platform.showToast(msg));
    }

    @Nullable
    private static Runnable wrap(@Nullable Runnable task) {
        // The returned Runnable only posts the task, which then runs later on the main thread
        // whichever thread calls the wrapper.
        if (task == null) {
            return null;
        }
        // 统一切回主线程执行。
        return () -> MainThreadExecutor.post(task);
    }

}
