/*
 * Runs an action on the tracker's shared executor after a delay in seconds, with negative delays
 * clamped to zero. It returns the ScheduledFuture as the handle and posts the action to
 * MainThreadRunner when the delay is up.
 */
package com.telnorel.publishsdk.internal.platform;

import java.util.concurrent.TimeUnit;

class TimerSchedulerImpl implements OnlineTimeTracker.TimerScheduler {

    @Override
    public Object schedule(long delaySeconds, Runnable action) {
        return OnlineTimeTracker.executor.schedule(new MainThreadRunnable(this, action), Math.max(0, delaySeconds), TimeUnit.SECONDS);
    }
}
