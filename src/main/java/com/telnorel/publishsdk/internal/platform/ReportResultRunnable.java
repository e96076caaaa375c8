/*
 * Handles one report outcome on the tracker's posted path: an error sends the task to onTaskTimer
 * for a possible retry, and otherwise the response text goes to handleResponse with the same task.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.model.YGError;

class ReportResultRunnable implements Runnable {

    final TaskReportCallback owner;
    final YGError error;
    final String response;

    ReportResultRunnable(final TaskReportCallback owner, final YGError error, final String response) {
        this.owner = owner;
        this.error = error;
        this.response = response;
    }

    @Override
    public void run() {
        // When an error is present, any response text is ignored.
        if (error != null) {
            owner.tracker.onTaskTimer(owner.task);
            return;
        }
        owner.tracker.handleResponse(response, owner.task);
    }
}
