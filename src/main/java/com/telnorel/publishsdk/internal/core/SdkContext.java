/*
 * Keeps the SDK's shared runtime state in one eager instance: the application context, the parsed
 * init app info, device identifiers, a debug flag and parameters read from the bundled
 * sdkParams.json asset. init must run first; before it, the getters fall back to defaults such as
 * empty params, the "zh-cn" language and the China-area base URL. Params are stored as a mutable
 * deep copy, and every getter hands out a freshly built unmodifiable deep copy, so callers cannot
 * alter the stored maps or lists. init also pushes the derived language code into
 * LocalizedStrings, which reads the context back from here.
 */
package com.telnorel.publishsdk.internal.core;

import android.content.Context;

import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.language.LocalizedStrings;
import com.telnorel.publishsdk.model.YGAppInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK 运行中的共享状态。
 *
 * <p>这里保存初始化参数、设备标识、应用上下文、设备信息提供者和 sdkParams。</p>
 */
public final class SdkContext {
    private static final SdkContext INSTANCE = new SdkContext();

    private Context appContext;
    private DeviceInfo deviceInfo;
    private YGAppInfo appInfo;
    /**
     * volatile so identifiers written by setDeviceIds are seen by readers on other threads; an
     * empty string means unknown, and null never gets stored because setDeviceIds maps it to "".
     */
    private volatile String deviceOaid = "";
    private volatile String deviceVaid = "";
    private volatile String deviceAaid = "";
    /**
     * Checked first by getApiBaseUrl; the empty default means no override, so the param or area
     * URL is used.
     */
    private String customApiUrl = "";
    private boolean debugEnabled;
    /**
     * Null until init runs; getSdkParams turns null into an empty map, so readers never need a
     * null check.
     */
    private Map<String, Object> sdkParams;

    private SdkContext() {
    }

    public static SdkContext getInstance() {
        return INSTANCE;
    }

    public void init(Context context, Map<String, String> appInfo) {
        // The application context is kept rather than the Activity, so this singleton does not
        // hold on to an Activity; a null context stays null, and loadSdkParams then returns an
        // empty map.
        this.appContext = context == null ? null : context.getApplicationContext();
        this.appInfo = new YGAppInfo(appInfo);
        // Identifiers from an earlier init are dropped so they cannot be reported for this
        // session; new ones arrive only through setDeviceIds.
        clearDeviceIds();
        sdkParams = loadSdkParams(appContext);
        // Only a missing device info or a DeviceInfoProvider is replaced, so the provider is rebuilt
        // against the new appContext. Any other DeviceInfo implementation is kept.
        if (deviceInfo == null || deviceInfo instanceof DeviceInfoProvider) {
            deviceInfo = new DeviceInfoProvider(appContext);
        }
        // Must come after appInfo and appContext are assigned: getLanguageCode reads appInfo, and
        // LocalizedStrings reads its asset through getContext.
        LocalizedStrings.getInstance().setLanguage(getLanguageCode());
        YGLog.d("[YGSDK][Context] initialized appInfo", this.appInfo == null? null : this.appInfo.toMap());
        YGLog.d("[YGSDK][Context] sdkParameters", this.sdkParams);
    }

    void clearDeviceIds() {
        deviceOaid = "";
        deviceVaid = "";
        deviceAaid = "";
        YGLog.d("[YGSDK][Device] device identifiers cleared");
    }

    public void setDeviceIds(String oaid, String vaid, String aaid) {
        deviceOaid = trimOrEmpty(oaid);
        deviceVaid = trimOrEmpty(vaid);
        deviceAaid = trimOrEmpty(aaid);
        YGLog.d("[YGSDK][Device] device identifiers updated oaid=" + deviceOaid
                + ", vaid=" + deviceVaid
                + ", aaid=" + deviceAaid
                + ", hasDeviceId=" + (deviceOaid.length() > 0
                || deviceVaid.length() > 0
                || deviceAaid.length() > 0));
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public String getApiBaseUrl() {
        String url = normalizeUrl(customApiUrl);
        if (url.length() > 0) {
            return url;
        }

        url = normalizeUrl(getParam("apiURL"));
        if (url.length() > 0) {
            return url;
        }

        return normalizeUrl(getBaseUrlForArea());
    }

    public YGAppInfo getAppInfo() {
        return appInfo;
    }

    public Context getContext() {
        return appContext;
    }

    String getAaid() {
        return deviceAaid;
    }

    String getOaid() {
        return deviceOaid;
    }

    String getVaid() {
        return deviceVaid;
    }

    /**
     * Null appInfo and any unlisted language both give "zh-cn"; Korean maps to "kr", and
     * LocalizedStrings passes that through unchanged as its file name.
     */
    public String getLanguageCode() {
        if (appInfo == null) {
            return "zh-cn";
        }

        switch (appInfo.getLanguage()) {
            case YGAppInfo.LANGUAGE_TRADITIONAL_CHINESE:
                return "zh-tw";
            case YGAppInfo.LANGUAGE_ENGLISH:
                return "en";
            case YGAppInfo.LANGUAGE_THAI:
                return "th";
            case YGAppInfo.LANGUAGE_KOREAN:
                return "kr";
            default:
                return "zh-cn";
        }
    }

    /**
     * 获取平台参数；sdkParams.json 不拆 platform 段时，回退到 sdkParams 本身。
     */
    public Map<String, Object> getPlatformParams() {
        // getSdkParams already returns a frozen copy, and a nested "platform" map is frozen again,
        // so the result is unmodifiable either way.
        Object value = getSdkParams().get("platform");
        if (value instanceof Map) {
            return freezeMap((Map<?, ?>) value);
        }
        return getSdkParams();
    }

    public DeviceInfo getDeviceInfo() {
        // Lazily creates the provider when this is called before init; it is then built with a
        // null appContext, and init later replaces it because it is a DeviceInfoProvider.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfoProvider(appContext);
        }
        return deviceInfo;
    }

