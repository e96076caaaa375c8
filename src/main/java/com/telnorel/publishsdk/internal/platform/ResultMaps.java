/*
 * Builds ordered, string-keyed maps that report SDK results for the anti-addiction status, errors,
 * users and role actions. LinkedHashMap keeps keys in insertion order, and a null input becomes a
 * fallback value, a null entry or a null map, depending on the method.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.model.YGAntiAddictionStatus;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ResultMaps {
    public static Map<String, Object> antiAddictionResult(YGAntiAddictionStatus status) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // A null status is reported as NONE, so the result key is always present.
        YGAntiAddictionStatus value = status == null ? YGAntiAddictionStatus.NONE : status;
        map.put("result", value.getValue());
        return map;
    }

    public static Map<String, Object> errorToMap(YGError error) {
        return error == null ? null : error.toMap();
    }

    public static Map<String, Object> errorRoleActionMap(YGError error, YGRoleAction roleAction) {
        // With no error the map holds only roleAction; with an error, roleAction is put into the
        // map returned by the error's toMap.
        Map<String, Object> map = errorToMap(error);
        if (map == null) {
            map = new LinkedHashMap<String, Object>();
        }
        map.put("roleAction", roleAction == null ? null : roleAction.getWireName());
        return map;
    }

    public static Map<String, Object> roleActionMap(YGRoleInfo roleInfo, YGRoleAction action) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("roleAction", action == null ? null : action.getWireName());
        return map;
    }

    public static Map<String, Object> userToMap(YGUser user) {
        return user == null ? null : user.toMap();
    }

    public static Map<String, String> antiAddictionAdultMap(YGAntiAddictionStatus status) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        YGAntiAddictionStatus value = status == null ? YGAntiAddictionStatus.NONE : status;
        // The numeric status value is stored as its decimal string under is_adult; a null status
        // reports NONE's value.
        map.put("is_adult", String.valueOf(value.getValue()));
        return map;
    }
}
