/*
 * Posts game-side requests to a remote API and turns the JSON replies into calls on SDKWrapper and
 * the publishing SDK. Authentication posts the user id and token and forwards the returned cuid.
 * Role signing posts role fields, then reports a role record carrying the returned signature. The
 * shop check reduces the listed activities to one state code. Each request starts from the map
 * SDKWrapper.getParams returns and handles its reply only inside the listener given to HttpUtils.
 */
package com.sydador.bsqb01zhf;

import com.telnorel.publishsdk.api.YGSDKPlatform;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import java.util.HashMap;

import org.cocos2dx.javascript.SDKWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * Read once when the class initializes, so the property must be set before first use; the auth
     * and sign endpoints are built from it at that same time.
     */
    private static final String URL = System.getProperty("bsqb.gameApiUrl", "https://sdk-api.example/p58");

    private static final String AUTH_URL = URL+"/uc/user/auth";
    /**
     * The userid and token entries go into the map returned by getParams, and that same map object
     * is posted again on every retry.
     */
    public static void AccountAuth(final String token,final String userId){
        HashMap<String, Object> params = SDKWrapper.getInstance().getParams();
        params.put("userid",userId);
        params.put("token",token);
        HttpUtils.HttpPostRequest(AUTH_URL, params, null,new HttpListener() {
            // The retry passes this listener itself, so the count carries across attempts: 1002
            // replies at counts 0, 1 and 2 re-send, and a fourth stops.
            private int retries;

            @Override
            public void onSuccess(String data) {
                LogUtils.w(TAG,"login data===="+data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    if(code == 0) {
                        // data is parsed a second time, so it must hold a JSON object with a cuid
                        // field; a missing cuid falls to the catch without calling sendToken.
                        String dataString = jsonObject.getString("data");
                        JSONObject dataObject = new JSONObject(dataString);
                        String cuid = dataObject.getString("cuid");
                        SDKWrapper.getInstance().sendToken(cuid);
                        return;
                    }else {
                        // Code 1002 re-sends the same request up to three times; any other
                        // nonzero code ends here without calling SDKWrapper.
                        if(code == 1002 && retries++ < 3){
                            //自动重试
                            HttpUtils.HttpPostRequest(AUTH_URL, params, null, this);
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.e(TAG, "auth response parse error: " + e.getMessage());
                }
            }

            @Override
            public void onFail(String data) {
            }
        });
    }
    private static final String SIGN = URL+"/client/ygo/role/verify/sign";
    /**
     * Expects a JSON string of role fields; only type is required, since getInt throws when it is
     * absent and the outer catch then logs without posting anything.
     */
    public static void Sign(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Optional fields fall back to an empty string, 0 or false when absent.
            final String roleId = jsonObject.optString("roleId");
            final String roleName = jsonObject.optString("roleName");
            final int roleLevel = jsonObject.optInt("roleLevel");
            final int roleVipLevel = jsonObject.optInt("roleVipLevel");
            final String zoneId = jsonObject.optString("zoneId");
            final String zoneName = jsonObject.optString("zoneName");
            // optDouble gives NaN when balance is absent, and the cast keeps it NaN.
            final float balance = (float) jsonObject.optDouble("balance");
            final boolean newRole = jsonObject.optBoolean("newRole");
            final String partyName = jsonObject.optString("partyName");
            final String fightValue = jsonObject.optString("fightValue");
            final int type = jsonObject.getInt("type");
            // Only id, name, levels, zone and fight value are posted, levels as text; balance,
            // newRole and partyName wait in the final locals for the role record built after the
            // reply.
            HashMap<String, Object> params = SDKWrapper.getInstance().getParams();
            params.put("roleId",roleId);
            params.put("roleName",roleName);
            params.put("roleLevel",String.valueOf(roleLevel));
            params.put("roleVipLevel",String.valueOf(roleVipLevel));
            params.put("zoneId",zoneId);
            params.put("zoneName",zoneName);
            params.put("fightValue",fightValue);
            HttpUtils.HttpPostRequest(SIGN, params, null, new HttpListener() {

                @Override
                public void onSuccess(String data) {
                    try {
                        // 解析响应数据
                        JSONObject response = new JSONObject(data);
                        LogUtils.i(TAG, "sign=======" + data);

                        // 检查返回码
                        if (response.optInt("code") != 0) {
                            // A nonzero code stops here before anything reaches the SDK; a missing
                            // code reads as 0 and continues.
                            return;
                        }
                        // The signature is the data field as a string, empty when absent.
                        String sign = response.optString("data");
                        // 5. 构建角色信息
                        YGRoleInfo roleInfo = new YGRoleInfo();
                        roleInfo.setRoleId(roleId);
                        roleInfo.setRoleName(roleName);
                        roleInfo.setRoleLevel(roleLevel);
                        roleInfo.setRoleVipLevel(roleVipLevel);
                        roleInfo.setZoneId(zoneId);
                        roleInfo.setZoneName(zoneName);
                        roleInfo.setBalance(balance);
                        roleInfo.setNewRole(newRole);
                        roleInfo.setPartyName(partyName);
                        roleInfo.setFightValue(fightValue);
                        roleInfo.setSign(sign);
                        // 6. 确定角色操作类型
                        YGRoleAction action = null;
    /*
    1:创建角色
    2:进入游戏
    3:升级
    4:更名
     */
                        switch (type) {
                            // A type outside 1 to 4 matches no case, so action stays null and the
                            // role info is still passed to updateRoleInfo.
                            case 1:
                                //创建角色操作
                                action = YGRoleAction.CREATE_ROLE;
                                break;
                            case 2:
                                //进入游戏操作
                                action = YGRoleAction.ENTER_GAME;
                                break;
                            case 3:
                                //升级操作
                                action = YGRoleAction.LEVEL_UPGRADE;
                                break;
                            case 4:
                                //更名操作
                                action = YGRoleAction.NAME_UPDATE;
                                break;
                        }
                        // 7. 上报角色信息到SDK
                        YGSDKPlatform.getInstance().updateRoleInfo(roleInfo, action);

                    } catch (JSONException e) {
                        // Parse errors only log, so no role update is made for that reply.
                        LogUtils.e(TAG, "sign response parse error: " + e.getMessage());
                    }
                }


                @Override
                public void onFail(String data) {
                    LogUtils.e(TAG, "sign request fail: " + data);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "Sign exception: " + e.getMessage()+e);
        }
    }

    /**
     * Posts the server id and MainActivity's static platform id as form data; a request failure, a
     * nonzero errno, a missing data array or bad JSON each report state 1.
     */
    public static void isShopOpen(final String sid){
        final HashMap map = new HashMap();
        map.put("sid",sid);
        map.put("platform_id",MainActivity.platform_id);
        // Unlike the class-level URL, this property is read on every call.
        String url = System.getProperty("bsqb.activityUrl", "http://activity.example/sdkh5activity/sdk_open_judge_v2/bsqbldyzlmhf");
        HttpUtils.HttpPostFormRequest(url, map,null, new HttpListener() {
            @Override
            public void onSuccess(String data) {
                LogUtils.w(TAG,"request map===="+map.toString());
                LogUtils.w(TAG,"isShopOpen data===="+data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // optInt reads a missing errno as 0, so such a reply goes on to the data
                    // check.
                    if(jsonObject.optInt("errno")!=0){
                        LogUtils.w(TAG,"isShopOpen fail="+jsonObject.optString("errmsg"));
                        SDKWrapper.getInstance().isShopOpen(1);
                        return;
                    }
                    JSONArray dataArray = jsonObject.optJSONArray("data");
                    if (dataArray == null) {
                        SDKWrapper.getInstance().isShopOpen(1);
                        return;
                    }
                    boolean autoReturn = false;
                    boolean morningExchange = false;
                    // Only activityId 1 and 2 count, and an entry is on only when enabled equals
                    // 1; if an id repeats the last entry wins, and null items are skipped.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject item = dataArray.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        int activityId = item.optInt("activityId");
                        boolean enabled = item.optInt("enabled") == 1;
                        if (activityId == 1) {
                            autoReturn = enabled;
                        } else if (activityId == 2) {
                            morningExchange = enabled;
                        }
                    }

                    // E.g. activity 1 enabled and 2 disabled gives 2, only 2 enabled gives 3, both
                    // give 0, and neither gives 1, the same code used for errors.
                    int state;
                    if (autoReturn && morningExchange) {
                        state = 0;
                    } else if (autoReturn) {
                        state = 2;
                    } else if (morningExchange) {
                        state = 3;
                    } else {
                        state = 1;
                    }

                    LogUtils.w(TAG, "自动返利=" + autoReturn + ", 单日充值兑换=" + morningExchange + ", state=" + state);
                    SDKWrapper.getInstance().isShopOpen(state);
                } catch (JSONException e) {
                    LogUtils.e(TAG, "isShopOpen json error=" + e.getMessage());
                    SDKWrapper.getInstance().isShopOpen(1);
                }
            }

            @Override
            public void onFail(String data) {
                LogUtils.e(TAG, "isShopOpen request fail: " + data);
                SDKWrapper.getInstance().isShopOpen(1);
            }
        });
    }
  
}
