/*
 * Parses one popup entry from a JSON object and holds it immutably; invalid entries come back as
 * null so callers can skip them. The server date is not read from the entry. It is attached
 * afterwards through withServerDate, which returns a copy.
 */
package com.telnorel.publishsdk.internal.platform;

import org.json.JSONObject;

final class PopupItem {
    private final String popupId;
    private final String popupType;
    private final String module;
    private final String type;
    private final String activityId;
    private final String name;
    private final int triggerLevel;
    private String serverDate = "";

    private PopupItem(String popupId, String popupType, String module, String type, String activityId, String name, int triggerLevel) {
        this.popupId = popupId;
        this.popupType = popupType;
        this.module = module;
        this.type = type;
        this.activityId = activityId;
        this.name = name;
        this.triggerLevel = triggerLevel;
    }

    static PopupItem parse(JSONObject json, String expectedPopupType) {
        if (json == null) {
            return null;
        }
        String popupId = json.optString("popupId", "").trim();
        // A missing popupType falls back to the expected type. For example, with expected "daily"
        // an entry lacking the field is read as "daily".
        String popupType = json.optString("popupType", expectedPopupType == null ? "" : expectedPopupType).trim();
        String module = json.optString("module", "").trim();
        String type = json.optString("type", "").trim();
        String activityId = json.optString("activityId", "").trim();
        String name = json.optString("name", "");
        int triggerLevel = json.optInt("triggerLevel", 0);
        // Every identifier must be non-blank after trimming, and triggerLevel must be positive. A
        // missing triggerLevel reads as 0 and rejects the entry. name is neither trimmed nor
        // checked.
        if (!isNonBlank(popupId) || !isNonBlank(popupType) || !isNonBlank(module) || !isNonBlank(type) || !isNonBlank(activityId) || triggerLevel <= 0) {
            return null;
        }
        if (!"once".equals(popupType) && !"daily".equals(popupType)) {
            return null;
        }
        // A non-empty expected type acts as a filter: with expected "daily", an entry declaring
        // "once" is dropped.
        if (expectedPopupType != null && expectedPopupType.length() > 0 && !expectedPopupType.equals(popupType)) {
            return null;
        }
        return new PopupItem(popupId, popupType, module, type, activityId, name, triggerLevel);
    }

    /**
     * Returns a new instance rather than setting the field here, so the parsed item is left
     * unchanged; a null date becomes empty.
     */
    PopupItem withServerDate(String value) {
        PopupItem item = new PopupItem(popupId, popupType, module, type, activityId, name, triggerLevel);
        item.serverDate = value == null ? "" : value;
        return item;
    }

    String getActivityId() {
        return activityId;
    }

    String getModule() {
        return module;
    }

    String getPopupId() {
        return popupId;
    }

    String getPopupType() {
        return popupType;
    }

    String getServerDate() {
        return serverDate;
    }

    int getTriggerLevel() {
        return triggerLevel;
    }

    String getType() {
        return type;
    }

    boolean isDaily() {
        return "daily".equals(popupType);
    }

    boolean isOnce() {
        return "once".equals(popupType);
    }

    private static boolean isNonBlank(String value) {
        return value != null && value.trim().length() > 0;
    }
}
