/*
 * Holds one process-wide weak reference to an Activity, so the Activity can still be
 * garbage-collected. setActivity replaces it and null clears it. getActivity returns null once the
 * reference is cleared or collected.
 */
package com.telnorel.publishsdk.internal.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class CurrentActivity {

    private static final CurrentActivity instance = new CurrentActivity();

    private WeakReference<Activity> activityRef;

    private CurrentActivity() {
    }

    public static CurrentActivity getInstance() {
        return instance;
    }

    public void clear() {
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
    }

    public void setActivity(Activity activity) {
        if (activity == null) {
            activityRef = null;
        } else {
            activityRef = new WeakReference<Activity>(activity);
        }
    }

    public Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }
}
