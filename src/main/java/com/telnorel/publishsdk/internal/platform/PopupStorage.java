/*
 * Records which activity popups were shown and the last role-level checkpoint, keyed by app short
 * name, zone and role. Values go to a private SharedPreferences file. When no Context is given,
 * they go to an in-memory map that lasts only as long as this instance. Once popups are keyed by
 * popup id; daily popups also include the server date, and clearStaleDaily deletes daily keys from
 * other dates for the scope.
 */
package com.telnorel.publishsdk.internal.platform;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PopupStorage {
    private final SharedPreferences prefs;
    /**
     * Used only when prefs is null; booleans are stored here as "1" and "0".
     */
    private final Map<String, String> memoryCache = new HashMap<String, String>();

    PopupStorage(Context context) {
        prefs = context == null ? null : context.getSharedPreferences("YGPublishSDK_activity_popup", Context.MODE_PRIVATE);
    }

    /**
     * An absent, empty or unparseable stored value reads as level 0.
     */
    int getLevelCheckpoint(PopupContext context) {
        String value = getString(levelCheckpointKey(context));
        if (value == null || value.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    void saveLevelCheckpoint(PopupContext context, int level) {
        // Non-positive levels are ignored, so this method never stores a checkpoint of 0 or below.
        if (context == null || level <= 0) {
            return;
        }
        putString(levelCheckpointKey(context), String.valueOf(level));
    }

    void clearStaleDaily(PopupContext context, String serverDate) {
        if (context == null || serverDate == null || serverDate.length() == 0) {
            return;
        }
        // Example: with scope "g:z:r" and serverDate "A", keys starting
        // "daily_popup_shown:g:z:r:A:" are kept. A key for date "AB" is removed, because the
        // trailing colon stops a longer date from matching.
        String prefix = "daily_popup_shown:" + buildScopeKey(context) + ":";
        String today = prefix + nullToEmpty(serverDate) + ":";
        if (prefs != null) {
            // Keys are read from the getAll snapshot and removals are batched into one editor,
            // which is applied only if something was removed.
            Map<String, ?> all = prefs.getAll();
            SharedPreferences.Editor editor = prefs.edit();
            boolean removed = false;
            for (String key : all.keySet()) {
                if (key != null && key.startsWith(prefix) && !key.startsWith(today)) {
                    editor.remove(key);
                    removed = true;
                }
            }
            if (removed) {
                editor.apply();
            }
            return;
        }
        // Keys are collected first and removed afterwards, because removing from the HashMap while
        // iterating its key set would throw.
        List<String> toRemove = new ArrayList<String>();
        for (String key : memoryCache.keySet()) {
            if (key != null && key.startsWith(prefix) && !key.startsWith(today)) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) {
            memoryCache.remove(key);
        }
    }

    boolean isPopupShown(PopupItem item, PopupContext context) {
        if (item == null || context == null) {
            // Without an item or a context, the popup is reported as already shown.
            return true;
        }
        return getBoolean(popupKey(item, context));
    }

    void markPopupShown(PopupItem item, PopupContext context) {
        if (item == null || context == null) {
            return;
        }
        putBoolean(popupKey(item, context), true);
    }

    private String popupKey(PopupItem item, PopupContext context) {
        if (item.isDaily()) {
            return dailyKey(context, item.getServerDate(), item.getPopupId());
        }
        return onceKey(context, item.getPopupId());
    }

    static String levelCheckpointKey(PopupContext context) {
        return "once_popup_level_checkpoint:" + buildScopeKey(context);
    }

    static String onceKey(PopupContext context, String popupId) {
        return "once_popup_shown:" + buildScopeKey(context) + ":" + nullToEmpty(popupId);
    }

    static String dailyKey(PopupContext context, String serverDate, String popupId) {
        return "daily_popup_shown:" + buildScopeKey(context) + ":" + nullToEmpty(serverDate) + ":" + nullToEmpty(popupId);
    }

    /**
     * userId is not part of the scope, so different users sharing the same app, zone and role
     * share the same stored state.
     */
    private static String buildScopeKey(PopupContext context) {
        return nullToEmpty(context == null ? "" : context.shortName)
                + ":"
                + nullToEmpty(context == null ? "" : context.zoneId)
                + ":"
                + nullToEmpty(context == null ? "" : context.roleId);
    }

    private String getString(String key) {
        if (prefs != null) {
            return prefs.getString(key, "");
        }
        String value = memoryCache.get(key);
        return value == null ? "" : value;
    }

    private void putString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value == null ? "" : value).apply();
        } else {
            memoryCache.put(key, value == null ? "" : value);
        }
    }

    private boolean getBoolean(String key) {
        if (prefs != null) {
            return prefs.getBoolean(key, false);
        }
        return "1".equals(memoryCache.get(key));
    }

    private void putBoolean(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        } else {
            memoryCache.put(key, value ? "1" : "0");
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
