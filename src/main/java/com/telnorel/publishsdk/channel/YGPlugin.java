/*
 * Gives every plugin default, empty handlers for the activity lifecycle and result callbacks, so a
 * subclass overrides only the ones it needs. The only member a plugin must supply is getTag.
 */
package com.telnorel.publishsdk.channel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Base of every plugin. The lifecycle methods do nothing unless a plugin overrides them.
 */
public abstract class YGPlugin {

    /**
     * The only abstract member; each concrete plugin must return its tag.
     */
    public abstract int getTag();

    public void init(Activity activity) {
    }

    public void release() {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onBackPressed() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
