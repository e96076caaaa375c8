/*
 * Creates and configures a WebView inside an Activity or a given parent, loads one start URL and
 * reports page start, finish and load errors to an optional PageListener. Navigation is limited to
 * http and https schemes. The "SJsToClient" script bridge is present only while the tracked
 * currentUrl is an HTTPS URL on a trusted host, and it is removed when it is not. currentUrl is
 * updated on the first load, on each navigation, page start and page finish, and the bridge's
 * JsCommandHandler reads it again for every gated command. The finished flag limits error reports
 * to one per page start. reload, goBack, canGoBack and destroyWebView do nothing useful until
 * addWebView has created the view.
 */
package com.telnorel.publishsdk.internal.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telnorel.publishsdk.common.YGLog;

/**
 * WebView 控制器
 * <p>
 * 负责创建、配置及销毁 WebView 实例，
 * 并通过 {@link JsCommandHandler} 处理 H5 端的 JS Bridge 调用。
 */
final class WebViewController {

    /** 当前绑定的 Activity */
    private final Activity activity;

    /** WebView 实例 */
    private WebView webView;

    /** JS Bridge 回调监听器 */
    private final JsCommandHandler.CommandListener listener;

    /** 当前加载 URL */
    private final String url;

    /** WebView URL安全策略 */
    private final TrustedUrlPolicy policy;

    /** 当前已经完成校验的页面URL，作为 JS Bridge 的安全门禁 */
    private String currentUrl = "";
    /**
     * When true, configure gives the WebView a transparent background and a software layer type.
     */
    private final boolean transparent;
    /**
     * Optional receiver of load events; when null, events are only logged.
     */
    private final PageListener pageListener;
    /** JS 桥是否已注册 */
    private boolean bridgeAttached;
    /** H5 页面只应结束一次启动流程，避免 finished 与错误回调重复 */
    private boolean finished;

    /**
     * 创建 WebView 控制器
     *
     * @param activity 当前 Activity
     * @param url      要加载的 URL
     * @param listener JS Bridge 回调监听器
     */
    public WebViewController(Activity activity, String url,
                             JsCommandHandler.CommandListener listener) {
        // Uses a fresh default policy, an opaque background and no page listener.
        this(activity, url, listener, new TrustedUrlPolicy(), false);
    }

    /**
     * 创建可选透明背景的 WebView 控制器。
     */
    WebViewController(Activity activity, String url,
                      JsCommandHandler.CommandListener listener,
                      TrustedUrlPolicy policy, boolean transparent) {
        this(activity, url, listener, policy, transparent, null);
    }

    /**
     * 允许调用方订阅页面加载事件。
     */
    WebViewController(Activity activity, String url,
                      JsCommandHandler.CommandListener listener,
                      TrustedUrlPolicy policy, boolean transparent, PageListener pageListener) {
        this.activity = activity;
        this.url = url;
        this.listener = listener;
        // A null policy falls back to a default one, so later policy calls never see null.
        this.policy = policy == null ? new TrustedUrlPolicy() : policy;
        this.transparent = transparent;
        this.pageListener = pageListener;
    }

