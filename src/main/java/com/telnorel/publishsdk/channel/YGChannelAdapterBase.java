/*
 * Connects a channel adapter subclass to the platform services it owns. The platform services are
 * the login session, online-time tracker, event dispatcher, navigator, verify handler, pay and
 * role helpers and the activity portal. The session and tracker are passed to the event
 * dispatcher, and the navigator is shared by the verify handler and the portal. PluginBridge calls
 * come in through the public overrides. The adapter plugs in through the protected hooks and
 * answers through the do* reporters, which update the held state (login flow, login reply, pay
 * info, signed role) and raise events. release clears that state.
 */
package com.telnorel.publishsdk.channel;

import android.app.Activity;

import com.telnorel.publishsdk.internal.core.SdkContext;
import com.telnorel.publishsdk.internal.platform.ActivityPopupManager;
import com.telnorel.publishsdk.internal.platform.ActivityPortal;
import com.telnorel.publishsdk.internal.platform.AntiAddictionListener;
import com.telnorel.publishsdk.internal.platform.LoginFlow;
import com.telnorel.publishsdk.internal.platform.LoginSession;
import com.telnorel.publishsdk.internal.platform.LoginVerifyHandler;
import com.telnorel.publishsdk.internal.platform.OnlineTimeTracker;
import com.telnorel.publishsdk.internal.platform.PayOrderManager;
import com.telnorel.publishsdk.internal.platform.PayParamBuilder;
import com.telnorel.publishsdk.internal.platform.PlatformEventDispatcher;
import com.telnorel.publishsdk.internal.platform.PlatformNavigator;
import com.telnorel.publishsdk.internal.platform.RoleInfoReporter;
import com.telnorel.publishsdk.model.YGAntiAddictionStatus;
import com.telnorel.publishsdk.model.YGAppInfo;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGLoginVerify;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGPayOrder;
import com.telnorel.publishsdk.model.YGPlatformError;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Channel base that joins a platform package to the running SDK: the adapter supplies the channel
 * SDK calls through the protected hooks and reports back through the do* reporters, and this base
 * runs the platform's login verify, pay order, role report, anti-addiction and portal pages and
 * turns each outcome into its event.
 */
public class YGChannelAdapterBase extends YGChannelPlugin {

    /**
     * One session object passed to both the event dispatcher and the verify handler; doPay,
     * getUser, updateRoleInfo and the portal pages read the current user from it.
     */
    private final LoginSession loginSession = new LoginSession();
    private final OnlineTimeTracker onlineTimeTracker = new OnlineTimeTracker();
    /**
     * Built over the same session and tracker, so dispatching can act on the login and online time
     * this class also uses.
     */
    private final PlatformEventDispatcher events = new PlatformEventDispatcher(loginSession, onlineTimeTracker);
    private final PlatformNavigator navigator = new PlatformNavigator();
    /**
     * Anti-addiction results from the verify handler go out as events: an error becomes a query
     * failure and a status becomes a success, the same event doAntiAddictionQuerySuccess raises.
     */
    private final LoginVerifyHandler verifyHandler = new LoginVerifyHandler(loginSession, new AntiAddictionListener() {
        @Override
        public void onError(YGError error) {
            events.dispatchAntiAddictionQueryFailure(error);
        }

        @Override
        public void onAntiAddictionStatus(YGAntiAddictionStatus status) {
            events.dispatchAntiAddictionSuccess(status);
        }
    }, navigator);
    private final PayParamBuilder payParamBuilder = new PayParamBuilder();
    private final PayOrderManager payOrderManager = new PayOrderManager();
    private final RoleInfoReporter roleInfoReporter = new RoleInfoReporter();
    /**
     * Shares the navigator with the verify handler, so portal pages and verify pages open through
     * the same navigator.
     */
    private final ActivityPortal portal = new ActivityPortal(navigator);

    private Activity activity;
    private boolean sdkInitialized;
    /**
     * The login flow now running, or null; each flow's protect callback compares itself with this
     * field to tell whether it is still current.
     */
    private LoginFlow loginFlow;
    private YGLoginVerify loginVerify;
    /**
     * Set by doPay just before the order request and cleared by doPaySuccess, doPayFailure and
     * release.
     */
    private YGPayInfo payInfo;
    /**
     * Last role returned signed by the role report; doPay validation and the portal pages pass it
     * on, and release or an account-switch logout sets it to null.
     */
    private YGRoleInfo roleInfo;

    @Override
    public void init(Activity activity) {
        // Stored before initSDK so the adapter's hook can already call getActivity.
        this.activity = activity;
        initSDK();
    }

    @Override
    public void release() {
        // Cancelling first sets loginFlow to null, so canContinue of any login still in progress
        // returns false from here on.
        cancelLogin();
        payOrderManager.cancelPendingRequests();
        onlineTimeTracker.stop();
        ActivityPopupManager.getInstance().reset();
        loginSession.clear();
        // isSDKInitialized stays false until the adapter calls doInitSDKSuccess again.
        sdkInitialized = false;
        loginVerify = null;
        payInfo = null;
        roleInfo = null;
    }

