/*
 * Coordinates the SDK lifecycle. initialize binds the activity and context right away, then waits
 * for asynchronous OAID collection before plugin setup, which is posted through MainThreadRunner.
 * A generation counter tags each initialize call; release and any later initialize increment it,
 * so a callback from an earlier call sees a mismatch and does nothing. When no host Activity is
 * current at callback time, the generation is parked in pendingGeneration, and resumePendingInit
 * re-posts it later. Runtime exceptions from plugin setup become an INIT_FAILURE event instead of
 * being thrown.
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

/**
 * SDK 对外生命周期的内部协调器。
 *
 * <p>负责初始化、调试开关、恢复延迟的初始化和释放；先加载上下文并等待 OAID，再初始化插件。</p>
 */
public final class SdkRuntime {
    private static final SdkRuntime INSTANCE = new SdkRuntime();

    /**
     * Incremented by each initialize and release; a posted task runs only if the generation it
     * captured still equals this value.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * -1 means no deferred init; any other value is the generation waiting for a host Activity.
     */
    private volatile int pendingGeneration = -1;

    private SdkRuntime() {
    }

    public static SdkRuntime getInstance() {
        return INSTANCE;
    }

    public void initialize(Activity activity, Map<String, String> initParameters) {
        YGLog.d("[YGSDK][Runtime] initialize begin activity="
                + (activity == null ? "null" : activity.getClass().getName()));
        YGLog.d("[YGSDK][Runtime] initialize params", initParameters);
        // Null arguments are rejected synchronously, before any state changes, so a bad call
        // leaves the previous session untouched.
        if (activity == null) {
            throw new IllegalArgumentException("初始化Activity为空");
        }
        if (initParameters == null) {
            throw new IllegalArgumentException("初始化参数为空");
        }

        // For example, a second initialize moves the counter from 1 to 2, so the first call's
        // pending callback compares 1 with 2 and skips.
        final int currentGeneration = generation.incrementAndGet();
        // Drops any init deferred by an earlier generation so resumePendingInit cannot revive it.
        pendingGeneration = -1;
        // 先绑定当前 Activity 与上下文，再异步等待 OAID。
        ActivityTracker.getInstance().setCurrent(activity);
        CurrentActivity.getInstance().setActivity(activity);
        // Must run before collectAsync, which takes its context from getContext.
        SdkContext.getInstance().init(activity.getApplicationContext(), initParameters);

        Application application = activity.getApplication();
        if (application != null) {
            YGLog.d("[YGSDK][Runtime] register lifecycle callbacks");
            ActivityLifecycleTracker.getInstance().register(application);
        }
        YGLog.d("[YGSDK][Runtime] context initialized, wait OAID before plugin init");
        YGOaidIdentifierCollector.getInstance().collectAsync(
                SdkContext.getInstance().getContext(),
                new YGOaidIdentifierCollector.Completion() {
                    @Override
                    public void onComplete() {
                        MainThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                runInitIfCurrent(currentGeneration);
                            }
                        });
                    }
                });
    }

    public void setDebugEnabled(boolean debugEnabled) {
        SdkContext.getInstance().setDebugEnabled(debugEnabled);
        YGLog.d("[YGSDK][Runtime] debugEnabled=" + debugEnabled);
    }

    void resumePendingInit() {
        // The volatile field is read once, so the check and the posted task use the same value.
        final int currentGeneration = pendingGeneration;
        // Returns when nothing is deferred, or when a later initialize or release has moved the
        // generation on.
        if (currentGeneration < 0 || currentGeneration != generation.get()) {
            return;
        }
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                runInitIfCurrent(currentGeneration);
            }
        });
    }

    public void release() {
        YGLog.d("[YGSDK][Runtime] release begin");
        // 使尚未执行的初始化任务失效，避免释放后再初始化插件。
        generation.incrementAndGet();
        pendingGeneration = -1;
        // The finally block resets events, the current activity and lifecycle callbacks even if
        // onAppExit or plugin release throws; the exception still propagates.
        try {
            ActivityLifecycleTracker.getInstance().onAppExit();
            PluginFacade.getInstance().release();
        } finally {
            EventDispatcher.getInstance().reset();
            CurrentActivity.getInstance().clear();
            ActivityLifecycleTracker.getInstance().unregister();
        }
        YGLog.d("[YGSDK][Runtime] release finished");
    }

    private void runInitIfCurrent(int targetGeneration) {
        // Stale tasks from a superseded initialize, or from before a release, end here.
        if (targetGeneration != generation.get()) {
            YGLog.d("[YGSDK][Runtime] skip stale initialize generation=" + targetGeneration);
            return;
        }
        Activity activity = ActivityTracker.getInstance().getCurrent();
        // With no host Activity, the init is parked for resumePendingInit instead of being
        // dropped.
        if (activity == null) {
            pendingGeneration = targetGeneration;
            YGLog.d("[YGSDK][Runtime] defer initialize until Host Activity returns generation="
                    + targetGeneration);
            return;
        }
        pendingGeneration = -1;

        // The request cache is set up and pending requests retried before plugins load; this sits
        // outside the try, so its exceptions are not turned into INIT_FAILURE.
        RequestCache.getInstance().init(SdkContext.getInstance().getContext());
        RequestCache.getInstance().retryPending();

        try {
            YGLog.d("[YGSDK][Runtime] load plugins");
            PluginFacade.getInstance().registerDefaultPlugin();
            YGLog.d("[YGSDK][Runtime] initialize plugins");
            PluginFacade.getInstance().attachActivity(activity);
            ActivityLifecycleTracker.getInstance().resumeCurrentState();
            YGLog.d("[YGSDK][Runtime] initialize finished");
        } catch (RuntimeException e) {
            YGLog.d("[YGSDK][Runtime] initialize failed: " + e.getMessage());
            EventDispatcher.getInstance().dispatch(
                    YGPlatformAction.INIT_FAILURE,
                    YGPlatformError.initFailure(e.getMessage()).toMap());
        }

    }
}
