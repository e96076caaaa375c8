/*
 * Posts role and user data to a named API and queues the request for later sending if it fails.
 * report copies the caller's parameters, then adds role fields and user fields on top, so these
 * overwrite caller entries with the same keys. The request returned by RequestFactory is held in a
 * one-element array. This lets the failure callback, which is created before that value exists,
 * pass it to RequestCache.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.network.HttpMethod;
import com.telnorel.publishsdk.internal.network.Request;
import com.telnorel.publishsdk.internal.network.RequestCache;
import com.telnorel.publishsdk.internal.network.RequestFactory;
import com.telnorel.publishsdk.internal.network.ResponseCallback;
import com.telnorel.publishsdk.model.YGResponseEntity;
import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RoleDataReporter {
    public RoleDataReporter() {
    }

    public void report(String apiName, Map<String, String> params, YGUser user, YGRoleInfo roleInfo) {
        // An absent or empty API name sends nothing.
        if (apiName == null || apiName.length() == 0) {
            return;
        }
        final Map<String, String> finalParams = copyParams(params);
        addRoleParams(roleInfo, finalParams);
        addUserParams(user, finalParams);
        final Request[] requests = new Request[1];
        requests[0] = RequestFactory.request(HttpMethod.POST, apiName, finalParams, new ResponseCallback() {
            @Override
            public void onSuccess(String responseText) {
                // The response is parsed into a YGResponseEntity and no reference to it is kept.
                new YGResponseEntity(responseText);
            }

            @Override
            public void onFailure(int code, String message) {
                RequestCache.getInstance().enqueue(requests[0]);
            }
        });
    }

    /**
     * Drops null keys, maps null values to empty strings and keeps the caller's order; a null map
     * yields an empty one.
     */
    private Map<String, String> copyParams(Map<String, String> source) {
        Map<String, String> copy = new LinkedHashMap<String, String>();
        if (source == null) {
            return copy;
        }
        for (Map.Entry<String, String> entry : source.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            copy.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return copy;
    }

    private void addRoleParams(YGRoleInfo roleInfo, Map<String, String> params) {
        if (roleInfo == null) {
            return;
        }
        putIfPresent(params, "roleid", roleInfo.getRoleId());
        putIfPresent(params, "rolename", roleInfo.getRoleName());
        putIfPresent(params, "psid", roleInfo.getZoneId());
        putIfPresent(params, "psname", roleInfo.getZoneName());
        // rolelevel is always added when roleInfo exists, since String.valueOf never yields an
        // empty string; a level of 0 is sent as "0".
        putIfPresent(params, "rolelevel", String.valueOf(roleInfo.getRoleLevel()));
        putIfPresent(params, "fightValue", roleInfo.getFightValue());
    }

    private void addUserParams(YGUser user, Map<String, String> params) {
        if (user == null) {
            return;
        }
        putIfPresent(params, "uid", user.getUserId());
        putIfPresent(params, "puid", user.getPlatformUserId());
    }

    /**
     * Null or empty values are skipped, so an existing caller value for that key is kept rather
     * than cleared.
     */
    private void putIfPresent(Map<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }
}
