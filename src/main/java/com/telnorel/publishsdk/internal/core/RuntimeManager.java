/*
 * Runs SDK start-up and shutdown, using a generation counter to discard stale work. initialize
 * checks its arguments, bumps the generation, records the activity, loads SdkConfig, registers
 * lifecycle callbacks and starts OAID collection, whose callback runs initializeForGeneration with
 * the generation captured then. If no top activity exists at that point, the generation is parked
 * in pendingGeneration. resumeDeferredInit, reached through LifecycleManager when the top activity
 * appears, reruns it on the main thread. release bumps the generation, so any queued or parked
 * initialization is skipped, then tears down lifecycle state, plugins and dispatcher state.
 */
package com.telnorel.publishsdk.internal.core;

import android.app.Activity;
import android.app.Application;

import com.telnorel.publishsdk.api.YGPlatformAction;
import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.network.RequestCache;
import com.telnorel.publishsdk.model.YGPlatformError;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class RuntimeManager {

    private static final RuntimeManager INSTANCE = new RuntimeManager();

    /**
     * Incremented by every initialize and release; deferred work carries the value it started with
     * and does nothing once the counter has moved on.
     */
    private final AtomicInteger generation = new AtomicInteger();

    // Generation waiting for a host activity before plugin initialization, or -1.
    private volatile int pendingGeneration = -1;

    private RuntimeManager() {
    }

    public static RuntimeManager getInstance() {
        return INSTANCE;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        SdkConfig.getInstance().setDebugEnabled(debugEnabled);
        YGLog.d("[YGSDK][Runtime] debugEnabled=" + debugEnabled);
    }

    /**
     * Logging runs before the checks; a null activity or params throws IllegalArgumentException
     * before any state changes.
     */
    public void initialize(Activity activity, Map<String, String> params) {
        YGLog.d("[YGSDK][Runtime] initialize begin activity="
                + (activity == null ? "null" : activity.getClass().getName()));
        YGLog.d("[YGSDK][Runtime] initialize params", params);
        if (activity == null) {
            throw new IllegalArgumentException("初始化Activity为空");
        }
        if (params == null) {
            throw new IllegalArgumentException("初始化参数为空");
        }

        // Example: a first call gets 1; if initialize is called again before OAID collection
        // finishes, the counter is 2 and the callback carrying 1 is skipped.
        final int targetGeneration = generation.incrementAndGet();
        // Drops any generation parked by an earlier call, so only this call's callback can start
        // plugins.
        pendingGeneration = -1;
        TopActivityTracker.getInstance().track(activity);
        ActivityStack.getInstance().push(activity);
        SdkConfig.getInstance().init(activity.getApplicationContext(), params);

        Application application = activity.getApplication();
        if (application != null) {
            YGLog.d("[YGSDK][Runtime] register lifecycle callbacks");
            LifecycleManager.getInstance().register(application);
        }

        YGLog.d("[YGSDK][Runtime] context initialized, wait OAID before plugin init");
        YGOaidIdentifierCollector.getInstance().collectAsync(
                SdkConfig.getInstance().getContext(),
                new DeferredInitRunnable(targetGeneration)
        );
    }

    /**
     * Reads the volatile field once and posts only if the parked value is still current. Example:
     * pending 3 after release moved the counter to 4 posts nothing.
     */
    void resumeDeferredInit() {
        final int targetGeneration = pendingGeneration;
        if (targetGeneration >= 0 && targetGeneration == generation.get()) {
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    initializeForGeneration(targetGeneration);
                }
            });
        }
    }

    private void initializeForGeneration(int initializeGeneration) {
        // Checked again on the main thread, because release or a new initialize may have run after
        // this work was queued.
        if (initializeGeneration != generation.get()) {
            YGLog.d("[YGSDK][Runtime] skip stale initialize generation=" + initializeGeneration);
            return;
        }

        Activity activity = TopActivityTracker.getInstance().getTop();
        if (activity == null) {
            // Parked rather than retried, so initialization waits until LifecycleManager sees the
            // tracked top activity again.
            pendingGeneration = initializeGeneration;
            YGLog.d("[YGSDK][Runtime] defer initialize until Host Activity returns generation=" + initializeGeneration);
            return;
        }
        pendingGeneration = -1;

        // The request cache is prepared and retried before plugins load, so retries do not depend
        // on plugin success.
        RequestCache.getInstance().init(SdkConfig.getInstance().getContext());
        RequestCache.getInstance().retryPending();
        try {
            YGLog.d("[YGSDK][Runtime] load plugins");
            ChannelManager.getInstance().load();
            YGLog.d("[YGSDK][Runtime] initialize plugins");
            ChannelManager.getInstance().initialize(activity);
            // Plugins initialized after the host already started or resumed get those calls
            // replayed now.
            LifecycleManager.getInstance().dispatchPendingState();
            YGLog.d("[YGSDK][Runtime] initialize finished");
        } catch (RuntimeException throwable) {
            YGLog.d("[YGSDK][Runtime] initialize failed: " + throwable.getMessage());
            ActionDispatcher.getInstance().dispatch(
                    YGPlatformAction.INIT_FAILURE,
                    YGPlatformError.initFailure(throwable.getMessage()).toMap()
            );
        }
    }

    public void release() {
        YGLog.d("[YGSDK][Runtime] release begin");
        // Bumping the counter first invalidates any queued or parked initialization before
        // teardown starts.
        generation.incrementAndGet();
        pendingGeneration = -1;
        try {
            LifecycleManager.getInstance().dispatchDestroy();
            ChannelManager.getInstance().release();
        } finally {
            ActionDispatcher.getInstance().reset();
            ActivityStack.getInstance().clear();
            LifecycleManager.getInstance().reset();
        }
        YGLog.d("[YGSDK][Runtime] release finished");
    }

    /**
     * Carries the generation captured in initialize into the OAID callback.
     */
    private static final class DeferredInitRunnable implements Runnable {

        private final int generation;

        DeferredInitRunnable(int generation) {
            this.generation = generation;
        }

        @Override
        public void run() {
            RuntimeManager.getInstance().initializeForGeneration(generation);
        }
    }
}