    /** 启用Google Safe Browsing，对恶意URL在加载前拦截 */
    private void enableSafeBrowsing() {
        // Safe Browsing is started only on API 27 and above. The result callback ignores its
        // value, and any Throwable is swallowed, so a failure here never blocks loading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && activity != null) {
            try {
                WebView.startSafeBrowsing(activity.getApplicationContext(), new ValueCallback<Boolean>() {
                    @Override public void onReceiveValue(Boolean v) {}
                });
            } catch (Throwable ignored) {}
        }
    }

    public void attachToActivity() {
        if (activity == null) {
            YGLog.w("WebView缺少Activity");
            return;
        }
        FrameLayout contentView = new FrameLayout(activity);
        // The content view is replaced only if the WebView was added; when the URL is refused, the
        // Activity keeps its current view.
        if (addWebView(contentView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT))) {
            activity.setContentView(contentView);
        }
    }

    boolean addWebView(ViewGroup parent, ViewGroup.LayoutParams lp) {
        // A null, empty or non-http(s) start URL fails here, so no WebView is created for it.
        if (activity == null || !policy.isHttpUrl(url)) {
            YGLog.w("WebView拒绝加载URL: " + url);
            return false;
        }
        if (parent == null) {
            YGLog.w("WebView缺少父容器");
            return false;
        }

        enableSafeBrowsing();
        webView = new WebView(activity);
        // Settings, bridge and clients are installed before addView and loadUrl, so the first load
        // already runs under them.
        configure(webView);
        parent.addView(webView, lp == null
                ? new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
                : lp);

        // 加载 URL
        if (url != null && url.length() > 0) {
            // currentUrl is set before loadUrl so a bridge command or an error that arrives before
            // onPageStarted is checked against the start URL.
            currentUrl = url;
            YGLog.d("[YGSDK][WebView] load url=" + url);
            webView.loadUrl(url);
        }
        return true;
    }

    /**
     * 配置WebView安全策略。
     * - 关闭文件/内容访问，避免本地资源被H5读取
     * - 使用NEVER_ALLOW混合内容模式，禁止HTTPS页面加载HTTP资源
     */
    private void configure(WebView wv) {
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This setting exists only from API 21; older versions keep their default
            // mixed-content behaviour.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (transparent) {
            wv.setBackgroundColor(Color.TRANSPARENT);
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The bridge decision is made on the start URL at once, because no page-start callback has
        // fired yet.
        updateBridge(wv, url);

        // WebChromeClient - 允许页面弹出原生 alert/confirm 等
        wv.setWebChromeClient(new WebChromeClient());

        // WebViewClient - 捕获页面加载事件和错误
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                YGLog.w("WebView加载失败: " + description + ", url=" + failingUrl);
                // This older callback has no main-frame flag. An error counts only when its URL is
                // empty or equals the current or start URL, so a failing image URL is only logged.
                if (isSameUrl(failingUrl, currentUrl, url)) {
                    notifyError(WebLoadError.ofWebError(
                            failingUrl != null && failingUrl.length() != 0 ? failingUrl : currentUrl,
                            errorCode, description));
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                String failingUrl = request == null || request.getUrl() == null
                        ? currentUrl : request.getUrl().toString();
                String description = error == null || error.getDescription() == null
                        ? "" : error.getDescription().toString();
                int errorCode = error == null ? 0 : error.getErrorCode();
                // A null request is treated as a main-frame failure, so it can still end the load.
                boolean mainFrame = request == null || request.isForMainFrame();
                YGLog.w("WebView加载失败: " + description + ", mainFrame=" + mainFrame
                        + ", url=" + failingUrl);
                if (isMainFrame(mainFrame)) {
                    notifyError(WebLoadError.ofWebError(failingUrl, errorCode, description));
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {
                int status = response == null ? -1 : response.getStatusCode();
                String failingUrl = request == null || request.getUrl() == null
                        ? currentUrl : request.getUrl().toString();
                boolean mainFrame = request == null || request.isForMainFrame();
                // For example a 404 on a script is only logged by the WebView, while a 503 on the
                // page is reported. A null response gives -1 and is not reported.
                if (isHttpFailure(mainFrame, status)) {
                    YGLog.w("WebView HTTP加载失败: " + status + ", mainFrame="
                            + mainFrame + ", url=" + failingUrl);
                    notifyError(WebLoadError.ofHttpStatus(failingUrl, status));
                }
                super.onReceivedHttpError(view, request, response);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                if (handler != null) {
                    // Cancelling refuses the certificate and stops that load. The error is
                    // reported whatever frame hit it, using the current URL when SslError is null.
                    handler.cancel();
                }
                notifyError(WebLoadError.ofSslError(error == null ? currentUrl : error.getUrl()));
                YGLog.w("WebView SSL校验失败");
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest req) {
                String requestUrl = req == null || req.getUrl() == null
                        ? "" : req.getUrl().toString();
                YGLog.d("[YGSDK][WebView] request method="
                        + (req == null || req.getMethod() == null ? "" : req.getMethod())
                        + ", mainFrame=" + (req == null || req.isForMainFrame())
                        + ", url=" + requestUrl);
                // Returning null lets the WebView fetch the request itself; both overloads only
                // log.
                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String requestUrl) {
                YGLog.d("[YGSDK][WebView] request method=LEGACY_UNKNOWN, url="
                        + (requestUrl == null ? "" : requestUrl));
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest req) {
                String nav = req == null || req.getUrl() == null ? "" : req.getUrl().toString();
                // A null request or URL becomes "", which handleNavigation refuses.
                return handleNavigation(view, nav);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String nav) {
                return handleNavigation(view, nav);
            }

            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                // A null URL keeps the previous value. The bridge is not rechecked here, only on
                // page start and navigation.
                currentUrl = finishedUrl == null ? currentUrl : finishedUrl;
                YGLog.d("[YGSDK][WebView] page finished url=" + currentUrl);
                notifyPageFinished(currentUrl);
                super.onPageFinished(view, finishedUrl);
            }

            @Override
            public void onPageStarted(WebView view, String startedUrl,
                                      Bitmap favicon) {
                // A null URL becomes "", which fails the trust test, so updateBridge below removes
                // the bridge.
                currentUrl = startedUrl == null ? "" : startedUrl;
                YGLog.d("[YGSDK][WebView] page started url=" + currentUrl);
                notifyPageStarted(currentUrl);
                // Rechecking on every page start also covers loads that never pass through
                // shouldOverrideUrlLoading, such as loadUrl and reload.
                updateBridge(view, currentUrl);
                super.onPageStarted(view, startedUrl, favicon);
            }
        });
    }

    /** 在已校验的页面上提供脚本桥，跨域则立即撤销，避免恶意页面复用旧接口 */
    private void updateBridge(WebView view, String pageUrl) {
        // For example, going from a trusted https page to an http page on the same host removes
        // the interface, and coming back adds it again.
        if (policy.isTrustedSecureUrl(pageUrl)) {
            attachBridge(view);
        } else {
            detachBridge(view);
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /** 注册名为 SJsToClient 的 H5 回调桥 */
    private void attachBridge(WebView view) {
        // bridgeAttached stops addJavascriptInterface from running again when one trusted page
        // follows another.
        if (bridgeAttached || view == null) {
            return;
        }
        // Each attach builds a new handler. Its UrlProvider reads this controller's currentUrl on
        // every call, so pay and popup commands are checked against the page loaded at that
        // moment, not the page seen at attach time.
        view.addJavascriptInterface(new ScriptBridge(new JsCommandHandler(policy,
                new JsCommandHandler.UrlProvider() {
                    @Override
                    public String currentUrl() {
                        return currentUrl;
                    }
                }), listener), "SJsToClient");
        bridgeAttached = true;
    }

    /** 撤销不可信页面的 JS 桥接 */
    private void detachBridge(WebView view) {
        if (!bridgeAttached || view == null) {
            return;
        }
        // Clearing the flag lets a later trusted page add the interface again.
        view.removeJavascriptInterface("SJsToClient");
        bridgeAttached = false;
    }

    /** 处理导航结果；禁止 H5 通过 file 等非 http(s) scheme 跳转 */
    private boolean handleNavigation(WebView view, String navigationUrl) {
        // Returning true cancels the navigation, so schemes such as file: or intent: never load.
        if (!policy.isHttpUrl(navigationUrl)) {
            YGLog.w("WebView拒绝跳转URL: " + navigationUrl);
            return true;
        }

        // An accepted navigation updates currentUrl and the bridge before loading starts, then
        // returns false so the WebView loads the URL itself.
        currentUrl = navigationUrl == null ? "" : navigationUrl;
        YGLog.d("[YGSDK][WebView] navigate url=" + currentUrl);
        updateBridge(view, currentUrl);
        return false;
    }

    /** 失败URL为空或与当前/初始URL一致时视为页面本身的错误 */
    static boolean isSameUrl(String failingUrl, String currentUrl, String originalUrl) {
        String failing = normalize(failingUrl);
        // Values are compared after trimming only, so " u" equals "u", but URLs differing in
        // query, fragment or case do not match.
        return failing.length() == 0
                || failing.equals(normalize(currentUrl))
                || failing.equals(normalize(originalUrl));
    }

    public boolean canGoBack() {
        // False before addWebView creates the view and after destroyWebView clears it.
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) webView.goBack();
    }

    void reload() {
        if (webView != null && url != null && url.length() > 0) {
            // Reload always goes back to the start URL, not the page shown now, and resets
            // currentUrl to it first.
            currentUrl = url;
            YGLog.d("[YGSDK][WebView] reload url=" + url);
            webView.loadUrl(url);
        }
    }

    /**
     * 销毁 WebView，释放资源
     */
    public void destroyWebView() {
        if (webView == null) return;
        try {
            // The view is removed from its parent, loading is stopped and the bridge removed
            // before destroy. The finally block clears the reference even if a step throws, so
            // later calls are no-ops.
            ViewGroup parent = webView.getParent() instanceof ViewGroup
                    ? (ViewGroup) webView.getParent() : null;
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            detachBridge(webView);
            webView.clearHistory();
            webView.destroy();
        } catch (Throwable t) {
            YGLog.w("销毁WebView失败: " + t.getMessage());
        } finally {
            webView = null;
        }
    }

    /**
     * 获取内部 WebView 引用
     *
     * @return WebView 或 null
     */
    WebView getWebView() {
        return webView;
    }

    private void notifyPageStarted(String startedUrl) {
        // A new page start clears the flag, allowing one error report for that load.
        finished = false;
        if (pageListener != null) {
            pageListener.onPageStarted(startedUrl == null ? "" : startedUrl);
        }
    }

    private void notifyPageFinished(String finishedUrl) {
        // After an error on the current load, finish events are not forwarded until the next page
        // start.
        if (!finished && pageListener != null) {
            pageListener.onPageFinished(finishedUrl == null ? "" : finishedUrl);
        }
    }

    private void notifyError(WebLoadError error) {
        // Only the first error after a page start reaches the listener; later errors for the same
        // load are dropped.
        if (finished) {
            return;
        }
        finished = true;
        if (pageListener != null) {
            pageListener.onError(error);
        }
    }

    /** 只有顶层资源或顶层 HTTP 错误才能终止启动，子资源失败交给页面自身决策 */
    static boolean isMainFrame(boolean mainFrame) {
        // Returns its argument unchanged, so the newer onReceivedError reports exactly the
        // main-frame failures.
        return mainFrame;
    }

    static boolean isHttpFailure(boolean mainFrame, int status) {
        // For example (true, 404) and (true, 500) are failures, while (true, 302), (false, 500)
        // and the -1 used for a null response are not.
        return mainFrame && status >= 400;
    }

    /**
     * onError fires at most once per page start, and no onPageFinished follows it for that load.
     */
    interface PageListener {
        void onPageStarted(String url);
        void onPageFinished(String url);
        void onError(WebLoadError error);
    }
}
