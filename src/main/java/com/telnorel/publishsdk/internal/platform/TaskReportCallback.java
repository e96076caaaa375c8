/*
 * Takes a report result on whatever thread the sender calls back on, and posts it through the
 * tracker's runOnCoreThread together with its task, so the tracker can check whether that task is
 * still current.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.model.YGError;

class TaskReportCallback implements OnlineTimeTracker.ReportCallback {

    final OnlineTimeTracker.SessionTask task;
    final OnlineTimeTracker tracker;

    TaskReportCallback(final OnlineTimeTracker tracker, final OnlineTimeTracker.SessionTask task) {
        this.tracker = tracker;
        this.task = task;
    }

    @Override
    public void onResult(String entityText, YGError error) {
        tracker.runOnCoreThread(new ReportResultRunnable(this, error, entityText));
    }
}
