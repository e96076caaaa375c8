/*
 * Reads a role sign from a response payload that YGResponseEntity parses.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.model.YGResponseEntity;

import org.json.JSONObject;

final class RoleSignResponse extends YGResponseEntity {

    private String roleSign = "";

    RoleSignResponse(String payload) {
        super(payload);

        JSONObject jsonObject = getJsonData();
        if (jsonObject == null) {
            return;
        }

        // The sign may be under "channelRoleSign", "sign" or "sdk.sign".
        roleSign = jsonObject.optString("channelRoleSign", "");
        if (roleSign.length() == 0) {
            roleSign = jsonObject.optString("sign", "");
        }

        JSONObject sdkObject = jsonObject.optJSONObject("sdk");
        // The order of precedence is channelRoleSign, then sign, then sdk.sign; the sdk object is
        // read only when both top-level keys are missing or empty. With no JSON data the sign
        // stays empty.
        if (roleSign.length() != 0 || sdkObject == null) {
            return;
        }

        roleSign = sdkObject.optString("sign", "");
    }

    String getRoleSign() {
        return roleSign;
    }
}