    @Override
    public void onPause() {
        onlineTimeTracker.pause();
    }

    @Override
    public void onResume() {
        onlineTimeTracker.resume();
    }

    // ----- hooks for the channel adapter -----

    protected void initSDK() {
    }

    /**
     * Reached only when handleOrderUrl returns false; the adapter pays the order and then reports
     * through doPaySuccess or doPayFailure, which clear payInfo.
     */
    protected void doPayByOrder(YGPayOrder order) {
    }

    /**
     * Called after the platform has signed the role and before the success event is dispatched.
     */
    protected void doUpdateRoleInfo(YGRoleInfo roleInfo, YGRoleAction action) {
    }

    /**
     * Run only when verifyHandler.runIfAdult runs the runnable passed in doAntiAddictionQuery.
     */
    protected void doPlatformAntiAddiction() {
    }

    // ----- public calls from PluginBridge -----

    @Override
    public void doLogin() {
        // In this base class it only stops the current flow; it is also the retry action that
        // onLoginError hands to the dispatcher, so an override decides what a retry does.
        cancelLogin();
    }

    @Override
    public void doAccountSwitch() {
        cancelLogin();
    }

    @Override
    public void doPay(YGPayInfo payInfo) {
        // user is null when no one is logged in, and validation then gets a null user.
        YGUser user = loginSession.isLoggedIn() ? loginSession.getCurrentUser() : null;
        String invalid = payParamBuilder.validatePayInfo(payInfo, user, roleInfo);
        if (invalid != null) {
            // If validatePayInfo returns a message while logged out, the code is
            // ERROR_CODE_NOT_LOGIN; while logged in, it is ERROR_CODE_INVALID_PAY. The message is
            // the returned text.
            doPayFailure(new YGPlatformError(user == null
                    ? YGPlatformError.ERROR_CODE_NOT_LOGIN : YGPlatformError.ERROR_CODE_INVALID_PAY, invalid));
            return;
        }
        payParamBuilder.fillProductInfo(payInfo, getAppInfo());
        // Held before the request so getPayInfo returns it while doPayByOrder runs.
        this.payInfo = payInfo;
        payOrderManager.requestPayOrder(payParamBuilder.buildPayParams(payInfo, user, roleInfo),
                new PayOrderManager.PayResultListener() {
                    @Override
                    public void onSuccess(YGPayOrder order) {
                        // When handleOrderUrl returns false, the order goes to the adapter's
                        // doPayByOrder; the handler passed here opens a URL in the internal web
                        // view.
                        if (!payOrderManager.handleOrderUrl(order, new PayOrderManager.UrlHandler() {
                            @Override
                            public void handleUrl(String url) {
                                navigator.openInternalWebView(url);
                            }
                        })) {
                            doPayByOrder(order);
                        }
                    }

                    @Override
                    public void onError(YGError error) {
                        doPayFailure(error);
                    }
                });
    }

    @Override
    public void updateRoleInfo(YGRoleInfo roleInfo, YGRoleAction action) {
        roleInfoReporter.submitRole(roleInfo, action, loginSession.getCurrentUser(),
                new RoleInfoReporter.RoleReportCallback() {
                    @Override
                    public void onReportFailed(YGError error, YGRoleAction action) {
                        events.dispatchRoleUpdateFailure(error, action);
                    }

                    @Override
                    public void onReportSucceeded(YGRoleInfo signedRole, YGRoleAction action) {
                        // Kept so later pay validation and portal pages use the signed role rather
                        // than the one passed in.
                        YGChannelAdapterBase.this.roleInfo = signedRole;
                        doUpdateRoleInfo(signedRole, action);
                        events.dispatchRoleUpdateSuccess(signedRole, action);
                        // Only entering the game gives the online-time tracker a role; other
                        // actions leave its role unchanged.
                        if (action == YGRoleAction.ENTER_GAME) {
                            onlineTimeTracker.setRoleInfo(signedRole);
                        }
                        ActivityPopupManager.getInstance().updatePopups(loginSession.getCurrentUser(), signedRole);
                    }
                });
    }

    @Override
    public void doAntiAddictionQuery() {
        verifyHandler.runIfAdult(new Runnable() {
            @Override
            public void run() {
                doPlatformAntiAddiction();
            }
        });
    }

    @Override
    public void doExit() {
        doGameExit();
    }

    @Override
    public void doShowSuperStore(int storeId) {
        // Domain and page id come from the login reply's sdk object, so before any login verify
        // both are empty strings.
        portal.openActivityPage(sdkText("discountDomainURL"), sdkText("discountPageId"),
                loginSession.getCurrentUser(), roleInfo, storeId);
    }

    @Override
    public void doShowDiscountGift(int giftId) {
        portal.openDiscountPage(sdkText("discountDomainURL"), sdkText("discountPageId"),
                loginSession.getCurrentUser(), roleInfo, giftId);
    }

    @Override
    public void doShowCloseAccount() {
        portal.openDestroyPage(sdkText("httpHtmlDomainURL"), sdkText("acid"),
                loginSession.getCurrentUser(), roleInfo);
    }

