/*
 * Timer task that, when it fires on the scheduler thread, posts its wrapped action to
 * MainThreadRunner instead of running it there.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.core.MainThreadRunner;

class MainThreadRunnable implements Runnable {

    final Runnable action;
    final TimerSchedulerImpl owner;

    MainThreadRunnable(final TimerSchedulerImpl owner, final Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void run() {
        MainThreadRunner.post(action);
    }
}
