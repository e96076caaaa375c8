/*
 * Routes game-facing requests to whichever channel plugin PluginFacade currently holds. Each
 * asynchronous action logs, prepares its arguments on the caller's thread, then posts a PluginCall
 * to the main thread, where the plugin is looked up at run time rather than at call time. When no
 * plugin is present, the action ends differently depending on the request: a failure event through
 * EventDispatcher, a completion callback carrying an error, an EXIT_FROM_GAME event, or only a log
 * line. getUser and isExtensionSupported do not post; they query the plugin at once on the calling
 * thread and fall back to an empty map or false.
 */
package com.telnorel.publishsdk.internal.core;

import com.telnorel.publishsdk.api.YGPlatformAction;
import com.telnorel.publishsdk.api.YGPlatformExtensionCompletion;
import com.telnorel.publishsdk.channel.YGChannelPlugin;
import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.platform.ResultMaps;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGPlatformError;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginBridge {

    /**
     * The class has no fields, so the single instance only groups the calls.
     */
    private static final PluginBridge INSTANCE = new PluginBridge();

    private PluginBridge() {
    }

    public static PluginBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Without a plugin, listeners receive LOGIN_FAILURE carrying the uninitialized error as a map,
     * so a login request always gets some answer.
     */
    public void doLogin() {
        YGLog.d("[YGSDK][Bridge] doLogin");
        postToPlugin(new PluginCall() {
            @Override
            public void onPlugin(YGChannelPlugin plugin) {
                if (plugin == null) {
                    failAction(YGPlatformAction.LOGIN_FAILURE, uninitializedError());
                    return;
                }
                plugin.doLogin();
            }
        });
    }

    /**
     * Same pattern as doLogin, with ANTI_ADDICTION_QUERY_FAILURE as the failure event.
     */
    public void doAntiAddictionQuery() {
        YGLog.d("[YGSDK][Bridge] doAntiAddictionQuery");
        postToPlugin(new PluginCall() {
            @Override
            public void onPlugin(YGChannelPlugin plugin) {
                if (plugin == null) {
                    failAction(YGPlatformAction.ANTI_ADDICTION_QUERY_FAILURE, uninitializedError());
                    return;
                }
                plugin.doAntiAddictionQuery();
            }
        });
    }

    /**
     * Same pattern as doLogin, with ACCOUNT_SWITCH_FAILURE as the failure event.
     */
    public void doAccountSwitch() {
        YGLog.d("[YGSDK][Bridge] doAccountSwitch");
        postToPlugin(new PluginCall() {
            @Override
            public void onPlugin(YGChannelPlugin plugin) {
                if (plugin == null) {
                    failAction(YGPlatformAction.ACCOUNT_SWITCH_FAILURE, uninitializedError());
                    return;
                }
                plugin.doAccountSwitch();
            }
        });
    }

    public void doExit() {
        YGLog.d("[YGSDK][Bridge] doExit");
        postToPlugin(new PluginCall() {
            @Override
            public void onPlugin(YGChannelPlugin plugin) {
                if (plugin == null) {
                    // With no plugin, exit is reported as EXIT_FROM_GAME with null data rather
                    // than as a failure, so the game's exit path still runs.
                    EventDispatcher.getInstance().dispatch(YGPlatformAction.EXIT_FROM_GAME, null);
                    logNotInitialized("exit");
                    return;
                }
                plugin.doExit();
            }
        });
    }

    public void doPay(final YGPayInfo payInfo) {
        YGLog.d("[YGSDK][Bridge] doPay payInfo", payInfo == null ? null : payInfo.toMap());
        // A new YGPayInfo is built from the argument on the caller's thread, and only that
        // instance reaches the plugin when the posted call runs.
        final YGPayInfo payInfoCopy = payInfo == null ? null : new YGPayInfo(payInfo);
        postToPlugin(new PluginCall() {
            @Override
            public void onPlugin(YGChannelPlugin plugin) {
                if (plugin == null) {
                    failAction(YGPlatformAction.PAY_FAILURE, uninitializedError());
                    return;
                }
                plugin.doPay(payInfoCopy);
            }
        });
    }

    /**
     * Without a plugin this only logs; no event is dispatched.
     */
    public void showCloseAccount() {
        YGLog.d("[YGSDK][Bridge] doShowCloseAccount");
        postToPlugin(new PluginCall() {
            @Override
            public void onPlugin(YGChannelPlugin plugin) {
                if (plugin == null) {
                    logNotInitialized("showCloseAccount");
                    return;
                }
                plugin.doShowCloseAccount();
            }
        });
    }

    public void updateRoleInfo(final YGRoleInfo roleInfo, final YGRoleAction roleAction) {
        YGLog.d("[YGSDK][Bridge] updateRoleInfo action=" + roleAction);
        YGLog.d("[YGSDK][Bridge] updateRoleInfo roleInfo", roleInfo == null ? null : roleInfo.toMap());
        // Built on the caller's thread for the same reason as the pay info copy; roleAction is
        // passed through as given.
        final YGRoleInfo roleInfoCopy = roleInfo == null ? null : new YGRoleInfo(roleInfo);
        postToPlugin(new PluginCall() {
            @Override
            public void onPlugin(YGChannelPlugin plugin) {
                if (plugin == null) {
                    // The role failure is built through errorRoleActionMap so it carries roleAction,
                    // unlike the other failures, which go through failAction.
                    EventDispatcher.getInstance().dispatch(
                            YGPlatformAction.ROLE_UPDATE_FAILURE,
                            ResultMaps.errorRoleActionMap(uninitializedError(), roleAction)
                    );
                    return;
                }
                plugin.updateRoleInfo(roleInfoCopy, roleAction);
            }
        });
    }

    /**
     * Without a plugin this only logs, like showCloseAccount; giftId is captured as a final int
     * for the posted call.
     */
    public void showDiscountGift(final int giftId) {
        YGLog.d("[YGSDK][Bridge] doShowDiscountGift giftID=" + giftId);
        postToPlugin(new PluginCall() {
            @Override
            public void onPlugin(YGChannelPlugin plugin) {
                if (plugin == null) {
                    logNotInitialized("showDiscountGift");
                    return;
                }
                plugin.doShowDiscountGift(giftId);
            }
        });
    }

    /**
     * Same handling as showDiscountGift, with storeId.
     */
    public void showSuperStore(final int storeId) {
        YGLog.d("[YGSDK][Bridge] doShowSuperStore storeID=" + storeId);
        postToPlugin(new PluginCall() {
            @Override
            public void onPlugin(YGChannelPlugin plugin) {
                if (plugin == null) {
                    logNotInitialized("showSuperStore");
                    return;
                }
                plugin.doShowSuperStore(storeId);
            }
        });
    }

    public void invokeExtension(final String name, final Map<String, Object> params, final YGPlatformExtensionCompletion completion) {
        YGLog.d("[YGSDK][Bridge] invokeExtension name=" + name);
        YGLog.d("[YGSDK][Bridge] invokeExtension params", params);
        // The LinkedHashMap copy keeps the caller's key order and detaches the top-level map from
        // later changes; nested values are still shared.
        final Map<String, Object> paramsCopy = params == null ? null : new LinkedHashMap<String, Object>(params);
        postToPlugin(new PluginCall() {
            @Override
            public void onPlugin(YGChannelPlugin plugin) {
                if (plugin == null) {
                    // Without a plugin, a non-null completion gets an empty map and the
                    // uninitialized error, so the caller is not left waiting.
                    if (completion != null) {
                        completion.onComplete(Collections.emptyMap(), uninitializedError());
                    }
                    logNotInitialized("invokeExtension:" + name);
                    return;
                }
                // The completion is handed to the plugin unchanged; from here the plugin decides
                // when it is called.
                plugin.invokeExtension(name, paramsCopy, completion);
            }
        });
    }

    /**
     * Runs synchronously on the calling thread without posting, and returns an immutable empty map
     * when no plugin is present.
     */
    public Map<String, String> getUser() {
        YGLog.d("[YGSDK][Bridge] getUser");
        YGChannelPlugin plugin = currentPlugin();
        Map<String, String> result = plugin == null ? Collections.<String, String>emptyMap() : plugin.getUser();
        YGLog.d("[YGSDK][Bridge] getUser result", result);
        return result;
    }

    public boolean isExtensionSupported(String name) {
        YGLog.d("[YGSDK][Bridge] isExtensionSupported name=" + name);
        YGChannelPlugin plugin = currentPlugin();
        // The null check short-circuits, so with no plugin the result is false and the plugin is
        // never called.
        boolean supported = plugin != null && plugin.isExtensionSupported(name);
        YGLog.d("[YGSDK][Bridge] isExtensionSupported result=" + supported);
        return supported;
    }

    private YGChannelPlugin currentPlugin() {
        return PluginFacade.getInstance().getChannelPlugin();
    }

    // Runs the call on the main thread with whatever plugin is current at that time.
    private void postToPlugin(final PluginCall call) {
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                // The plugin is read inside run, so a plugin installed after the call was made but
                // before the main thread runs it is the one used.
                call.onPlugin(currentPlugin());
            }
        });
    }

    private static YGPlatformError uninitializedError() {
        // A new error is created on each call, never shared between events.
        return YGPlatformError.initFailure("SDK未初始化");
    }

    /**
     * Turns the error into a map through ResultMaps and sends it as the payload of the given
     * action.
     */
    private static void failAction(YGPlatformAction action, YGError error) {
        EventDispatcher.getInstance().dispatch(action, ResultMaps.errorToMap(error));
    }

    private static void logUninitialized(String action) {
        YGLog.d("SDK未初始化: " + action);
    }

    /**
     * Package-private so other classes in this package can log the same not-initialized message.
     */
    static void logNotInitialized(String action) {
        logUninitialized(action);
    }

    /**
     * Implementations receive null when no plugin is loaded and must handle that case themselves.
     */
    private interface PluginCall {

        void onPlugin(YGChannelPlugin plugin);
    }
}
