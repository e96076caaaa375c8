/*
 * Holds a user's ids, tokens, platform and app numbers, and a map of extra data, and converts them
 * between three forms: a JSON object with short keys, a map keyed by field names, and the object
 * itself. The map constructor and toMap use the same keys, so a map written by toMap can be read
 * back. The copy constructor is built on that round trip. The extra-data map is copied whenever it
 * is set, read or exported, so callers never hold the stored instance.
 */
package com.telnorel.publishsdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class YGUser extends YGEntityBase {

    private String userId = "";
    private String platformUserId = "";
    private String token = "";
    private String acToken = "";
    private int platformId;
    private int appId;

    // 拓展信息
    private Map<String, Object> extend = new LinkedHashMap<String, Object>();

    public YGUser() {
        super();
    }

    /**
     * Missing keys fall back to "" or 0, and a null object gives a blank user. Of "custom", only
     * its JSON text is kept, under the extra-data key "json". For example,
     * {"uid":"7","custom":{"a":1}} gives userId "7" and extend {json={"a":1}} as text.
     */
    static YGUser fromJsonObject(JSONObject jsonObject) {
        YGUser u = new YGUser();
        if (jsonObject == null) {
            return u;
        }
        u.userId = jsonObject.optString("uid", "");
        u.platformUserId = jsonObject.optString("puid", "");
        u.platformId = jsonObject.optInt("pfid", 0);
        u.token = jsonObject.optString("token", "");
        u.appId = jsonObject.optInt("appid", 0);
        u.acToken = jsonObject.optString("ac_token", "");
        JSONObject jsonExt = jsonObject.optJSONObject("custom");
        if (jsonExt != null) {
            u.extend.put("json", jsonExt.toString());
        }
        return u;
    }

    public YGUser(Map<String, ?> map) {
        super(map);
        userId = YGEntityBase.optString(map, "userId");
        platformUserId = YGEntityBase.optString(map, "platformUserId");
        token = YGEntityBase.optString(map, "token");
        acToken = YGEntityBase.optString(map, "acToken");
        platformId = YGEntityBase.optInt(map, "platformId", 0);
        appId = YGEntityBase.optInt(map, "appId", 0);

        // The extra-data map is rebuilt only when "extend" holds a Map. Entries with null keys are
        // skipped, and other keys are turned into text with String.valueOf, so key 5 becomes "5".
        // Values are shared, not copied.
        Object mapExt = map == null ? null : map.get("extend");
        if (mapExt instanceof Map<?, ?>) {
            extend = new LinkedHashMap<String, Object>();
            Map<?, ?> extendMap = (Map<?, ?>) mapExt;
            for (Map.Entry<?, ?> entry : extendMap.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                extend.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    public YGUser(YGUser user) {
        // A null user passes a null map, which the map constructor handles at its null check. The
        // extra-data map is then replaced with a fresh shallow copy of the source's.
        this(user == null ? null : user.toMap());
        if (user != null) {
            extend = new LinkedHashMap<String, Object>(user.getExtend());
        }
    }

    public String getAcToken() {
        return acToken;
    }

    public int getAppId() {
        return appId;
    }


    /**
     * 获取拓展对象
     *
     * @return Map<String, Object>
     */
    public Map<String, Object> getExtend() {
        return new LinkedHashMap<String, Object>(extend);
    }

    public int getPlatformId() {
        return platformId;
    }

    public String getPlatformUserId() {
        return platformUserId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public void setAcToken(String acToken) {
        this.acToken = acToken == null ? "" : acToken;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setExtend(Map<String, Object> extend) {
        this.extend = extend == null ? new LinkedHashMap<String, Object>()
                : new LinkedHashMap<String, Object>(extend);
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    public void setPlatformUserId(String platformUserId) {
        this.platformUserId = platformUserId == null ? "" : platformUserId;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    public void setUserId(String userId) {
        this.userId = userId == null ? "" : userId;
    }

    @Override
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps this key order for anyone who iterates or serializes the result.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("userId", userId);
        map.put("platformUserId", platformUserId);
        map.put("token", token);
        map.put("platformId", platformId);
        map.put("appId", appId);
        map.put("extend", new LinkedHashMap<String, Object>(extend));
        map.put("acToken", acToken);
        return map;
    }
}
