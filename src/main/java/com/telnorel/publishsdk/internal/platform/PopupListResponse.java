/*
 * Parses a popup list response. The base class takes the response text, then each entry of
 * data.list is parsed against the expected popup type. Invalid entries are skipped, and each kept
 * item is stamped with the response's serverDate.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.model.YGResponseEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PopupListResponse extends YGResponseEntity {
    private final List<PopupItem> popups = new ArrayList<PopupItem>();
    private final String serverDate;

    PopupListResponse(String responseText, String expectedPopupType) {
        super(responseText);
        JSONObject data = getJsonData();
        // Missing data gives an empty server date and an empty list.
        serverDate = data == null ? "" : data.optString("serverDate", "");
        JSONArray list = data == null ? null : data.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                PopupItem item = PopupItem.parse(list.optJSONObject(i), expectedPopupType);
                if (item != null) {
                    popups.add(item.withServerDate(serverDate));
                }
            }
        }
    }

    List<PopupItem> getPopups() {
        // Read-only view, so callers cannot add or remove items.
        return Collections.unmodifiableList(popups);
    }

    String getServerDate() {
        return serverDate;
    }
}
