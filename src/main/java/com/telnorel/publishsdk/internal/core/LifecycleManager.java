/*
 * Keeps one process-wide record of whether the host is started and resumed and which activity was
 * seen last, and forwards host lifecycle calls to ChannelManager. Each state-changing dispatch
 * method flips started, resumed or released under the object lock, then calls ChannelManager
 * outside the lock only if a flag actually changed, so repeated calls reach plugins once. Once
 * register has added it as the Application's activity callbacks, it pushes each created, started
 * or resumed activity into ActivityStack and activityRef. When that activity is the tracked top
 * one, it asks RuntimeManager to resume deferred plugin initialization. dispatchPendingState
 * replays the recorded state for plugins that are initialized later.
 */
package com.telnorel.publishsdk.internal.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telnorel.publishsdk.internal.network.RequestCache;

import java.lang.ref.WeakReference;

public final class LifecycleManager implements Application.ActivityLifecycleCallbacks {

    /**
     * A single shared instance, so the flags below describe the whole process and the callbacks
     * are attached to at most one Application at a time.
     */
    private static final LifecycleManager INSTANCE = new LifecycleManager();

    /**
     * Weak references keep the manager from holding the Application or Activity alive; once either
     * is collected, the getters see null.
     */
    private WeakReference<Application> applicationRef;
    private WeakReference<Activity> activityRef;
    /**
     * Set only after registerActivityLifecycleCallbacks returned normally; reset checks it before
     * unregistering.
     */
    private boolean registered;
    private boolean started;
    private boolean resumed;
    /**
     * Set by dispatchDestroy so onDestroy is sent once, and cleared again by dispatchResume or
     * reset.
     */
    private boolean released;

    private LifecycleManager() {
    }

    public static LifecycleManager getInstance() {
        return INSTANCE;
    }

    /**
     * A repeat call with the Application already registered returns early. Any other Application
     * first goes through reset, which unregisters from the previous one and clears all flags. If
     * registering throws, the manager stays unregistered with no Application reference.
     */
    public synchronized void register(Application application) {
        if (application == null) {
            return;
        }

        Application currentApplication = applicationRef == null ? null : applicationRef.get();
        if (registered && currentApplication == application) {
            return;
        }

        // This also clears started and resumed, so registering a different Application forgets any
        // state waiting to be replayed.
        reset();
        try {
            application.registerActivityLifecycleCallbacks(this);
            applicationRef = new WeakReference<Application>(application);
            registered = true;
        } catch (Throwable throwable) {
            registered = false;
            applicationRef = null;
        }
    }

    public synchronized Activity getCurrentActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isResumed() {
        return resumed;
    }

    // Replays lifecycle states reached before the plugins were initialized.
    public void dispatchPendingState() {
        if (isStarted()) {
            ChannelManager.getInstance().onStart();
        }

        // onStart is replayed before onResume, the same order a normal lifecycle delivers them.
        if (isResumed()) {
            ChannelManager.getInstance().onResume();
        }
    }

    public void dispatchPrepare() {
        ChannelManager.getInstance().prepare();
    }

    public void dispatchCreate(Bundle savedInstanceState) {
        ChannelManager.getInstance().onCreate(savedInstanceState);
    }

    /**
     * The flags are read and cleared in one locked step, then plugins get onPause, onStop and
     * onDestroy in that order, each only where it applies. Example: resumed=true, started=true,
     * released=false gives all three calls; an immediate second call gives none, because both
     * flags are now false and released is true.
     */
    public void dispatchDestroy() {
        boolean shouldPause;
        boolean shouldStop;
        boolean shouldDestroy;
        synchronized (this) {
            shouldPause = resumed;
            shouldStop = started;
            shouldDestroy = !released;
            started = false;
            resumed = false;
            released = true;
        }
        if (shouldPause) {
            ChannelManager.getInstance().onPause();
        }
        if (shouldStop) {
            ChannelManager.getInstance().onStop();
        }
        if (shouldDestroy) {
            ChannelManager.getInstance().onDestroy();
        }
        // The activity stack and current activity are dropped only after plugins have seen the
        // destroy calls.
        ActivityStack.getInstance().clear();
        synchronized (this) {
            activityRef = null;
        }
    }

    public void dispatchNewIntent(Intent intent) {
        ChannelManager.getInstance().onNewIntent(intent);
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        ChannelManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        ChannelManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void dispatchWindowFocus(boolean hasFocus) {
        ChannelManager.getInstance().onWindowFocusChanged(hasFocus);
    }

    public void dispatchStart() {
        boolean dispatch;
        synchronized (this) {
            // Only the first start after a stop dispatches, for example two dispatchStart calls in
            // a row give one onStart.
            dispatch = !started;
            started = true;
        }
        if (dispatch) {
            ChannelManager.getInstance().onStart();
            // Each real transition to started also retries requests held in RequestCache.
            RequestCache.getInstance().retryPending();
        }
    }

    public void dispatchResume() {
        boolean dispatch;
        synchronized (this) {
            dispatch = !resumed;
            resumed = true;
            // Clearing released here lets a later dispatchDestroy send onDestroy again.
            released = false;
        }
        if (dispatch) {
            ChannelManager.getInstance().onResume();
        }
    }

    public void dispatchPause() {
        boolean dispatch;
        synchronized (this) {
            // Pause and stop dispatch only if the matching flag was set, so an unbalanced call is
            // dropped.
            dispatch = resumed;
            resumed = false;
        }
        if (dispatch) {
            ChannelManager.getInstance().onPause();
        }
    }

    public void dispatchStop() {
        boolean dispatch;
        synchronized (this) {
            dispatch = started;
            started = false;
        }
        if (dispatch) {
            ChannelManager.getInstance().onStop();
        }
    }

    public void dispatchSaveState(Bundle outState) {
        ChannelManager.getInstance().onSaveInstanceState(outState);
    }

    public void dispatchLowMemory() {
        ChannelManager.getInstance().onLowMemory();
    }

    public void dispatchConfigurationChanged(Configuration newConfig) {
        ChannelManager.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Errors while unregistering are ignored so the fields are still cleared. Plugins are not
     * notified here; dispatchDestroy is the method that sends teardown calls.
     */
    public synchronized void reset() {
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
        released = false;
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

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (getCurrentActivity() == activity) {
            ActivityStack.getInstance().clear();
            synchronized (this) {
                activityRef = null;
            }
        }
        TopActivityTracker.getInstance().remove(activity);
    }

    private void trackActivity(Activity activity) {
        // Records the activity as current and, if it is the tracked top, lets RuntimeManager run
        // initialization that was deferred for lack of a host activity.
        if (activity == null) {
            return;
        }
        ActivityStack.getInstance().push(activity);
        // The lock covers only the reference swap; ActivityStack and RuntimeManager are called
        // outside it.
        synchronized (this) {
            activityRef = new WeakReference<Activity>(activity);
        }
        if (TopActivityTracker.getInstance().isTop(activity)) {
            RuntimeManager.getInstance().resumeDeferredInit();
        }
    }
}
