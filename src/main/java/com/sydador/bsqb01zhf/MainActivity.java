/*
 * Game activity that connects a publishing SDK to the game engine. It registers an event handler
 * in onCreate and forwards each Android lifecycle callback to YGSDKLifecycle after calling super.
 * Events flow from init success to a login request, then to account auth through HttpRequest, with
 * payment results passed to SDKWrapper. The back key leads to an SDK exit request, whose outcome
 * returns through the two EXIT_ events.
 */
package com.sydador.bsqb01zhf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.window.OnBackInvokedDispatcher;

import com.telnorel.publishsdk.api.YGPlatformEventHandler;
import com.telnorel.publishsdk.api.YGSDKLifecycle;
import com.telnorel.publishsdk.api.YGSDKPlatform;

import java.util.Objects;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SDKWrapper;

public class MainActivity extends AppActivity {

    private static final String TAG = "MainActivity";
    /**
     * Static, so it stays true for the life of the process once the SDK reports init success.
     */
    public static boolean isSDKInitSuccess = false;
    public static int platform_id;

    private static boolean loginPending = false;

    /**
     * Events with no case here are ignored.
     */
    private final YGPlatformEventHandler listener = (event, data) -> {
        switch (event) {
            case INIT_SUCCESS:
                isSDKInitSuccess = true;
                LogUtils.w(TAG, "init success");
                // Login is requested automatically as soon as init succeeds, so there is no
                // separate login trigger in this class.
                YGSDKPlatform.getInstance().doLogin();
                break;
            case INIT_FAILURE:
                LogUtils.e(TAG, "sdk init fail code===" + data.get("code") + "===errMsg" + data.get("message"));
                break;
            case LOGIN_SUCCESS:
                LogUtils.w(TAG, "login success data===" + data.toString());
                // requireNonNull makes a missing userId, token or platformId throw here instead of
                // passing null on to the auth call.
                String userId = Objects.requireNonNull(data.get("userId")).toString();   //玩家唯一id
                String token = Objects.requireNonNull(data.get("token")).toString();     //玩家凭证
                // The cast unboxes the value, so platformId must arrive as an Integer object.
                platform_id = (int) Objects.requireNonNull(data.get("platformId"));
                HttpRequest.AccountAuth(token, userId);
                break;
            case LOGIN_FAILURE:
                LogUtils.w(TAG, "login fail + errCode===" + data.get("code") + "===errMsg===" + data.get("message"));
                // A failed login immediately asks for login again, with no limit or delay between
                // attempts.
                YGSDKPlatform.getInstance().doLogin();
                break;
            case PAY_SUCCESS:
                if (data != null && !data.isEmpty()) {
                    LogUtils.w(TAG, "pay success data===" + data.toString());
                }
                // Success is reported even when data is null or empty, since only the log line
                // checks data.
                SDKWrapper.getInstance().isPaySuccess(true);
                break;
            case PAY_FAILURE:
                if (data != null && !data.isEmpty()) {
                    // String.valueOf lets the check match whether the code is stored as a number
                    // or a string. Code 21 is passed to the game as success, and any other code or
                    // missing data as failure.
                    if ("21".equals(String.valueOf(data.get("code")))) {
                        SDKWrapper.getInstance().isPaySuccess(true);
                    } else {
                        SDKWrapper.getInstance().isPaySuccess(false);
                    }
                    LogUtils.w(TAG, "pay fail errCode==" + data.get("code") + "===errMsg====" + data.get("message"));
                } else {
                    SDKWrapper.getInstance().isPaySuccess(false);
                }
                break;
            case ACCOUNT_SWITCH_LOGOUT_SUCCESS:
                SDKWrapper.getInstance().switchAccount();
                break;
            case EXIT_FROM_PLATFORM:
                // A platform-driven exit closes the task without asking. EXIT_FROM_GAME asks the
                // user first.
                finishAndRemoveTask();
                break;
            case EXIT_FROM_GAME:
                showGameExitConfirmDialog();
                break;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging goes silent in release builds, since release mode is the opposite of
        // BuildConfig.DEBUG.
        LogUtils.init("[bsqb]", !BuildConfig.DEBUG);
        YGSDKPlatform.getInstance().setEventHandler(listener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, back gestures reach requestGameExit through this callback.
            // onBackPressed handles only older versions, so each back press triggers one exit
            // request.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::requestGameExit);
        }
    }

    private void requestGameExit() {
        YGSDKPlatform.getInstance().doExit();
    }

    @Override
    public void onBackPressed() {
        LogUtils.w(TAG, "onBackPressed =====================");
        /* 监听返回键事件 */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestGameExit();
        }
    }

    private void showGameExitConfirmDialog() {
        // Only the positive button closes the task. Cancel just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("退出游戏")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> finishAndRemoveTask())
                .setNegativeButton("取消", null)
                .show();
    }

    /********************************************************************************************************************/
    /********************************************** SDK 生命流程封装 ******************************************************/
    /********************************************************************************************************************/
    @Override
    protected void onStart() {
        // Each lifecycle method below calls super first and then hands the same arguments to
        // YGSDKLifecycle, keeping the SDK in step with the activity.
        super.onStart();
        YGSDKLifecycle.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        YGSDKLifecycle.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        YGSDKLifecycle.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        YGSDKLifecycle.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YGSDKLifecycle.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        YGSDKLifecycle.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from screens the SDK started are delivered here, so this forwarding must stay
        // for SDK flows that return results.
        YGSDKLifecycle.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        YGSDKLifecycle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        YGSDKLifecycle.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        YGSDKLifecycle.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        YGSDKLifecycle.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        YGSDKLifecycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        YGSDKLifecycle.onRestart();
    }
}
