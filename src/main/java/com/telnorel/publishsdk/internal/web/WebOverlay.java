/*
 * Shows an HTTP(S) page as a dimmed full-screen layer added to the host Activity's decor view. The
 * static current field tracks at most one live instance, and a new show tears down the previous
 * one. present stacks a WebView panel, a loading view on top and a 15-second timer. Page events
 * from WebViewController restart or cancel the timer, while a timeout or a load error swaps in an
 * error card sized by LayoutMetrics. The flags contentShown, loadTimeoutArmed and closing
 * coordinate these paths. tearDown is the single exit: it removes the views, destroys the WebView,
 * unregisters lifecycle callbacks and runs onFinish at most once.
 */
package com.telnorel.publishsdk.internal.web;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.language.LocalizedStrings;

/**
 * 挂载在宿主Activity的DecorView上的活动H5浮层；
 * 加载失败或超时时显示居中的错误卡片，并提供关闭与重试按钮。
 */
final class WebOverlay implements Application.ActivityLifecycleCallbacks {
    /**
     * Each startLoadTimer call restarts the full 15 seconds.
     */
    private static final long LOAD_TIMEOUT_MS = 15_000L;
    /**
     * Set only in showWithCallback. tearDown clears it only while it still points at the instance
     * being torn down, so an old instance never clears a newer one.
     */
    private static WebOverlay current;