    public Map<String, Object> getSdkParams() {
        // Builds a new deep copy on every call, so the cost grows with the size of the params.
        return sdkParams == null ? Collections.<String, Object>emptyMap() : freezeMap(sdkParams);
    }

    public String getParam(String key) {
        Object value = getSdkParams().get(key);
        // Missing keys give ""; other values are turned into text with String.valueOf, so a number
        // 3 becomes "3".
        return value == null ? "" : String.valueOf(value);
    }

    public String getChannel() {
        // Falls back from "channel" to "subChannel", then to "sonChannel"; it returns "" when all
        // three are empty.
        String channel = getParam("channel");
        if (channel.length() == 0) {
            channel = getParam("subChannel");
        }
        if (channel.length() == 0) {
            channel = getParam("sonChannel");
        }
        return channel;
    }

    boolean isDefaultArea() {
        // A missing appInfo counts as the China area, which matches the default branch of
        // getBaseUrlForArea.
        return appInfo == null || appInfo.getMarketingArea() == YGAppInfo.MARKETING_AREA_CHINA;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    private Map<String, Object> loadSdkParams(Context context) {
        // With no context the asset cannot be opened, so params start empty but still mutable.
        if (context == null) {
            return new LinkedHashMap<String, Object>();
        }

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("YGResources/sdkParams.json");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int read;
            while ((read = inputStream.read(tmp)) != -1) {
                buffer.write(tmp, 0, read);
            }
            // The whole asset is buffered before parsing, because JSONObject needs the complete
            // text decoded as UTF-8.
            JSONObject object = new JSONObject(buffer.toString("UTF-8"));
            return copyMap(ParamParser.toMap(object));
        } catch (Exception ignored) {
            return new LinkedHashMap<String, Object>();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                    // Best effort close.
                }
            }
        }
    }

    /**
     * Deep copy that drops null keys and turns every other key into a String; nested maps and
     * lists are copied recursively, while leaf values are shared.
     */
    private static Map<String, Object> copyMap(Map<?, ?> source) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<String, Object>();
        if (source == null) {
            return out;
        }
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            out.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return out;
    }

    /**
     * Same walk as copyMap, except each map and list level is wrapped as unmodifiable, so callers
     * cannot change anything at any depth.
     */
    private static Map<String, Object> freezeMap(Map<?, ?> source) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<String, Object>();
        if (source == null) {
            return Collections.unmodifiableMap(out);
        }
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            out.put(String.valueOf(entry.getKey()), freeze(entry.getValue()));
        }
        return Collections.unmodifiableMap(out);
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            ArrayList<Object> out = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                out.add(copy(item));
            }
            return out;
        }
        return value;
    }

    private static Object freeze(Object value) {
        if (value instanceof Map) {
            return freezeMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            ArrayList<Object> out = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                out.add(freeze(item));
            }
            return Collections.unmodifiableList(out);
        }
        return value;
    }

    private String normalizeUrl(String url) {
        String value = url == null ? "" : url.trim();
        if (value.length() == 0) {
            return "";
        }

        String lower = value.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            value = "https://" + value;
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "/";
    }

    private String getBaseUrlForArea() {
        // A null appInfo is treated as the China area, and any unlisted area also takes the
        // default branch.
        int area = appInfo == null ? YGAppInfo.MARKETING_AREA_CHINA : appInfo.getMarketingArea();
        switch (area) {
            case YGAppInfo.MARKETING_AREA_HONGKONG_MACAO_TAIWAN:
                return "https://api-tw.sdk-platform.example/";
            case YGAppInfo.MARKETING_AREA_KOREA:
                return "https://api-kr.sdk-platform.example/";
            case YGAppInfo.MARKETING_AREA_SOUTH_EAST_ASIA:
                return "https://api-sea.sdk-platform.example/";
            case YGAppInfo.MARKETING_AREA_NORTH_AMERICA:
                return "https://api-xjp.sdk-platform.example/";
            default:
                return "https://smi.sdk-platform.example/";
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
