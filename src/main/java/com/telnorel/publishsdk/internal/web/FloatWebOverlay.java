/*
 * Displays a web page as a modal overlay on top of an activity's window, with a loading spinner, a
 * load timeout and a failure card that offers close and retry buttons. The static show method
 * checks the URL, tears down any overlay held in currentInstance, and calls attachToActivity. That
 * method adds a full-window FrameLayout to the decor view, hands a child container to a
 * WebPageController and animates it in. Controller callbacks, showLoading, showWebView and
 * onLoadFailed share the loading flags and decide whether the spinner, the failure card or the
 * page is on top. Closing goes through stopFloatWeb, which animates out and then calls destroy;
 * destroy removes every view, unregisters lifecycle callbacks, clears currentInstance and runs the
 * caller's callback once.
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
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.language.LanguageManager;

/**
 * Registers itself as an application-wide lifecycle callback while attached, so it can close when
 * its own activity resumes after a close-on-resume request or is destroyed; events from other
 * activities are ignored.
 */
final class FloatWebOverlay implements Application.ActivityLifecycleCallbacks {
    /**
     * Used for both the enter and the exit animation, so opening and closing take the same time.
     */
    private static final long SHOW_ANIMATION_DURATION_MS = 250L;
    /**
     * Delay after each showLoading call before loadTimeoutRunnable replaces the spinner with the
     * failure card; every new showLoading call restarts the full 15 seconds.
     */
    private static final long LOAD_TIMEOUT_MS = 15_000L;
    /**
     * ARGB colors for the backdrop, the cards, the two buttons, the text levels and the debug
     * panel; GALAXY_BUTTON_PRIMARY is also the stroke color of WarningIconView.
     */
    private static final int GALAXY_BACKDROP = 0x73000000;
    private static final int GALAXY_CARD = Color.WHITE;
    private static final int GALAXY_BUTTON_SECONDARY = 0xFFF2F2F2;
    private static final int GALAXY_BUTTON_SECONDARY_TEXT = 0xFF555555;
    private static final int GALAXY_BUTTON_PRIMARY = 0xFFFF5A5F;
    private static final int GALAXY_BUTTON_PRIMARY_TEXT = Color.WHITE;
    private static final int GALAXY_TEXT_STRONG = 0xFF333333;
    private static final int GALAXY_TEXT_NORMAL = 0xFF555555;
    private static final int GALAXY_TEXT_MUTED = 0xFF888888;
    private static final int GALAXY_DEBUG_PANEL = 0xFFF9F9F9;
    private static final int GALAXY_DEBUG_BORDER = 0xFFEAEAEA;

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread, where the views it
     * touches live.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity mainActivity;
    private final String webUrl;
    private final Runnable callback;
    private final UrlValidator urlValidator;
    /**
     * Registration returned by ListenerRegistry for this instance's close callbacks; it is also
     * handed to the WebPageController.
     */
    private final WebBridge.Registration stopListener;
    /**
     * Set by stopFloatWeb so that repeated close requests do nothing during the exit animation;
     * destroy clears it again.
     */
    private boolean stopped;
    /**
     * Set when a close-on-resume request arrives; the next onActivityResumed for mainActivity then
     * closes the overlay.
     */
    private boolean animationFinished;
    /**
     * True only while the failure card is showing; it makes onPageLoadStarted and onLoadFailed
     * leave that card in place.
     */
    private boolean pageVisible;
    /**
     * True while a load is pending and the timeout is armed; showWebView, onLoadFailed and destroy
     * clear it, so a timeout run that arrives late does nothing.
     */
    private boolean loadTimedOut;
    /**
     * Guards the caller's callback so that destroy runs it at most once, even when destroy is
     * reached several times.
     */
    private boolean callbackCompleted;
    /**
     * Full-window spinner layer, created once in attachToActivity and then shown or hidden rather
     * than recreated.
     */
    private View loadingProgressView;
    /**
     * Failure card currently attached to decorViewGroup, or null when no card is shown.
     */
    private View warningView;
    private WebPageController panelController;
    /**
     * Overlay root added to the activity's decor view; it carries the backdrop color, the back-key
     * handling and the focus.
     */
    private FrameLayout decorViewGroup;
    /**
     * Child of decorViewGroup that hosts the web content; it is the view that is scaled and faded
     * in the enter and exit animations.
     */
    private FrameLayout panelContainer;
    /**
     * The single overlay on screen at a time; show replaces it, and destroy clears it only while
     * it still points at the instance being destroyed.
     */
    private static FloatWebOverlay currentInstance;
    // Shows the failure view if the page is still loading when the timeout fires.
    private final Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The stopped check skips the card during an exit animation; the flag check skips it
            // once the load has ended or another path has cleared the flag.
            if (stopped || !loadTimedOut) {
                return;
            }
            // A timeout carries no error details, so the page info passed on is built from the URL
            // alone.
            showWebView(WebPageInfo.fromUrl(webUrl));
        }
    };

    private FloatWebOverlay(Activity activity, String url, UrlValidator validator, Runnable callback) {
        mainActivity = activity;
        webUrl = url;
        this.callback = callback;
        urlValidator = validator;

        // A close request goes through stopFloatWeb, so the overlay animates out when the panel
        // exists and is destroyed at once otherwise; the close-on-resume request only sets a flag
        // that onActivityResumed acts on.
        stopListener = ListenerRegistry.register(new ListenerRegistry.Callback() {
            @Override
            public void onCloseRequested() {
                stopFloatWeb();
            }

            @Override
            public void onCloseOnResumeRequested() {
                animationFinished = true;
            }
        });
    }

    /**
     * Converts dp to pixels with the activity's current display density, so sizes follow the
     * device screen.
     */
    private int adaptDpSize(float dpSize) {
        float screenDensity = mainActivity.getResources().getDisplayMetrics().density;
        return LayoutHelper.dpToPx(dpSize, screenDensity);
    }

    /**
     * Builds a rounded rectangle background; a border is drawn only when borderWidth is positive,
     * so passing 0 gives a plain fill.
     */
    private GradientDrawable createGradientDrawable(int fillColor, int cornerRadius, int borderColor, int borderWidth) {
        GradientDrawable rectDrawable = new GradientDrawable();
        rectDrawable.setShape(GradientDrawable.RECTANGLE);
        rectDrawable.setColor(fillColor);
        rectDrawable.setCornerRadius(cornerRadius);
        if (borderWidth > 0) {
            rectDrawable.setStroke(borderWidth, borderColor);
        }
        return rectDrawable;
    }

    /**
     * Builds the full-window failure layer. The root is clickable, so taps outside the card are
     * consumed instead of reaching the page beneath. Card width, paddings and the height cap come
     * from LayoutHelper for the current screen size, and the orientation flag in that spec chooses
     * between the two content arrangements.
     */
    private View createLoadFailedView(WebPageInfo pageInfo) {
        FrameLayout rootLayout = new FrameLayout(mainActivity);
        rootLayout.setClickable(true);

        DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
        LayoutHelper.LayoutSpec spec = LayoutHelper.computeLayoutSpec(metrics.widthPixels, metrics.heightPixels, metrics.density);

        MaxHeightScrollView scrollView = new MaxHeightScrollView(mainActivity);
        // Caps the card height so that on short screens the card scrolls instead of overflowing;
        // MaxHeightScrollView shows how the cap is applied.
        scrollView.setMaxHeight(spec.maxContentHeight);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        LinearLayout contentLayout = new LinearLayout(mainActivity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(spec.horizontalPadding, spec.verticalPadding, spec.horizontalPadding, spec.verticalPadding);
        contentLayout.setBackground(createGradientDrawable(GALAXY_CARD, adaptDpSize(12), 0, 0));
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(-1, -2));

        if (spec.landscape) {
            addLandscapeErrorContent(contentLayout, pageInfo, spec);
        } else {
            addPortraitErrorContent(contentLayout, pageInfo, spec);
        }

        // The card is centered at the spec's panel width with wrapped height; the root itself
        // fills the window when showWebView adds it.
        rootLayout.addView(scrollView, new FrameLayout.LayoutParams(spec.panelWidth, -2, Gravity.CENTER));
        return rootLayout;
    }

    /**
     * A bordered box with a tinted header row and a height-capped scroll area that holds
     * pageInfo.toDebugString(), with tighter paddings and line spacing in landscape.
     */
    private View createDebugInfoView(WebPageInfo pageInfo, LayoutHelper.LayoutSpec spec) {
        LinearLayout debugLayout = new LinearLayout(mainActivity);
        debugLayout.setOrientation(LinearLayout.VERTICAL);
        // Fill color 0 leaves the box transparent, so only the border shows; the border width of 1
        // is in pixels, not dp.
        debugLayout.setBackground(createGradientDrawable(0, adaptDpSize(6), GALAXY_DEBUG_BORDER, 1));

        TextView headTextView = createTextView(localize("web_activity_debug_info"), 12, GALAXY_TEXT_NORMAL, Typeface.BOLD);
        headTextView.setGravity(Gravity.CENTER_VERTICAL);
        headTextView.setIncludeFontPadding(false);
        headTextView.setPadding(adaptDpSize(spec.landscape ? 10 : 12), 0, adaptDpSize(spec.landscape ? 10 : 12), 0);
        headTextView.setBackground(createGradientDrawable(GALAXY_DEBUG_PANEL, adaptDpSize(6), 0, 0));
        debugLayout.addView(headTextView, new LinearLayout.LayoutParams(-1, adaptDpSize(spec.landscape ? 28 : 32)));

        MaxHeightScrollView scrollView = new MaxHeightScrollView(mainActivity);
        // Limits the debug text to spec.maxDebugHeight, so a long dump scrolls inside the card.
        scrollView.setMaxHeight(spec.maxDebugHeight);

        TextView debugTextView = createTextView(pageInfo.toDebugString(), 11, Color.rgb(102, 102, 102), 0);
        debugTextView.setIncludeFontPadding(false);
        debugTextView.setLineSpacing(0, spec.landscape ? 1.05F : 1.15F);
        debugTextView.setPadding(
                adaptDpSize(spec.landscape ? 10 : 12),
                adaptDpSize(spec.landscape ? 7 : 10),
                adaptDpSize(spec.landscape ? 10 : 12),
                adaptDpSize(spec.landscape ? 7 : 10)
        );
        scrollView.addView(debugTextView, new FrameLayout.LayoutParams(-1, -2));
        debugLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
        return debugLayout;
    }

    /**
     * The weight argument goes to createTextView as the typeface style, not as a layout weight.
     * Buttons get a rounded fill with a 20 dp radius and are made clickable so they take touches.
     */
    private TextView createButton(String buttonText, int bgColor, int textColor, int weight) {
        TextView buttonView = createTextView(buttonText, 14, textColor, weight);
        buttonView.setGravity(Gravity.CENTER);
        buttonView.setBackground(createGradientDrawable(bgColor, adaptDpSize(20), 0, 0));
        buttonView.setClickable(true);
        return buttonView;
    }

    /**
     * isSimplified is true for the landscape layout: the text is one sp smaller and has no font
     * padding, which keeps the narrower column compact.
     */
    private TextView createErrorTitle(boolean isSimplified) {
        TextView titleView = createTextView(
                localize("web_activity_load_failed_title"),
                isSimplified ? 16 : 17,
                GALAXY_TEXT_STRONG,
                Typeface.BOLD
        );
        titleView.setGravity(Gravity.CENTER);
        titleView.setIncludeFontPadding(!isSimplified);
        return titleView;
    }

    /**
     * Closes the current overlay at once, without the exit animation; with no overlay shown it
     * does nothing.
     */
    static void dismissCurrent() {
        FloatWebOverlay instance = currentInstance;
        if (instance != null) {
            instance.destroy();
        }
    }

    static void show(Activity activity, String url) {
        show(activity, url, null);
    }

    /**
     * Rejected input never creates an overlay, and the callback runs at once so the caller hears
     * back either way. For example, a null activity, an empty URL or a URL the validator disallows
     * each logs a warning and returns here.
     */
    static void show(Activity activity, String url, Runnable callback) {
        UrlValidator validator = new UrlValidator();
        if (activity == null || url == null || url.length() == 0 || !validator.isAllowed(url)) {
            YGLog.w("活动H5浮层拒绝加载URL: " + url);
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // Destroying the previous overlay first also runs that overlay's own callback, and keeps
        // at most one overlay on screen.
        FloatWebOverlay existing = currentInstance;
        if (existing != null) {
            existing.destroy();
        }
        // currentInstance is set before attaching, so a destroy during a failed attach clears it
        // again.
        currentInstance = new FloatWebOverlay(activity, url, validator, callback);
        currentInstance.attachToActivity();
    }

    /**
     * Adds the drawn warning triangle as a square of the given pixel size.
     */
    private void addWarningIcon(LinearLayout container, int size, int marginBottom) {
        WarningIconView iconView = new WarningIconView(mainActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.bottomMargin = marginBottom;
        container.addView(iconView, params);
    }

    /**
     * Adds a full-width row, 40 dp high, with two equal-weight buttons: Close animates the overlay
     * out, and Retry shows the spinner and reloads through the controller.
     */
    private void addErrorButtons(LinearLayout container, LayoutHelper.LayoutSpec spec) {
        LinearLayout buttonLayout = new LinearLayout(mainActivity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, adaptDpSize(40));
        params.topMargin = adaptDpSize(spec.landscape ? 10 : 24);
        container.addView(buttonLayout, params);

        TextView closeBtn = createButton(localize("web_activity_close"), GALAXY_BUTTON_SECONDARY, GALAXY_BUTTON_SECONDARY_TEXT, Typeface.NORMAL);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopFloatWeb();
            }
        });
        buttonLayout.addView(closeBtn, new LinearLayout.LayoutParams(0, -1, 1.0F));

        TextView retryBtn = createButton(localize("web_activity_retry"), GALAXY_BUTTON_PRIMARY, GALAXY_BUTTON_PRIMARY_TEXT, Typeface.BOLD);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadContent();
            }
        });
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
        // Only the retry button gets a left margin, which leaves a 12 dp gap between the two
        // buttons.
        retryParams.leftMargin = adaptDpSize(12);
        buttonLayout.addView(retryBtn, retryParams);
    }

    /**
     * Places the icon, title and message on the left at 0.42 of the width and the debug panel on
     * the right at 0.58, with the buttons below the row.
     */
    private void addLandscapeErrorContent(LinearLayout parentLayout, WebPageInfo pageInfo, LayoutHelper.LayoutSpec spec) {
        LinearLayout horizontalLayout = new LinearLayout(mainActivity);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout leftLayout = new LinearLayout(mainActivity);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        leftLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        addWarningIcon(leftLayout, adaptDpSize(34), adaptDpSize(8));
        leftLayout.addView(createErrorTitle(true), new LinearLayout.LayoutParams(-1, -2));
        addErrorMessage(leftLayout, true, adaptDpSize(6), 0);
        horizontalLayout.addView(leftLayout, new LinearLayout.LayoutParams(0, -2, 0.42F));

        LinearLayout.LayoutParams debugParams = new LinearLayout.LayoutParams(0, -2, 0.58F);
        debugParams.leftMargin = adaptDpSize(12);
        horizontalLayout.addView(createDebugInfoView(pageInfo, spec), debugParams);

        parentLayout.addView(horizontalLayout, new LinearLayout.LayoutParams(-1, -2));
        addErrorButtons(parentLayout, spec);
    }

    /**
     * Adds a centered, muted message; the margins are passed in pixels so that each layout sets
     * its own spacing.
     */
    private void addErrorMessage(LinearLayout container, boolean isSimplified, int marginTop, int marginBottom) {
        TextView messageView = createTextView(
                localize("web_activity_load_failed_message"),
                isSimplified ? 12 : 13,
                GALAXY_TEXT_MUTED,
                Typeface.NORMAL
        );
        messageView.setGravity(Gravity.CENTER);
        messageView.setLineSpacing(0, isSimplified ? 1.05F : 1.15F);
        messageView.setIncludeFontPadding(!isSimplified);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = marginTop;
        params.bottomMargin = marginBottom;
        container.addView(messageView, params);
    }

    /**
     * A new page start restarts the spinner and the timeout, except while the failure card is
     * showing, so a later start does not replace that card.
     */
    private void onPageLoadStarted(String url) {
        if (pageVisible) {
            return;
        }
        showLoading();
    }

    /**
     * Shows a spinner and a localized loading label on a rounded card, centered in a clickable
     * full-window layer that blocks touches to the page while it loads.
     */
    private View createLoadingViews() {
        FrameLayout rootLayout = new FrameLayout(mainActivity);
        rootLayout.setClickable(true);

        LinearLayout loadingLayout = new LinearLayout(mainActivity);
        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setPadding(adaptDpSize(16), adaptDpSize(12), adaptDpSize(16), adaptDpSize(12));
        loadingLayout.setBackground(createGradientDrawable(GALAXY_CARD, adaptDpSize(10), 0, 0));

        ProgressBar progressBar = new ProgressBar(mainActivity);
        loadingLayout.addView(progressBar, new LinearLayout.LayoutParams(adaptDpSize(22), adaptDpSize(22)));

        TextView loadingText = createTextView(localize("loading") + "...", 13, GALAXY_TEXT_NORMAL, Typeface.NORMAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        textParams.leftMargin = adaptDpSize(10);
        loadingLayout.addView(loadingText, textParams);

        rootLayout.addView(loadingLayout, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        return rootLayout;
    }

    /**
     * Base text factory; the size is in sp because setTextSize(float) uses scaled pixels.
     */
    private TextView createTextView(String text, int sizeSp, int color, int style) {
        TextView textView = new TextView(mainActivity);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        textView.setIncludeFontPadding(true);
        textView.setTypeface(Typeface.DEFAULT, style);
        return textView;
    }

    /**
     * Looks up text through LanguageManager; every visible string on the overlay goes through this
     * method.
     */
    private String localize(String key) {
        return LanguageManager.getInstance().getString(key);
    }

    /**
     * Stacks the icon, title, message, debug panel and buttons in one column, with larger sizes
     * and spacing than the landscape arrangement.
     */
    private void addPortraitErrorContent(LinearLayout parentLayout, WebPageInfo pageInfo, LayoutHelper.LayoutSpec spec) {
        addWarningIcon(parentLayout, adaptDpSize(40), adaptDpSize(16));
        parentLayout.addView(createErrorTitle(false), new LinearLayout.LayoutParams(-1, -2));
        addErrorMessage(parentLayout, false, adaptDpSize(8), adaptDpSize(20));
        parentLayout.addView(createDebugInfoView(pageInfo, spec), new LinearLayout.LayoutParams(-1, -2));
        addErrorButtons(parentLayout, spec);
    }

    /**
     * Shows the failure card: it disarms the timeout, marks the card as visible, hides the spinner
     * and replaces any earlier card. A null pageInfo falls back to one built from the URL. If the
     * overlay is already torn down, the flags are still updated but no view is added.
     */
    private void showWebView(WebPageInfo pageInfo) {
        if (pageInfo == null) {
            pageInfo = WebPageInfo.fromUrl(webUrl);
        }
        loadTimedOut = false;
        pageVisible = true;
        mainHandler.removeCallbacks(loadTimeoutRunnable);
        if (loadingProgressView != null) {
            loadingProgressView.setVisibility(View.GONE);
        }
        clearWarningView();
        if (decorViewGroup == null) {
            return;
        }
        warningView = createLoadFailedView(pageInfo);
        decorViewGroup.addView(warningView, new FrameLayout.LayoutParams(-1, -1));
        warningView.bringToFront();
        // Focus returns to the overlay root so that its key listener receives the back key while
        // the card is up.
        decorViewGroup.requestFocus();
    }

    /**
     * Animates the panel out and then destroys the overlay; the stopped flag turns further calls
     * into no-ops until destroy resets it. Without a panel there is nothing to animate, so it
     * destroys at once.
     */
    private void stopFloatWeb() {
        if (stopped) {
            return;
        }
        stopped = true;
        FrameLayout rootLayout = panelContainer;
        if (rootLayout == null) {
            destroy();
            return;
        }
        // Reverses the enter animation: the panel fades to 0 and scales to 0.92 over the same 250
        // ms.
        rootLayout.animate().alpha(0.0F).scaleX(0.92F).scaleY(0.92F).setDuration(SHOW_ANIMATION_DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        destroy();
                    }
                }).start();
    }

    /**
     * Back closes the overlay at once while the failure card is up; otherwise it steps back
     * through the page history, and closes only when no history is left.
     */
    private void onBackPressed() {
        if (warningView != null) {
            stopFloatWeb();
            return;
        }
        WebPageController controller = panelController;
        if (controller != null && controller.canGoBack()) {
            panelController.goBack();
            return;
        }
        stopFloatWeb();
    }

    /**
     * Detaches the failure card from whatever parent it has, and always nulls the field so later
     * checks see no card.
     */
    private void clearWarningView() {
        if (warningView == null) {
            return;
        }
        ViewParent parentView = warningView.getParent();
        ViewGroup parentGroup = parentView instanceof ViewGroup ? (ViewGroup) warningView.getParent() : null;
        if (parentGroup != null) {
            parentGroup.removeView(warningView);
        }
        warningView = null;
    }

    /**
     * Called from the controller's onPageFinished. It disarms the timeout and, unless the failure
     * card is showing, hides the spinner so the page shows. The card check keeps an error reported
     * before this call on screen.
     */
    private void onLoadFailed() {
        loadTimedOut = false;
        mainHandler.removeCallbacks(loadTimeoutRunnable);
        if (pageVisible) {
            return;
        }
        if (loadingProgressView != null) {
            loadingProgressView.setVisibility(View.GONE);
        }
        clearWarningView();
    }

    /**
     * Failures here are only logged; the overlay still works, but it will not react when its
     * activity is resumed or destroyed.
     */
    private void registerListener() {
        try {
            mainActivity.getApplication().registerActivityLifecycleCallbacks(this);
        } catch (Throwable error) {
            YGLog.w("注册活动H5生命周期监听失败: " + error.getMessage());
        }
    }

    /**
     * Tears everything down in order: the timeout, the lifecycle registration, the controller, the
     * failure card, the overlay root and then the state. Every step checks for null, so destroy
     * can run from any partial state, such as a failed attach, and can run more than once; the
     * callback runs last and only the first time.
     */
    private void destroy() {
        mainHandler.removeCallbacks(loadTimeoutRunnable);
        unregisterListener();

        WebPageController controller = panelController;
        if (controller != null) {
            controller.destroy();
            panelController = null;
        }

        clearWarningView();

        FrameLayout rootLayout = decorViewGroup;
        if (rootLayout != null) {
            ViewParent parentView = rootLayout.getParent();
            ViewGroup parentGroup = parentView instanceof ViewGroup ? (ViewGroup) decorViewGroup.getParent() : null;
            if (parentGroup != null) {
                parentGroup.removeView(decorViewGroup);
            }
            decorViewGroup = null;
        }

        panelContainer = null;
        loadingProgressView = null;
        loadTimedOut = false;
        pageVisible = false;
        // Resetting stopped lets a later stopFloatWeb call proceed; with panelContainer now null,
        // that call would destroy directly.
        stopped = false;
        animationFinished = false;

        // The static slot is cleared only while it still points here, so destroying a replaced
        // overlay cannot drop the newer one.
        if (currentInstance == this) {
            currentInstance = null;
        }

        if (!callbackCompleted && callback != null) {
            callbackCompleted = true;
            callback.run();
        }
    }

    private void reloadContent() {
        if (panelController == null) {
            stopFloatWeb();
            return;
        }
        showLoading();
        panelController.reload();
    }

    /**
     * Builds and shows the overlay. The views go into the decor view before showLoading so the
     * spinner sits on top, the controller attaches before the lifecycle registration, and the
     * enter animation starts last. With no window, no ViewGroup decor view, or a controller that
     * cannot attach, it destroys instead, which also runs the callback.
     */
    private void attachToActivity() {
        ViewGroup targetView = mainActivity.getWindow() != null
                && mainActivity.getWindow().getDecorView() instanceof ViewGroup
                ? (ViewGroup) mainActivity.getWindow().getDecorView()
                : null;

        if (targetView == null) {
            YGLog.w("活动H5浮层缺少DecorView");
            destroy();
            return;
        }

        decorViewGroup = new FrameLayout(mainActivity);
        decorViewGroup.setBackgroundColor(GALAXY_BACKDROP);
        decorViewGroup.setClickable(true);
        // Focusable in touch mode so that the root can hold focus and receive the back key through
        // its key listener.
        decorViewGroup.setFocusable(true);
        decorViewGroup.setFocusableInTouchMode(true);

        panelContainer = new FrameLayout(mainActivity);
        // Sets the starting state of the enter animation: invisible and at 0.92 scale.
        panelContainer.setAlpha(0.0F);
        panelContainer.setScaleX(0.92F);
        panelContainer.setScaleY(0.92F);
        decorViewGroup.addView(panelContainer, new FrameLayout.LayoutParams(-1, -1));

        loadingProgressView = createLoadingViews();
        decorViewGroup.addView(loadingProgressView, new FrameLayout.LayoutParams(-1, -1));

        // Handles back on key up only, so one press triggers one action, and consumes that event;
        // other keys pass through.
        View.OnKeyListener backKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                    return true;
                }
                return false;
            }
        };
        decorViewGroup.setOnKeyListener(backKeyListener);

        targetView.addView(decorViewGroup, new ViewGroup.LayoutParams(-1, -1));
        showLoading();

        panelController = new WebPageController(
                mainActivity,
                webUrl,
                stopListener,
                urlValidator,
                true,
                new WebPageController.ControllerListener() {
                    @Override
                    public void onLoadError(WebPageInfo pageInfo) {
                        showWebView(pageInfo);
                    }

                    @Override
                    public void onPageFinished(String errorMessage) {
                        onLoadFailed();
                    }

                    @Override
                    public void onPageStarted(String url) {
                        onPageLoadStarted(url);
                    }
                });

        if (!panelController.attach(panelContainer, new FrameLayout.LayoutParams(-1, -1))) {
            destroy();
            return;
        }

        // The same back handler is set on the WebView, so back is handled whether the overlay root
        // or the WebView has focus.
        WebView webView = panelController.getWebView();
        if (webView != null) {
            webView.setOnKeyListener(backKeyListener);
        }

        registerListener();
        decorViewGroup.requestFocus();
        panelContainer.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F)
                .setDuration(SHOW_ANIMATION_DURATION_MS).start();
    }

    /**
     * Arms a fresh timeout, removing any pending one first so only one is queued. It then replaces
     * the failure card with the spinner and brings the spinner above the panel.
     */
    private void showLoading() {
        loadTimedOut = true;
        pageVisible = false;
        mainHandler.removeCallbacks(loadTimeoutRunnable);
        mainHandler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS);

        clearWarningView();
        if (loadingProgressView != null) {
            loadingProgressView.setVisibility(View.VISIBLE);
            loadingProgressView.bringToFront();
        }
    }

    /**
     * Errors are ignored so that destroy always continues.
     */
    private void unregisterListener() {
        try {
            mainActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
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
        // Acts only after a close-on-resume request, and only for the overlay's own activity.
        if (animationFinished && activity == mainActivity) {
            stopFloatWeb();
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
        // Tears down without animation when the host activity is destroyed, since its window and
        // views are going away.
        if (activity == mainActivity) {
            destroy();
        }
    }

    /**
     * ScrollView whose measured height never exceeds maxHeight; a maxHeight of zero or less leaves
     * normal measuring in place.
     */
    private static final class MaxHeightScrollView extends ScrollView {
        private int maxHeight;

        MaxHeightScrollView(Activity activity) {
            super(activity);
        }

        void setMaxHeight(int heightLimit) {
            maxHeight = heightLimit;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example: with maxHeight 300 and a parent offering 800, the view is measured AT_MOST
            // 300. If the parent offers 0, as with an unspecified spec, 300 is used. If it offers
            // 200, the view is measured AT_MOST 200.
            if (maxHeight > 0) {
                int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                int finalHeight = measuredHeight <= 0 ? maxHeight : Math.min(measuredHeight, maxHeight);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Draws a warning sign in GALAXY_BUTTON_PRIMARY, made of an outlined triangle, a vertical bar
     * and a dot, all scaled from the view's size.
     */
    private static final class WarningIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path trianglePath = new Path();

        WarningIconView(Activity activity) {
            super(activity);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            // The stroke is 5% of the width but never below 2 px: a 40 px icon gets 2 px, and a
            // 100 px icon gets 5 px with a dot radius of 0.7 times that, which is 3.5 px.
            float strokeWidth = Math.max(2.0F, viewWidth * 0.05F);

            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(GALAXY_BUTTON_PRIMARY);
            paint.setStyle(Paint.Style.STROKE);

            trianglePath.reset();
            // The apex sits at the top center, 12% down, and the base runs at 85% of the height
            // from 10% to 90% of the width.
            trianglePath.moveTo(viewWidth * 0.5F, viewHeight * 0.12F);
            trianglePath.lineTo(viewWidth * 0.9F, viewHeight * 0.85F);
            trianglePath.lineTo(viewWidth * 0.1F, viewHeight * 0.85F);
            trianglePath.close();
            canvas.drawPath(trianglePath, paint);

            canvas.drawLine(
                    viewWidth * 0.5F,
                    viewHeight * 0.36F,
                    viewWidth * 0.5F,
                    viewHeight * 0.58F,
                    paint
            );
            // Switches to fill for the dot below the bar; the style is set back to stroke at the
            // start of each draw.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(
                    viewWidth * 0.5F,
                    viewHeight * 0.72F,
                    strokeWidth * 0.7F,
                    paint
            );
        }
    }
}