    @Override
    public Map<String, String> getUser() {
        if (!loginSession.isLoggedIn()) {
            // When logged out, the caller gets an empty, unmodifiable map.
            return Collections.emptyMap();
        }
        Map<String, String> user = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> entry : loginSession.getCurrentUser().toMap().entrySet()) {
            // Each value goes through String.valueOf, so a number 12 becomes "12" and a null value
            // becomes "null"; LinkedHashMap keeps the user map's order.
            user.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return user;
    }

    @Override
    public Map<String, Object> getPlatformSDKParams() {
        return SdkContext.getInstance().getPlatformParams();
    }

    // ----- accessors for the channel adapter -----

    protected Activity getActivity() {
        return activity;
    }

    protected YGAppInfo getAppInfo() {
        return SdkContext.getInstance().getAppInfo();
    }

    protected YGPayInfo getPayInfo() {
        return payInfo;
    }

    protected boolean isSDKInitialized() {
        return sdkInitialized;
    }

    // ----- reporters for the channel adapter -----

    protected void doInitSDKSuccess() {
        // The adapter's initSDK work reports here; only this sets the flag that isSDKInitialized
        // reads.
        sdkInitialized = true;
        events.dispatchInitSuccess(true, null);
    }

    protected void doInitSDKFailure(YGPlatformError error) {
        sdkInitialized = false;
        events.dispatchInitFailure(error);
    }

    /**
     * Verifies the channel's account and token with the platform's login.
     */
    protected void doLoginVerify(Map<String, String> params) {
        // Stops any earlier flow first, so its protect callback sees it is no longer current.
        cancelLogin();
        // A one-element holder lets the callbacks built below refer to the flow that is created
        // after them.
        final LoginFlow[] flow = new LoginFlow[1];
        final LoginVerifyHandler.LoginCallback protectCallback = new LoginVerifyHandler.LoginCallback() {
            @Override
            public void onVerified(YGLoginVerify verify) {
                onLoginVerified(verify);
            }

            @Override
            public boolean canContinue() {
                // True only while this flow is still the one in loginFlow; a newer doLoginVerify,
                // cancelLogin or release makes it false.
                return loginFlow == flow[0];
            }

            @Override
            public void onCancelled(YGError error) {
                onLoginError(error);
            }

            @Override
            public void onError(YGError error) {
                onLoginError(error);
            }
        };
        flow[0] = new LoginFlow(params, new LoginFlow.LoginCallback() {
            @Override
            public void onVerified(YGLoginVerify verify) {
                onLoginVerified(verify);
            }

            @Override
            public void onError(YGError error) {
                onLoginError(error);
            }
        }, new LoginFlow.VerifyCallback() {
            @Override
            public void onVerified(YGLoginVerify verify) {
                // When handleVerify returns false, the login fails with the verify reply's own
                // code and message.
                if (!verifyHandler.handleVerify(verify, protectCallback)) {
                    onLoginError(new YGError(verify.getCode(), verify.getMessage()));
                }
            }
        });
        // Assigned before login() so a callback that fires during login() already passes
        // canContinue.
        loginFlow = flow[0];
        flow[0].login();
    }

    protected void doLoginFailure(YGPlatformError error) {
        events.dispatchLoginFailure(error);
    }

    protected void doPaySuccess() {
        payInfo = null;
        events.dispatchPaySuccess();
    }

    protected void doPayFailure(YGError error) {
        payInfo = null;
        events.dispatchPayFailure(error);
    }

    protected void doAntiAddictionQuerySuccess(YGAntiAddictionStatus status) {
        events.dispatchAntiAddictionSuccess(status);
    }

    protected void doAccountSwitchLogoutSuccess() {
        // Cancels any login in progress before the logout is announced.
        cancelLogin();
        events.dispatchAccountSwitchLogout(new Runnable() {
            @Override
            public void run() {
                // The dispatcher decides when this runs; it clears the login reply, role, online
                // timing and popups of the old account.
                loginVerify = null;
                roleInfo = null;
                onlineTimeTracker.stop();
                ActivityPopupManager.getInstance().reset();
            }
        });
    }

    protected void doGameExit() {
        events.dispatchExitFromGame();
    }

    // ----- internals -----

    private void onLoginVerified(YGLoginVerify verify) {
        loginVerify = verify;
        events.dispatchLoginSuccess(verify);
    }

    private void onLoginError(YGError error) {
        // The dispatcher gets the error together with a retry action that calls doLogin.
        events.handleLoginError(error, new Runnable() {
            @Override
            public void run() {
                doLogin();
            }
        });
    }

    private void cancelLogin() {
        if (loginFlow != null) {
            loginFlow.cancel();
            loginFlow = null;
        }
    }

    /** A value of the login reply's sdk object, "" when absent. */
    private String sdkText(String key) {
        // With no login reply, or a reply without an sdk object, every key reads as an empty
        // string.
        JSONObject sdk = loginVerify == null ? null : loginVerify.getJsonSDK();
        return sdk == null ? "" : sdk.optString(key, "");
    }
}
