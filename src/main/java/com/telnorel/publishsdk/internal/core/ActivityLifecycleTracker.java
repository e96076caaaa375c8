/*
 * Tracks the app's current Activity and turns host lifecycle calls into plugin events with no
 * repeats. As a singleton registered with the Application, it listens only to activity create,
 * start, resume and destroy. It keeps a weak reference to the latest activity, mirrors it into
 * CurrentActivity and lets ActivityTracker decide whether pending SDK init can resume. The onApp*
 * methods flip the started, resumed and destroyed flags and dispatch to PluginFacade only when a
 * flag actually changes. Flags are read and written under this object's monitor, while dispatch
 * runs outside it. Methods such as onBackPressed, onNewIntent and saveState forward host callbacks
 * straight to PluginFacade.
 */
package com.telnorel.publishsdk.internal.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telnorel.publishsdk.internal.network.RequestCache;

import java.lang.ref.WeakReference;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final ActivityLifecycleTracker instance = new ActivityLifecycleTracker();

    private WeakReference<Activity> activityRef;
    private WeakReference<Application> applicationRef;
    /**
     * Set only by the onApp* methods and reset by unregister; the Activity callbacks never touch
     * these flags.
     */
    private boolean started;
    private boolean resumed;
    private boolean destroyed;
    /**
     * True only after registerActivityLifecycleCallbacks succeeded; unregister checks it before
     * calling the platform.
     */
    private boolean registered;

    private ActivityLifecycleTracker() {
    }

    /**
     * Runs on create, start and resume, so the latest of those calls wins. When ActivityTracker
     * reports a restore for this activity, pending SDK init is resumed.
     */
    private void trackActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        CurrentActivity.getInstance().setActivity(activity);
        synchronized (this) {
            activityRef = new WeakReference<Activity>(activity);
        }
        if (ActivityTracker.getInstance().tryRestore(activity)) {
            SdkRuntime.getInstance().resumePendingInit();
        }
    }

    public static ActivityLifecycleTracker getInstance() {
        return instance;
    }

    public void onBackPressed() {
        PluginFacade.getInstance().dispatchBackPressed();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PluginFacade.getInstance().dispatchActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PluginFacade.getInstance().dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Registering the same Application again does nothing. A different one first triggers
     * unregister, which also resets all flags and the tracked activity. If the platform call
     * throws, the tracker stays unregistered and holds no Application.
     */
    public synchronized void register(Application application) {
        if (application == null) {
            return;
        }
        Application current = applicationRef == null ? null : applicationRef.get();
        if (registered && current == application) {
            return;
        }
        unregister();
        try {
            application.registerActivityLifecycleCallbacks(this);
            applicationRef = new WeakReference<Application>(application);
            registered = true;
        } catch (Throwable ignored) {
            registered = false;
            applicationRef = null;
        }
    }

    public void onNewIntent(Intent intent) {
        PluginFacade.getInstance().dispatchNewIntent(intent);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        PluginFacade.getInstance().dispatchConfigurationChanged(newConfig);
    }

    public void restoreState(Bundle state) {
        PluginFacade.getInstance().dispatchRestoreState(state);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        PluginFacade.getInstance().dispatchWindowFocus(hasFocus);
    }

    /**
     * Dispatches pause, stop and destroy in that order, each only if the state calls for it.
     * Example: resumed=true, started=true, destroyed=false dispatches all three. A second call
     * finds resumed and started false and destroyed true, so it dispatches nothing but still
     * clears the activity references.
     */
    public void onAppExit() {
        boolean shouldPause;
        boolean shouldStop;
        boolean shouldDestroy;
        // Snapshot and reset in one locked step, so a concurrent onApp* call sees the new state
        // and does not repeat an event.
        synchronized (this) {
            shouldPause = resumed;
            shouldStop = started;
            shouldDestroy = !destroyed;
            resumed = false;
            started = false;
            destroyed = true;
        }
        if (shouldPause) {
            PluginFacade.getInstance().dispatchPause();
        }
        if (shouldStop) {
            PluginFacade.getInstance().dispatchStop();
        }
        if (shouldDestroy) {
            PluginFacade.getInstance().dispatchDestroy();
        }
        CurrentActivity.getInstance().clear();
        synchronized (this) {
            activityRef = null;
        }
    }

    public void saveState(Bundle outState) {
        PluginFacade.getInstance().dispatchSaveState(outState);
    }

    public void onAppPause() {
        boolean shouldPause;
        synchronized (this) {
            shouldPause = resumed;
            resumed = false;
        }
        if (shouldPause) {
            PluginFacade.getInstance().dispatchPause();
        }
    }

    public void onRestart() {
        PluginFacade.getInstance().dispatchRestart();
    }

    /**
     * Resumes and retries cached requests only on the change from not resumed; started is left as
     * it is.
     */
    public void onAppForeground() {
        boolean shouldResume = false;
        synchronized (this) {
            shouldResume = !resumed;
            resumed = true;
        }
        if (shouldResume) {
            PluginFacade.getInstance().dispatchResume();
            RequestCache.getInstance().retryPending();
        }
    }

    /**
     * Also clears destroyed, so a later onAppExit will dispatch destroy again.
     */
    public void onAppStart() {
        boolean shouldStart = false;
        synchronized (this) {
            shouldStart = !started;
            started = true;
            destroyed = false;
        }
        if (shouldStart) {
            PluginFacade.getInstance().dispatchStart();
        }
    }

    public void onAppStop() {
        boolean shouldStop = false;
        synchronized (this) {
            shouldStop = started;
            started = false;
        }
        if (shouldStop) {
            PluginFacade.getInstance().dispatchStop();
        }
    }

    public synchronized Activity getCurrentActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public synchronized boolean isResumed() {
        return resumed;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Replays start and then resume from the current flags without changing them, so plugins may
     * receive these events again.
     */
    public void resumeCurrentState() {
        if (isStarted()) {
            PluginFacade.getInstance().dispatchStart();
        }
        if (isResumed()) {
            PluginFacade.getInstance().dispatchResume();
        }
    }

    /**
     * Resets every flag and both references even when unregistration was skipped or threw,
     * returning to the initial unstarted state.
     */
    public synchronized void unregister() {
        Application application = applicationRef == null ? null : applicationRef.get();
        if (registered && application != null) {
            try {
                application.unregisterActivityLifecycleCallbacks(this);
            } catch (Throwable ignored) {
            }
        }
        applicationRef = null;
        registered = false;
        started = false;
        resumed = false;
        destroyed = false;
        activityRef = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        trackActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        trackActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        trackActivity(activity);
    }

    /**
     * Pause, stop and save-state callbacks are ignored; plugin pause and stop come only from
     * onAppPause, onAppStop and onAppExit.
     */
    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Only the tracked activity clears the references, so destroying another activity leaves the
     * current one in place.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (getCurrentActivity() == activity) {
            CurrentActivity.getInstance().clear();
            synchronized (this) {
                activityRef = null;
            }
        }
        ActivityTracker.getInstance().clearIfCurrent(activity);
    }
}
