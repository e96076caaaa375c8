/*
 * Opens HTTP(S) pages either in this Activity, through a WebViewController attached to it, or as a
 * layer over another Activity by delegating to WebOverlay. open and onCreate both check the URL
 * with shouldOpenInternally. The page's close command finishes the activity. The background
 * command defers finishing until the next onResume.
 */
package com.telnorel.publishsdk.internal.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 展示活动H5页面的Activity，并提供H5浮层的打开与关闭入口。
 */
public final class YGWebActivity extends Activity {
    /**
     * Carries the URL from open to onCreate.
     */
    private static final String EXTRA_URL = "com.telnorel.publishsdk.extra.URL";

    private WebViewController container;
    private boolean closeWhenForeground;

    /**
     * 以独立Activity打开H5页面。
     */
    public static void open(Context context, String rawUrl) {
        // A null context or a refused URL returns silently; nothing is started.
        if (context == null || !shouldOpenInternally(rawUrl, new TrustedUrlPolicy())) {
            return;
        }
        Intent intent = new Intent(context, YGWebActivity.class);
        intent.putExtra(EXTRA_URL, rawUrl);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 在当前Activity上展示H5浮层。
     */
    public static void openActivityOverlay(Activity activity, String rawUrl) {
        WebOverlay.show(activity, rawUrl);
    }

    /**
     * 展示H5浮层，并在浮层关闭或初始化失败后执行回调。
     */
    public static void openActivityOverlay(Activity activity, String rawUrl, Runnable onFinish) {
        WebOverlay.showWithCallback(activity, rawUrl, onFinish);
    }

    /**
     * 关闭当前展示的H5浮层。
     */
    public static void closeActivityOverlay() {
        WebOverlay.dismissCurrent();
    }

    static boolean shouldOpenInternally(String rawUrl, TrustedUrlPolicy urlValidator) {
        // A null validator is replaced with a new TrustedUrlPolicy.
        TrustedUrlPolicy validator = urlValidator != null ? urlValidator : new TrustedUrlPolicy();
        // The URL must be non-null, non-empty and pass isHttpUrl.
        return rawUrl != null && rawUrl.length() > 0 && validator.isHttpUrl(rawUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent gives "", and a missing extra gives null; both fail the check below and
        // finish the activity.
        String rawUrl = getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_URL);
        if (!shouldOpenInternally(rawUrl, new TrustedUrlPolicy())) {
            finish();
            return;
        }
        container = new WebViewController(this, rawUrl, WebCallbackFactory.createCallback(
                new WebCallbackFactory.NavigationListener() {
                    @Override
                    public void onClose() {
                        finish();
                    }

                    @Override
                    public void onBackground() {
                        closeWhenForeground = true;
                    }
                }));
        container.attachToActivity();
    }

    @Override
    protected void onDestroy() {
        if (container != null) {
            container.destroyWebView();
            container = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (container != null && container.canGoBack()) {
            container.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before finishing, so the close happens once per background request.
        if (closeWhenForeground) {
            closeWhenForeground = false;
            finish();
        }
    }
}
