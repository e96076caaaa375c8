package com.telnorel.channeladapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.api.TheeUserListener;
import com.telnorel.publishsdk.channel.YGChannelAdapterBase;
import com.telnorel.publishsdk.model.YGAntiAddictionStatus;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGPayOrder;
import com.telnorel.publishsdk.model.YGPlatformError;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the publish SDK's channel calls onto TheeOperate; every TheeOperate call is posted to the
 * main looper.
 */
public final class YGChannelAdapter extends YGChannelAdapterBase {
    private static final String PLATFORM_KEY = "3387";
    private static final String PLATFORM_SDK_VERSION = "1.12.3";
    private static final String SWITCH_ACCOUNT_LOGIN_ENABLED = "1";
    private static final long RESTART_DELAY_MILLIS = 1000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * "1" means re-login after a logout; any other platform value makes a logout restart the game
     * instead.
     */
    private String switchAccountMode = SWITCH_ACCOUNT_LOGIN_ENABLED;

    @Override
    public String getPlatformKey() {
        return PLATFORM_KEY;
    }

    @Override
    public String getPlatformSDKVersion() {
        return PLATFORM_SDK_VERSION;
    }

    @Override
    protected void initSDK() {
        final Activity activity = getActivity();
        if (activity == null) {
            doInitSDKFailure(YGPlatformError.initFailure(PLATFORM_KEY + "初始化失败：Activity为空"));
            return;
        }
        switchAccountMode = stringParam(getPlatformSDKParams(), "is_switch_account", SWITCH_ACCOUNT_LOGIN_ENABLED);
        // -1 is passed when there is no app info.
        int direction = getAppInfo() != null ? getAppInfo().getDirection() : -1;
        final TheeOptions options = new TheeOptions.Builder(activity)
                .setGameId(stringParam(getPlatformSDKParams(), "game_key", ""))
                .setOrientation(direction)
                .compatNotch(true)
                .build();
        // The user listener is set before init, so a logout at any time reaches
        // handleSwitchAccount.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TheeOperate.setUserListener(new TheeUserListener() {
                    @Override
                    public void onLogout() {
                        handleSwitchAccount();
                    }
                });
                TheeOperate.init(activity, options, new TheeListener() {
                    @Override
                    public void onResult(boolean success, int code, String message) {
                        if (success) {
                            doInitSDKSuccess();
                        } else {
                            doInitSDKFailure(YGPlatformError.initFailure(nonEmpty(message, PLATFORM_KEY + "初始化失败")));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void doLogin() {
        // super.doLogin runs first; when the SDK is not initialized this returns without any
        // failure callback.
        super.doLogin();
        if (!isSDKInitialized()) return;
        final Activity activity = getActivity();
        if (activity == null) {
            doLoginFailure(YGPlatformError.loginFailure());
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An existing session is reused for verification instead of opening the login UI
                // again.
                if (TheeOperate.isLogin()) {
                    gotoLoginVerify(TheeOperate.getUser());
                } else {
                    TheeOperate.login(activity, new TheeDataListener<TheeUser>() {
                        @Override
                        public void onResult(boolean success, int code, String message, TheeUser data) {
                            if (success) {
                                gotoLoginVerify(data);
                            } else {
                                doLoginFailure(new YGPlatformError(YGPlatformError.ERROR_CODE_LOGIN_FAILURE, nonEmpty(message, PLATFORM_KEY + "登录失败")));
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void doAccountSwitch() {
        super.doAccountSwitch();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The switch continues in handleSwitchAccount when the listener from initSDK
                // receives onLogout.
                TheeOperate.logout();
            }
        });
    }

    @Override
    protected void doPayByOrder(final YGPayOrder order) {
        final Activity activity = getActivity();
        final YGPayInfo payInfo = getPayInfo();
        // Checked before posting, so a missing activity, pay info or order fails at once on the
        // calling thread.
        if (activity == null || payInfo == null || order == null) {
            doPayFailure(YGPlatformError.payFailure());
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Null strings become "" so the order never carries null, and the role level is
                // sent as decimal text.
                TheeOrder theeOrder = new TheeOrder(payInfo.getProductPriceValue(), safe(order.getOrderId()), safe(payInfo.getProductName()))
                        .serverId(safe(payInfo.getZoneId()))
                        .serverName(safe(payInfo.getZoneName()))
                        .roleId(safe(payInfo.getRoleId()))
                        .roleName(safe(payInfo.getRoleName()))
                        .roleLevel(String.valueOf(payInfo.getRoleLevel()));
                TheeOperate.recharge(activity, theeOrder, new TheeListener() {
                    @Override
                    public void onResult(boolean success, int code, String message) {
                        if (success) {
                            doPaySuccess();
                        } else {
                            doPayFailure(new YGPlatformError(YGPlatformError.ERROR_CODE_PAY_FAILURE, nonEmpty(message, PLATFORM_KEY + "支付失败")));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void doUpdateRoleInfo(final YGRoleInfo roleInfo, YGRoleAction roleAction) {
        // A null role info is dropped with no callback; roleAction is not used.
        if (roleInfo == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TheeOperate.sendRoleInfo(new TheeRoleInfo(
                        safe(roleInfo.getZoneId()),
                        safe(roleInfo.getZoneName()),
                        safe(roleInfo.getRoleId()),
                        safe(roleInfo.getRoleName()),
                        String.valueOf(roleInfo.getRoleLevel())
                ));
            }
        });
    }

    @Override
    protected void doPlatformAntiAddiction() {
        doAntiAddictionQuerySuccess(YGAntiAddictionStatus.ADULT);
    }

    @Override
    public void release() {
        super.release();
        Activity activity = getActivity();
        if (activity != null) {
            TheeOperate.destroy(activity);
        }
    }

    /**
     * A null user is a generic login failure; null account or token values are sent as "".
     */
    private void gotoLoginVerify(TheeUser user) {
        if (user == null) {
            doLoginFailure(YGPlatformError.loginFailure());
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("account", safe(user.getAccount()));
        params.put("token", safe(user.getToken()));
        doLoginVerify(params);
    }

    private void handleSwitchAccount() {
        // Logout success is reported first, then login reopens after 2000 ms.
        if (SWITCH_ACCOUNT_LOGIN_ENABLED.equals(switchAccountMode)) {
            doAccountSwitchLogoutSuccess();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doLogin();
                }
            }, 2000L);
        } else {
            restartGame();
        }
    }

    private void restartGame() {
        // Without an activity no dialog can be shown, so the game exit callback is used instead.
        final Activity activity = getActivity();
        if (activity == null) {
            doGameExit();
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("切换账号成功,请重新启动游戏").show();
                // The dialog stays up for RESTART_DELAY_MILLIS (1000 ms), then the activity
                // finishes and System.exit ends the whole process.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                        System.exit(0);
                    }
                }, RESTART_DELAY_MILLIS);
            }
        });
    }

    /**
     * Values of any type are turned into text, so an Integer 1 reads as "1"; a null map, a missing
     * key or an empty string gives defaultValue.
     */
    private static String stringParam(Map<String, Object> params, String key, String defaultValue) {
        if (params == null) return defaultValue;
        Object value = params.get(key);
        if (value == null) return defaultValue;
        String text = String.valueOf(value);
        return text.length() == 0 ? defaultValue : text;
    }

    /**
     * Null and "" both yield fallback.
     */
    private static String nonEmpty(String value, String fallback) {
        String safeValue = safe(value);
        return safeValue.length() == 0 ? fallback : safeValue;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
