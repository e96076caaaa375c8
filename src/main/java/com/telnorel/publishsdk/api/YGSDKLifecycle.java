/*
 * Static relay for the host activity's lifecycle callbacks. Each method logs its arguments and
 * forwards the event to the ActivityLifecycleTracker singleton, so the game must call the matching
 * method from each Activity callback for the tracker to see that event. Several callbacks are
 * renamed along the way: resume becomes foreground, destroy becomes app exit, and instance-state
 * save and restore go to saveState and restoreState.
 */
package com.telnorel.publishsdk.api;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.core.ActivityLifecycleTracker;

public final class YGSDKLifecycle {

    /**
     * The private constructor prevents instances because every member is static.
     */
    private YGSDKLifecycle() {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        YGLog.d("[YGSDK][Lifecycle] onActivityResult requestCode=" + requestCode
                + ", resultCode=" + resultCode
                + ", data=" + data);
        ActivityLifecycleTracker.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onBackPressed() {
        YGLog.d("[YGSDK][Lifecycle] onBackPressed");
        ActivityLifecycleTracker.getInstance().onBackPressed();
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        YGLog.d("[YGSDK][Lifecycle] onConfigurationChanged config=" + newConfig);
        ActivityLifecycleTracker.getInstance().onConfigurationChanged(newConfig);
    }

    public static void onDestroy() {
        YGLog.d("[YGSDK][Lifecycle] onDestroy");
        // Destroying the activity is reported to the tracker as the app exiting.
        ActivityLifecycleTracker.getInstance().onAppExit();
    }

    public static void onNewIntent(Intent intent) {
        YGLog.d("[YGSDK][Lifecycle] onNewIntent intent=" + intent);
        ActivityLifecycleTracker.getInstance().onNewIntent(intent);
    }

    public static void onPause() {
        YGLog.d("[YGSDK][Lifecycle] onPause");
        // A pause is forwarded as the tracker's app-pause event.
        ActivityLifecycleTracker.getInstance().onAppPause();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The arrays go through YGLog.format because plain string concatenation would print only
        // the array type and hash, not its contents.
        YGLog.d("[YGSDK][Lifecycle] onRequestPermissionsResult requestCode=" + requestCode
                + ", permissions=" + YGLog.format(permissions)
                + ", grantResults=" + YGLog.format(grantResults));
        ActivityLifecycleTracker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onRestart() {
        YGLog.d("[YGSDK][Lifecycle] onRestart");
        // Restart keeps its name on the tracker side, unlike start, stop and resume.
        ActivityLifecycleTracker.getInstance().onRestart();
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
        YGLog.d("[YGSDK][Lifecycle] onRestoreInstanceState bundle=" + savedInstanceState);
        // The restored bundle goes to restoreState, which pairs with saveState in
        // onSaveInstanceState.
        ActivityLifecycleTracker.getInstance().restoreState(savedInstanceState);
    }

    public static void onResume() {
        YGLog.d("[YGSDK][Lifecycle] onResume");
        // A resume is reported as the app coming to the foreground, not as a separate resume
        // event.
        ActivityLifecycleTracker.getInstance().onAppForeground();
    }

    public static void onSaveInstanceState(Bundle outState) {
        YGLog.d("[YGSDK][Lifecycle] onSaveInstanceState bundle=" + outState);
        // The outgoing bundle is handed to the tracker's saveState before the activity may be
        // destroyed.
        ActivityLifecycleTracker.getInstance().saveState(outState);
    }

    public static void onStart() {
        YGLog.d("[YGSDK][Lifecycle] onStart");
        // A start maps to the tracker's app-start event.
        ActivityLifecycleTracker.getInstance().onAppStart();
    }

    public static void onStop() {
        YGLog.d("[YGSDK][Lifecycle] onStop");
        // A stop maps to the tracker's app-stop event.
        ActivityLifecycleTracker.getInstance().onAppStop();
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        YGLog.d("[YGSDK][Lifecycle] onWindowFocusChanged hasFocus=" + hasFocus);
        ActivityLifecycleTracker.getInstance().onWindowFocusChanged(hasFocus);
    }
}
