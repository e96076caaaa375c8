/*
 * Connects the game's JavaScript to native code. init prepares the dialog library, the base
 * request params and the publishing SDK. call then runs each numbered command that JavaScript
 * sends. The public send and report methods push results back as JsBridge calls, always evaluated
 * on the engine's GL thread. The wrapper is one eager singleton holding the activity given to
 * init.
 */
package org.cocos2dx.javascript;

import android.app.Activity;

import com.kongzue.dialogx.DialogX;
import com.sydador.bsqb01zhf.BuildConfig;
import com.sydador.bsqb01zhf.Clipboard;
import com.sydador.bsqb01zhf.HttpRequest;
import com.sydador.bsqb01zhf.HttpUtils;
import com.sydador.bsqb01zhf.LogUtils;
import com.telnorel.publishsdk.api.YGSDK;
import com.telnorel.publishsdk.api.YGSDKPlatform;
import com.telnorel.publishsdk.model.YGPayInfo;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The game's bridge between its JavaScript and Java: runs the commands that the game sends through
 * JsBridge.jsToJava and hands results back to the game as JsBridge.* calls.
 */
public class SDKWrapper {
    private static final String TAG = "SDKWrapper";
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final SDKWrapper instance = new SDKWrapper();

    /**
     * Set by init; the clipboard command needs it, so init must run before call.
     */
    private Activity activity;

    public static SDKWrapper getInstance() {
        return instance;
    }

    /**
     * Starts DialogX, the game's base request params and the publishing SDK.
     */
    public void init(Activity activity) {
        this.activity = activity;
        DialogX.init(activity);
        HashMap<String, Object> baseParams = new HashMap<>();
        baseParams.put("gameId", BuildConfig.GAME_ID);
        baseParams.put("version", BuildConfig.VERSION_NAME);
        // These base values are stored in HttpUtils, and getParams returns them from there.
        HttpUtils.setHashMap(baseParams);
        Map<String, String> appInfo = new HashMap<>();
        appInfo.put("name", BuildConfig.SDK_NAME);
        appInfo.put("shortName", BuildConfig.SDK_SHORT_NAME);
        appInfo.put("direction", BuildConfig.SDK_DIRECTION);
        // The app name, short name and screen direction from the build config go to the SDK's
        // init.
        YGSDK.getInstance().init(activity, appInfo);
    }

    public HashMap<String, Object> getParams() {
        return HttpUtils.getHashMap();
    }

    /**
     * 1 role report, 2 pay, 3 shop-open check, 4 copy to the clipboard, 5 account switch.
     */
    public void call(int code, String params) {
        switch (code) {
            case 1:
                HttpRequest.Sign(params);
                break;
            case 2:
                try {
                    // Every key of the JSON object is copied unchanged into the pay map. A parse
                    // failure is logged, and no payment is started.
                    JSONObject json = new JSONObject(params);
                    Map<String, Object> payInfo = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        payInfo.put(key, json.opt(key));
                    }
                    YGSDKPlatform.getInstance().doPay(new YGPayInfo(payInfo));
                } catch (JSONException | NullPointerException e) {
                    LogUtils.e(TAG, "pay params unreadable: " + params);
                }
                break;
            case 3:
                HttpRequest.isShopOpen(params);
                break;
            case 4:
                Clipboard.ClipboardUtil(activity, params);
                break;
            case 5:
                YGSDKPlatform.getInstance().doAccountSwitch();
                break;
            default:
                // Any other code is logged and otherwise ignored.
                LogUtils.e(TAG, "unknown command code=" + code);
        }
    }

    public void sendToken(String cuid) {
        // JSONObject.quote turns the value into a quoted and escaped JavaScript string literal, so
        // quotes in it cannot end the script early.
        evalJs("JsBridge.sendToken(" + JSONObject.quote(cuid) + ")");
    }

    public void isShopOpen(int state) {
        evalJs("JsBridge.isShopOpen(" + state + ")");
    }

    public void isPaySuccess(boolean success) {
        evalJs("JsBridge.isPaySuccess(" + success + ")");
    }

    public void switchAccount() {
        evalJs("JsBridge.switchAccount()");
    }

    private void evalJs(final String script) {
        // Posted to the GL thread, where the engine evaluates JavaScript, so these methods can be
        // called from any thread.
        Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
    }
}
