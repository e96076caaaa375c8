/*
 * Holds process-wide SDK configuration: app info built from init parameters, the application
 * context, parameters read from the bundled asset YGResources/sdkParams.json, a debug flag, device
 * identifiers and the plugin provider. Getters are usable before init and then return defaults
 * such as an empty map, an empty parameter string or "zh-cn". The loaded parameter map is kept
 * mutable internally, while every read through getSdkParams returns a fresh read-only deep copy.
 * getApiUrl takes the first non-empty value among customApiUrl, the apiURL parameter and a base
 * URL chosen by marketing area, normalizing each the same way.
 */
package com.telnorel.publishsdk.internal.core;

import android.content.Context;

import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.language.LanguageManager;
import com.telnorel.publishsdk.model.YGAppInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class SdkConfig {

    private static final SdkConfig INSTANCE = new SdkConfig();

    private YGAppInfo appInfo;
    private PluginProvider pluginProvider;
    /**
     * Holds the application context, not the activity passed to init.
     */
    private Context context;
    /**
     * Mutable nested maps and lists as loaded; never returned directly, only through normalizeMap
     * copies.
     */
    private Map<String, Object> sdkParams;
    private boolean debugEnabled;
    private String customApiUrl = "";
    /**
     * Volatile so a value written on one thread is seen by readers on others; an empty string
     * means no identifier is known.
     */
    private volatile String oaid = "";
    private volatile String vaid = "";
    private volatile String aaid = "";

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Each call replaces app info, clears device identifiers and reloads parameters. A provider
     * other than DefaultPluginProvider is kept across calls, while a default one is rebuilt with
     * the new context.
     */
    public void init(Context context, Map<String, String> params) {
        this.context = context == null ? null : context.getApplicationContext();
        appInfo = new YGAppInfo(params);
        clearDeviceIds();
        sdkParams = loadSdkParams(this.context);
        if (pluginProvider == null || pluginProvider instanceof DefaultPluginProvider) {
            pluginProvider = new DefaultPluginProvider(this.context);
        }
        // The language follows the new app info, so this must run after appInfo is replaced.
        LanguageManager.getInstance().setLanguage(getLanguageCode());
        YGLog.d("[YGSDK][Context] initialized appInfo", appInfo == null ? null : appInfo.toMap());
        YGLog.d("[YGSDK][Context] sdkParameters", sdkParams);
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Null becomes an empty string and other values are trimmed; hasDeviceId in the log is true if
     * any of the three is non-empty.
     */
    public void setDeviceIds(String oaid, String vaid, String aaid) {
        this.oaid = trimOrEmpty(oaid);
        this.vaid = trimOrEmpty(vaid);
        this.aaid = trimOrEmpty(aaid);
        YGLog.d("[YGSDK][Device] device identifiers updated oaid=" + this.oaid
                + ", vaid=" + this.vaid
                + ", aaid=" + this.aaid
                + ", hasDeviceId=" + (this.oaid.length() > 0 || this.vaid.length() > 0 || this.aaid.length() > 0));
    }

    void clearDeviceIds() {
        oaid = "";
        vaid = "";
        aaid = "";
        YGLog.d("[YGSDK][Device] device identifiers cleared");
    }

    String getOaid() {
        return oaid;
    }

    String getVaid() {
        return vaid;
    }

    String getAaid() {
        return aaid;
    }

    public String getApiUrl() {
        String customUrl = normalizeUrl(customApiUrl);
        if (customUrl.length() > 0) {
            return customUrl;
        }
        String configuredUrl = normalizeUrl(getParam("apiURL"));
        if (configuredUrl.length() > 0) {
            return configuredUrl;
        }
        return normalizeUrl(getBaseUrlByMarketingArea());
    }

    public YGAppInfo getAppInfo() {
        return appInfo;
    }

    public Context getContext() {
        return context;
    }

    public String getLanguageCode() {
        // Missing app info or an unlisted language number falls back to "zh-cn"; for example,
        // language 3 returns "th".
        if (appInfo == null) {
            return "zh-cn";
        }
        switch (appInfo.getLanguage()) {
            case 1:
                return "zh-tw";
            case 2:
                return "en";
            case 3:
                return "th";
            case 4:
                return "kr";
            default:
                return "zh-cn";
        }
    }

    public Map<String, Object> getPlatformParams() {
        // If the "platform" entry is a map, that nested map is returned as a read-only copy;
        // otherwise the whole parameter map is.
        Object platform = getSdkParams().get("platform");
        if (platform instanceof Map) {
            return normalizeMap((Map<?, ?>) platform);
        }
        return getSdkParams();
    }

    public String getParam(String key) {
        Object value = getSdkParams().get(key);
        // A missing key or null value gives ""; other values go through String.valueOf, so a
        // number 5 becomes "5".
        return value == null ? "" : String.valueOf(value);
    }

    public String getChannel() {
        String channel = getParam("channel");
        // An empty value falls through to the next key, so the first non-empty of channel,
        // subChannel and sonChannel wins, or "" if all are empty.
        if (channel.length() == 0) {
            channel = getParam("subChannel");
        }
        if (channel.length() == 0) {
            channel = getParam("sonChannel");
        }
        return channel;
    }

    public PluginProvider getPluginProvider() {
        // Created lazily, so a call before init builds a provider with a null context.
        if (pluginProvider == null) {
            pluginProvider = new DefaultPluginProvider(context);
        }
        return pluginProvider;
    }

    public Map<String, Object> getSdkParams() {
        // A new deep copy is made on every call, so callers cannot change the stored parameters.
        return sdkParams == null ? Collections.<String, Object>emptyMap() : normalizeMap(sdkParams);
    }

    boolean isOverseas() {
        // True when init has not run or the marketing area is 0.
        return appInfo == null || appInfo.getMarketingArea() == 0;
    }

    private Map<String, Object> loadSdkParams(Context context) {
        // Any failure, such as a missing asset or invalid JSON, yields an empty mutable map
        // instead of an exception.
        if (context == null) {
            return new LinkedHashMap<String, Object>();
        }

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("YGResources/sdkParams.json");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The asset is read fully in 4096-byte chunks before decoding it as UTF-8.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // The parsed JSON is rebuilt with mutable LinkedHashMaps and ArrayLists before it is
            // stored.
            return toMutableMap(
                    JsonNormalizer.normalize(new JSONObject(outputStream.toString("UTF-8")))
            );
        } catch (Exception ignored) {
            return new LinkedHashMap<String, Object>();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Deep copy with string keys; nested maps and lists are read-only.
    private static Map<String, Object> normalizeMap(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (map == null) {
            return Collections.unmodifiableMap(result);
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Entries with null keys are dropped. Other keys become strings, so keys such as
            // Integer 1 and "1" collide and the later entry wins.
            if (entry.getKey() != null) {
                result.put(String.valueOf(entry.getKey()), normalizeValue(entry.getValue()));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private static Object normalizeValue(Object value) {
        if (value instanceof Map) {
            return normalizeMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                result.add(normalizeValue(item));
            }
            return Collections.unmodifiableList(result);
        }
        return value;
    }

    /**
     * Same traversal as normalizeMap, but the maps and lists it builds stay mutable.
     */
    private static Map<String, Object> toMutableMap(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (map == null) {
            return result;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() != null) {
                result.put(String.valueOf(entry.getKey()), toMutableValue(entry.getValue()));
            }
        }
        return result;
    }

    private static Object toMutableValue(Object value) {
        if (value instanceof Map) {
            return toMutableMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                result.add(toMutableValue(item));
            }
            return result;
        }
        return value;
    }

    private String getBaseUrlByMarketingArea() {
        // Missing app info counts as area 0, which uses the default URL.
        int marketingArea = appInfo == null ? 0 : appInfo.getMarketingArea();
        switch (marketingArea) {
            case 1:
                return "https://api-tw.publish-api.example/";
            case 2:
                return "https://api-kr.publish-api.example/";
            case 3:
                return "https://api-sea.publish-api.example/";
            case 4:
                return "https://api-xjp.publish-api.example/";
            default:
                return "https://smi.publish-api.example/";
        }
    }

    private String normalizeUrl(String apiUrl) {
        // Blank or null input gives "", which callers treat as not configured.
        String result = apiUrl == null ? "" : apiUrl.trim();
        if (result.length() == 0) {
            return "";
        }
        String lower = result.toLowerCase(java.util.Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            result = "https://" + result;
        }
        // All trailing slashes are removed and exactly one is added back, so "abc///" and "abc"
        // both end as "abc/".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "/";
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