    private final Activity hostActivity;
    private final String url;
    private final TrustedUrlPolicy urlValidator;
    private final JsCommandHandler.CommandListener commandListener;
    private final Runnable onFinish;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Checks the flags as well as relying on removeCallbacks, so a run that lands after closing
     * began or after the load finished shows no card.
     */
    private final Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            if (!closing && loadTimeoutArmed) {
                showContent(WebLoadError.ofTimeout(url));
            }
        }
    };

    private FrameLayout overlayRoot;
    private FrameLayout panel;
    private View loadingView;
    private WebViewController webContainer;
    private View contentView;
    /**
     * True while the error card is up. In that state page-start events stop restarting the timer,
     * and page-finish events leave the card in place.
     */
    private boolean contentShown;
    private boolean loadTimeoutArmed;
    /**
     * Set by dismissAnimated so repeat dismiss calls during the 250 ms animation are ignored.
     * tearDown resets it.
     */
    private boolean closing;
    /**
     * Set when the page asks to go to the background. The next resume of the host activity then
     * closes the overlay.
     */
    private boolean closeOnResume;
    /**
     * Guards onFinish so that repeated tearDown calls run it only once.
     */
    private boolean finishNotified;

    private WebOverlay(Activity activity, String url, TrustedUrlPolicy urlValidator, Runnable onFinish) {
        this.hostActivity = activity;
        this.url = url;
        this.urlValidator = urlValidator;
        this.onFinish = onFinish;
        // The page's close command animates the overlay out. The background command only marks it
        // to close on the host's next resume.
        commandListener = WebCallbackFactory.createCallback(new WebCallbackFactory.NavigationListener() {
            @Override
            public void onClose() {
                dismissAnimated();
            }

            @Override
            public void onBackground() {
                closeOnResume = true;
            }
        });
    }

    static void show(Activity activity, String rawUrl) {
        showWithCallback(activity, rawUrl, null);
    }

    static void showWithCallback(Activity activity, String rawUrl, Runnable onFinish) {
        TrustedUrlPolicy urlValidator = new TrustedUrlPolicy();
        // A null activity, a null or empty URL, or one that fails isHttpUrl is refused before
        // anything is built. current is left untouched, and onFinish still runs so the caller's
        // flow continues.
        if (activity == null || rawUrl == null || rawUrl.length() == 0 || !urlValidator.isHttpUrl(rawUrl)) {
            YGLog.w("活动H5浮层拒绝加载URL: " + rawUrl);
            if (onFinish != null) {
                onFinish.run();
            }
            return;
        }
        if (current != null) {
            // The old overlay is torn down, which runs its own onFinish, before the new one takes
            // its place.
            current.tearDown();
        }
        current = new WebOverlay(activity, rawUrl, urlValidator, onFinish);
        current.present();
    }

    static void dismissCurrent() {
        if (current != null) {
            current.tearDown();
        }
    }

    /**
     * 创建页面加载期间展示的加载状态视图。
     */
    private View buildLoadingView() {
        FrameLayout root = new FrameLayout(hostActivity);
        // The loading view sits above the WebView panel and is clickable, so it takes taps meant
        // for the page while loading.
        root.setClickable(true);

        LinearLayout indicator = new LinearLayout(hostActivity);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        indicator.setGravity(Gravity.CENTER);
        indicator.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        indicator.setBackground(roundedBackground(Color.WHITE, dpToPx(10), 0, 0));
        ProgressBar spinner = new ProgressBar(hostActivity);
        indicator.addView(spinner, new LinearLayout.LayoutParams(dpToPx(22), dpToPx(22)));

        TextView text = buildTextView(localize("loading") + "...", 13, Color.rgb(85, 85, 85), Typeface.NORMAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = dpToPx(10);
        indicator.addView(text, textParams);

        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(indicator, indicatorParams);
        return root;
    }

    /**
     * 创建居中的错误/超时卡片。
     */
    private View buildContent(WebLoadError error) {
        FrameLayout root = new FrameLayout(hostActivity);
        root.setClickable(true);
        // Sizes come from the whole display metrics, not from the decor view's measured size.
        DisplayMetrics metrics = hostActivity.getResources().getDisplayMetrics();
        LayoutMetrics.LayoutSpec layoutSpec = LayoutMetrics.computeLayout(
                metrics.widthPixels,
                metrics.heightPixels,
                metrics.density
        );
        MaxHeightScrollView scrollView = new MaxHeightScrollView(hostActivity);
        // Caps the card at the spec height (82% of the screen height), so a tall card scrolls
        // instead of running off screen.
        scrollView.setMaxHeight(layoutSpec.height);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        LinearLayout panel = new LinearLayout(hostActivity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(layoutSpec.sidePadding, layoutSpec.verticalPadding, layoutSpec.sidePadding, layoutSpec.verticalPadding);
        panel.setBackground(roundedBackground(Color.WHITE, dpToPx(12), 0, 0));
        scrollView.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Landscape puts the summary and the debug panel side by side; portrait stacks them.
        if (layoutSpec.landscape) {
            addErrorContent(panel, error, layoutSpec);
        } else {
            addPortraitContent(panel, error, layoutSpec);
        }

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                layoutSpec.width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(scrollView, panelParams);
        return root;
    }

    private int dpToPx(float dp) {
        // Density is read on every call, and LayoutMetrics.toPx treats a non-positive density as
        // 1.
        return LayoutMetrics.toPx(dp, hostActivity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable roundedBackground(int color, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // A stroke is drawn only for a positive width; callers pass 0 for plain fills.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    private TextView buildButton(String label, int backgroundColor, int textColor, int textStyle) {
        TextView button = buildTextView(label, 14, textColor, textStyle);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundedBackground(backgroundColor, dpToPx(20), 0, 0));
        button.setClickable(true);
        return button;
    }

    private TextView buildErrorTitle(boolean landscape) {
        TextView title = buildTextView(localize("web_activity_load_failed_title"),
                landscape ? 16 : 17, Color.rgb(51, 51, 51), Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        // Font padding is dropped in landscape to save vertical space.
        title.setIncludeFontPadding(!landscape);
        return title;
    }

    private View buildDebugPanel(WebLoadError error, LayoutMetrics.LayoutSpec layoutSpec) {
        LinearLayout panel = new LinearLayout(hostActivity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The border width is 1 raw pixel, not 1dp.
        panel.setBackground(roundedBackground(Color.TRANSPARENT, dpToPx(6), Color.rgb(234, 234, 234), 1));

        TextView debugTitle = buildTextView(localize("web_activity_debug_info"), 12, Color.rgb(85, 85, 85), Typeface.BOLD);
        debugTitle.setGravity(Gravity.CENTER_VERTICAL);
        debugTitle.setIncludeFontPadding(false);
        debugTitle.setPadding(dpToPx(layoutSpec.landscape ? 10 : 12), 0, dpToPx(layoutSpec.landscape ? 10 : 12), 0);
        debugTitle.setBackground(roundedBackground(Color.rgb(249, 249, 249), dpToPx(6), 0, 0));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(layoutSpec.landscape ? 28 : 32));
        panel.addView(debugTitle, titleParams);

        MaxHeightScrollView scrollView = new MaxHeightScrollView(hostActivity);
        // Capped by spec.contentHeight, which LayoutMetrics fills with the message limit (360px in
        // its portrait 1080x2340 @3 example). Longer debug text scrolls inside.
        scrollView.setMaxHeight(layoutSpec.contentHeight);
        TextView message = buildTextView(error.describe(), 11, Color.rgb(102, 102, 102), Typeface.NORMAL);
        message.setIncludeFontPadding(false);
        message.setLineSpacing(0, layoutSpec.landscape ? 1.05f : 1.15f);
        message.setPadding(dpToPx(layoutSpec.landscape ? 10 : 12), dpToPx(layoutSpec.landscape ? 7 : 10),
                dpToPx(layoutSpec.landscape ? 10 : 12), dpToPx(layoutSpec.landscape ? 7 : 10));
        scrollView.addView(message, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return panel;
    }

    /**
     * 以淡出缩放动画关闭浮层。
     */
    private void dismissAnimated() {
        // A repeat call while the animation runs does nothing. tearDown clears closing afterwards,
        // so a later call takes the panel == null path.
        if (closing) {
            return;
        }
        closing = true;
        if (panel == null) {
            // With no panel (never presented, or already torn down) the overlay is removed at once
            // without animation.
            tearDown();
            return;
        }
        // Reverses the entry animation from present, and tearDown runs when the 250 ms animation
        // ends.
        panel.animate()
                .alpha(0f)
                .scaleX(0.92f)
                .scaleY(0.92f)
                .setDuration(250)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        tearDown();
                    }
                })
                .start();
    }

    private void onBackKey() {
        // While the error card is shown, back closes the overlay. Otherwise back walks the WebView
        // history first and closes only when there is nothing left to go back to.
        if (contentView != null) {
            dismissAnimated();
        } else if (webContainer != null && webContainer.canGoBack()) {
            webContainer.goBack();
        } else {
            dismissAnimated();
        }
    }

    private void addPortraitContent(LinearLayout panel, WebLoadError error, LayoutMetrics.LayoutSpec layoutSpec) {
        addSpinner(panel, dpToPx(40), dpToPx(16));
        panel.addView(buildErrorTitle(false), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addErrorMessage(panel, false, dpToPx(8), dpToPx(20));
        panel.addView(buildDebugPanel(error, layoutSpec), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addActionButtons(panel, layoutSpec);
    }

    /**
     * 释放WebView、监听器与覆盖层，并在首次释放时通知关闭回调。
     */
    private void tearDown() {
        // The timer is removed first so it cannot post a card during teardown. tearDown may run
        // several times (from dismiss, host destroy or a replacing show); each step checks for
        // null, and finishNotified keeps onFinish to one call.
        mainHandler.removeCallbacks(loadTimeout);
        unregisterLifecycle();
        if (webContainer != null) {
            webContainer.destroyWebView();
            webContainer = null;
        }
        removeContentView();
        if (overlayRoot != null) {
            // The root is only detached if it is still attached to a parent.
            ViewGroup parent = overlayRoot.getParent() instanceof ViewGroup
                    ? (ViewGroup) overlayRoot.getParent() : null;
            if (parent != null) {
                parent.removeView(overlayRoot);
            }
            overlayRoot = null;
        }
        panel = null;
        loadingView = null;
        loadTimeoutArmed = false;
        contentShown = false;
        closing = false;
        closeOnResume = false;
        // A newer overlay stored in current is not cleared.
        if (current == this) {
            current = null;
        }
        if (!finishNotified && onFinish != null) {
            finishNotified = true;
            onFinish.run();
        }
    }

    private void onRetryClicked() {
        // With no WebView there is nothing to reload, so retry closes instead.
        if (webContainer == null) {
            dismissAnimated();
            return;
        }
        // The timer is started before reload so that the loading view replaces the error card at
        // once.
        startLoadTimer();
        webContainer.reload();
    }

    /**
     * 创建浮层视图树并挂载到宿主DecorView；任一关键步骤失败都立即清理已创建资源。
     */
    private void present() {
        // Needs a decor view that is a ViewGroup. Otherwise tearDown runs, which still calls
        // onFinish.
        ViewGroup decor = hostActivity.getWindow() != null
                && hostActivity.getWindow().getDecorView() instanceof ViewGroup
                ? (ViewGroup) hostActivity.getWindow().getDecorView() : null;
        if (decor == null) {
            YGLog.w("活动H5浮层缺少DecorView");
            tearDown();
            return;
        }
        overlayRoot = new FrameLayout(hostActivity);
        // Translucent black backdrop over the host content.
        overlayRoot.setBackgroundColor(0x73000000);
        // Clickable so touches do not reach the host activity, and focusable so it can receive the
        // back key.
        overlayRoot.setClickable(true);
        overlayRoot.setFocusable(true);
        overlayRoot.setFocusableInTouchMode(true);

        panel = new FrameLayout(hostActivity);
        // The panel starts invisible at 0.92 scale and is animated in at the end of present.
        panel.setAlpha(0f);
        panel.setScaleX(0.92f);
        panel.setScaleY(0.92f);
        overlayRoot.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the panel so it draws above the WebView.
        loadingView = buildLoadingView();
        overlayRoot.addView(loadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Acts on ACTION_UP only and consumes it. The listener is set on both the root and the
        // WebView, so back works whichever one holds focus.
        View.OnKeyListener backKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackKey();
                    return true;
                }
                return false;
            }
        };
        overlayRoot.setOnKeyListener(backKeyListener);
        decor.addView(overlayRoot, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Started before the WebView is created, so the timeout also covers its creation.
        startLoadTimer();

        // Page start restarts the timer, page finish cancels it, and an error shows the card.
        webContainer = new WebViewController(hostActivity, url, commandListener, urlValidator, true,
                new WebViewController.PageListener() {
                    @Override
                    public void onPageStarted(String pageUrl) {
                        WebOverlay.this.onPageStarted(pageUrl);
                    }

                    @Override
                    public void onPageFinished(String pageUrl) {
                        cancelLoadTimer();
                    }

                    @Override
                    public void onError(WebLoadError error) {
                        showContent(error);
                    }
                });
        // If attaching fails, tearDown removes the root already added to the decor view and runs
        // onFinish.
        if (!webContainer.addWebView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))) {
            tearDown();
            return;
        }
        WebView webView = webContainer.getWebView();
        if (webView != null) {
            webView.setOnKeyListener(backKeyListener);
        }
        // Lifecycle callbacks are registered only after the WebView is attached.
        registerLifecycle();
        // Takes focus so the back-key listener receives events.
        overlayRoot.requestFocus();
        panel.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(250)
                .start();
    }

    private TextView buildTextView(String text, int textSizeSp, int color, int style) {
        TextView textView = new TextView(hostActivity);
        textView.setText(text);
        textView.setTextSize(textSizeSp);
        textView.setTextColor(color);
        textView.setIncludeFontPadding(true);
        textView.setTypeface(Typeface.DEFAULT, style);
        return textView;
    }

    private String localize(String key) {
        return LocalizedStrings.getInstance().getString(key);
    }

    private void addActionButtons(LinearLayout panel, LayoutMetrics.LayoutSpec layoutSpec) {
        LinearLayout actions = new LinearLayout(hostActivity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40));
        actionsParams.topMargin = dpToPx(layoutSpec.landscape ? 10 : 24);
        panel.addView(actions, actionsParams);

        TextView close = buildButton(localize("web_activity_close"),
                Color.rgb(242, 242, 242), Color.rgb(85, 85, 85), Typeface.NORMAL);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAnimated();
            }
        });
        // Width 0 with weight 1 on both buttons splits the row evenly, with a 12dp gap before
        // retry.
        actions.addView(close, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        TextView retry = buildButton(localize("web_activity_retry"),
                0xFFFF5A5F, Color.WHITE, Typeface.BOLD);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClicked();
            }
        });
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        retryParams.leftMargin = dpToPx(12);
        actions.addView(retry, retryParams);
    }

    /**
     * 横屏布局：左侧展示错误图标、标题和说明，右侧展示调试信息。
     */
    private void addErrorContent(LinearLayout panel, WebLoadError error, LayoutMetrics.LayoutSpec layoutSpec) {
        LinearLayout topRow = new LinearLayout(hostActivity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout summary = new LinearLayout(hostActivity);
        summary.setOrientation(LinearLayout.VERTICAL);
        summary.setGravity(Gravity.CENTER_HORIZONTAL);
        addSpinner(summary, dpToPx(34), dpToPx(8));
        summary.addView(buildErrorTitle(true), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addErrorMessage(summary, true, dpToPx(6), 0);
        // The summary takes 42% of the row width and the debug panel takes 58%.
        topRow.addView(summary, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.42f));

        LinearLayout.LayoutParams debugParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.58f);
        debugParams.leftMargin = dpToPx(12);
        topRow.addView(buildDebugPanel(error, layoutSpec), debugParams);
        panel.addView(topRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addActionButtons(panel, layoutSpec);
    }

    private void addErrorMessage(LinearLayout panel, boolean compact, int topMargin, int bottomMargin) {
        TextView message = buildTextView(localize("web_activity_load_failed_message"),
                compact ? 12 : 13, Color.rgb(136, 136, 136), Typeface.NORMAL);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(0, compact ? 1.05f : 1.15f);
        message.setIncludeFontPadding(!compact);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = topMargin;
        messageParams.bottomMargin = bottomMargin;
        panel.addView(message, messageParams);
    }

    private void onPageStarted(String pageUrl) {
        // Once the card is shown, page starts do not bring the loading view back. Only retry,
        // through startLoadTimer, clears contentShown.
        if (contentShown) {
            return;
        }
        // 页面开始加载时重新启动15秒超时计时。
        startLoadTimer();
    }

    private void addSpinner(LinearLayout panel, int sizePx, int bottomMarginPx) {
        WarningIconView spinner = new WarningIconView(hostActivity);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(sizePx, sizePx);
        spinnerParams.bottomMargin = bottomMarginPx;
        panel.addView(spinner, spinnerParams);
    }

    private void showContent(WebLoadError error) {
        // A null error is shown as a timeout for this URL.
        if (error == null) {
            error = WebLoadError.ofTimeout(url);
        }
        // The timer is disarmed and removed so it cannot post a second card.
        loadTimeoutArmed = false;
        contentShown = true;
        mainHandler.removeCallbacks(loadTimeout);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // Replaces any earlier card.
        removeContentView();
        // Already torn down, so there is nothing to attach the card to.
        if (overlayRoot == null) {
            return;
        }
        contentView = buildContent(error);
        overlayRoot.addView(contentView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Raised above the WebView panel and the loading view.
        contentView.bringToFront();
        // Focus goes back to the root so the back key reaches its listener.
        overlayRoot.requestFocus();
    }

    private void removeContentView() {
        if (contentView == null) {
            return;
        }
        ViewGroup parent = contentView.getParent() instanceof ViewGroup
                ? (ViewGroup) contentView.getParent() : null;
        if (parent != null) {
            parent.removeView(contentView);
        }
        contentView = null;
    }

    private void cancelLoadTimer() {
        loadTimeoutArmed = false;
        mainHandler.removeCallbacks(loadTimeout);
        // A finish event arriving after an error leaves the card in place.
        if (contentShown) {
            return;
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        removeContentView();
    }

    /**
     * 重新启动15秒加载超时计时，并显示加载视图。
     */
    private void startLoadTimer() {
        loadTimeoutArmed = true;
        // Clears contentShown so that later page events are handled normally, and removes any
        // card.
        contentShown = false;
        mainHandler.removeCallbacks(loadTimeout);
        mainHandler.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
        removeContentView();
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.bringToFront();
        }
    }

    private void registerLifecycle() {
        try {
            hostActivity.getApplication().registerActivityLifecycleCallbacks(this);
        } catch (Throwable error) {
            YGLog.w("注册活动H5生命周期监听失败: " + error.getMessage());
        }
    }

    private void unregisterLifecycle() {
        try {
            hostActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only a resume of the host activity closes the overlay, and only after the page asked to
        // go to the background.
        if (closeOnResume && activity == hostActivity) {
            dismissAnimated();
        }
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
        // The callbacks are registered on the Application, so teardown on host destroy keeps the
        // WebView and this listener from outliving the host.
        if (activity == hostActivity) {
            tearDown();
        }
    }

    /**
     * 用矢量绘制红色三角警示图标。
     */
    private static final class WarningIconView extends View {
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        WarningIconView(Activity activity) {
            super(activity);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            // The stroke is 5% of the width with a 2px minimum. For example, 40dp at density 3 is
            // 120px, giving a 6px stroke.
            float stroke = Math.max(2f, width * 0.05f);
            strokePaint.setStrokeWidth(stroke);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setColor(0xFFFF5A5F);
            strokePaint.setStyle(Paint.Style.STROKE);
            path.reset();
            // A triangle from the top centre to the two bottom corners at 85% height.
            path.moveTo(width * 0.5f, height * 0.12f);
            path.lineTo(width * 0.9f, height * 0.85f);
            path.lineTo(width * 0.1f, height * 0.85f);
            path.close();
            canvas.drawPath(path, strokePaint);
            // The exclamation bar, then a filled dot beneath it with a radius of 70% of the
            // stroke.
            canvas.drawLine(width * 0.5f, height * 0.36f,
                    width * 0.5f, height * 0.58f, strokePaint);
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(width * 0.5f, height * 0.72f, stroke * 0.7f, strokePaint);
        }
    }

    /**
     * 可限制最大高度的ScrollView，超出部分在内部滚动。
     */
    private static final class MaxHeightScrollView extends ScrollView {
        private int maxHeight;

        MaxHeightScrollView(Activity activity) {
            super(activity);
        }

        void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A maxHeight of 0 means no cap. When the parent gives no size (0), the cap alone is
            // used. For example, 2000 available with a 1918 cap measures AT_MOST 1918.
            if (maxHeight > 0) {
                int available = MeasureSpec.getSize(heightMeasureSpec);
                int boundedHeight = available > 0 ? Math.min(available, maxHeight) : maxHeight;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
