package com.telnorel.publishsdk.internal.core;

import android.os.Handler;
import android.os.Looper;

/**
 * 把 Runnable 投递到主线程执行。
 * 设置了 dispatcher 时直接交给它，否则走主 Looper 的 Handler.post。
 * 主 Looper 不可用时直接在当前线程执行，避免任务丢失。
 */
public final class MainThreadRunner {

    /**
     * Runnable 投递接口。
     */
    public interface RunnableDispatcher {

        /**
         * 把 runnable 投递到应使用的线程执行。
         * @param runnable Runnable
         */
        void dispatch(Runnable runnable);
    }

    /**
     * When set, every task goes to it and the main-Looper checks below are skipped entirely.
     */
    private static RunnableDispatcher dispatcher;

    /**
     * 投递到主线程执行。
     * 当前已在主线程或主 Looper 不可用时同步执行。
     * @param task 回调或任务
     */
    public static void post(Runnable task) {
        if (task == null) return;

        // The field is read once, so the null check and the dispatch call use the same reference.
        RunnableDispatcher current = dispatcher;
        if (current != null) {
            // 已设置 dispatcher，直接交给它
            current.dispatch(task);
            return;
        }

        boolean ran = false;
        try {
            Looper mainLooper = Looper.getMainLooper();
            // myLooper() is null on threads without a Looper, so those threads always post to the
            // main Handler.
            boolean alreadyOnTarget = mainLooper != null && Looper.myLooper() == mainLooper;
            if (alreadyOnTarget || mainLooper == null) {
                // 已在主线程或没有主 Looper，直接执行
                ran = true;
                task.run();
            } else {
                // If creating the Handler or posting throws, the catch runs the task on the
                // calling thread instead.
                new Handler(mainLooper).post(task);
            }
        } catch (Throwable throwable) {
            // A task that already ran here and threw is not run again; its error reaches the
            // caller.
            if (ran) {
                throw throwable;
            }
            // 投递失败时同步执行一次，避免任务丢失
            task.run();
        }
    }

}
