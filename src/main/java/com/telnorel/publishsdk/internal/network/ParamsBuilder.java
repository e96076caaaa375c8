/*
 * Builds one request's parameter map. It starts from the caller's parameters, can add device, app
 * and channel fields, writes a millisecond stime, then signs the map with an MD5 stoken and
 * appends channel. Every method works on one insertion-ordered LinkedHashMap, and null values are
 * stored as empty strings. The expected order is constructor, then addBaseParams or stampTime,
 * then sign, then getParams; sign stamps a time itself when none is known.
 */
package com.telnorel.publishsdk.internal.network;

import com.telnorel.publishsdk.channel.YGChannelPlugin;
import com.telnorel.publishsdk.common.YGConst;
import com.telnorel.publishsdk.internal.core.DeviceInfo;
import com.telnorel.publishsdk.internal.core.PluginFacade;
import com.telnorel.publishsdk.internal.core.SdkContext;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求参数组装 — 用于在 {@link RequestFactory#create} 中追加:
 * <ul>
 *   <li>默认参数(vcode/vname/chid/...)</li>
 *   <li>时间戳 stime + stoken(防篡改签名)</li>
 * </ul>
 */
final class ParamsBuilder {

    /** 参数容器(保持插入顺序) */
    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * Caller parameters go in first, so any base field added later under the same key replaces the
     * caller's value.
     */
    public ParamsBuilder(Map<String,String> params) {
        if (params != null) {
            putAll(params);
        }
    }

    // ----- 默认参数 -----

    /**
     * 追加设备、应用、渠道等默认参数, 然后写入 stime.
     */
    @SuppressWarnings("UnusedReturnValue")
    public ParamsBuilder addBaseParams() {
        SdkContext ctx = SdkContext.getInstance();
        DeviceInfo deviceInfo = ctx.getDeviceInfo();
        putParam("vcode", deviceInfo.getVersionCode());
        putParam("vname", deviceInfo.getVersionName());
        putParam("app_identifier", deviceInfo.getPackageName());
        putParam("app_name", deviceInfo.getAppName());
        putParam("chid", deviceInfo.getChannel());
        putParam("udid", deviceInfo.getUdid());
        putParam("imei", deviceInfo.getImei());

        // aaid and vaid are left out entirely when empty, while every other field is sent even if
        // it is an empty string.
        putIfNotEmpty("aaid", deviceInfo.getAaid());
        putIfNotEmpty("vaid", deviceInfo.getVaid());

        putParam("device", deviceInfo.getModel());
        putParam("os_platform", deviceInfo.getOsType());
        putParam("os_vname", deviceInfo.getOsRelease());
        putParam("os_vcode", deviceInfo.getOsVersion());
        putParam("resolution", deviceInfo.getScreenSize());
        putParam("net_env", deviceInfo.getNetworkType());
        putParam("os_brand", deviceInfo.getBrand());
        putParam("debug", ctx.isDebugEnabled() ? "1" : "0");
        putParam("lang", ctx.getLanguageCode());

        YGChannelPlugin channelPlugin = PluginFacade.getInstance().getChannelPlugin();
        // 渠道SDK版本
        if (channelPlugin != null) {
            // Channel custom parameters are added after the base fields, so they can replace any
            // of them, vcc and vhc included; stime is written afterwards and wins over them.
            putParam("vcc", channelPlugin.getPlatformSDKVersion());
            putParam("vhc", YGConst.SDK_VERSION);
            Map<String, String> customRequestParams = channelPlugin.getCustomRequestParams();
            if (customRequestParams != null) {
                putAll(customRequestParams);
            }
        }else{
            putParam("vcc", "");
            putParam("vhc", YGConst.SDK_VERSION);
        }
        // Stamping last means stime always holds the current time, even if a caller or custom
        // parameter supplied one.
        stampTime();
        return this;
    }

    // ----- 签名 -----

    /**
     * 计算并写入 stoken 与 channel:
     * <pre>
     *   params.remove("stoken");
     *   params.remove("channel");
     *   TreeMap&lt;String,String&gt; sorted = new TreeMap&lt;&gt;(params);
     *   params.put("stoken", MD5(uriDecodedQuery(sorted) + MD5(shortName + stime)));
     * </pre>
     */
    @SuppressWarnings("UnusedReturnValue")
    public ParamsBuilder sign() {
        // 1) 确定 stime: 优先已记录值, 其次参数中的 stime, 都没有则重新写入
        if (timestamp == null || timestamp.length() == 0) {
            // With no earlier stampTime, a stime already in the parameters is reused, so the
            // signature matches the value the server receives.
            timestamp = params.get("stime");
        }
        if (timestamp == null || timestamp.length() == 0) {
            stampTime();
        }
        // 2) 去掉旧的 stoken/channel, 按 key 排序
        params.remove("stoken");
        // Dropping old stoken and channel keeps them out of the signed string, so signing twice
        // gives the same token, and channel is never signed.
        params.remove("channel");
        // TreeMap sorts keys by String natural order, i.e. by UTF-16 code unit, so "Z" comes
        // before "a".
        TreeMap<String,String> sortedParams = new TreeMap<String,String>(params);

        // 3) shortName + stime 的 md5
        String shortName = SdkContext.getInstance().getAppInfo() == null
                ? "" : SdkContext.getInstance().getAppInfo().getShortName();
        // Example: shortName "abc" with stime "1000" hashes the text "abc1000"; with no app info
        // the stime is hashed alone.
        String shortNameStimeMd5 = md5Hex(shortName + timestamp);

        // 4) stoken = md5(params拼接串 + md5(shortName + stime))
        String stoken = md5Hex(buildQuery(sortedParams) + shortNameStimeMd5);

        // Example: parameters {b=2, a=1} give "a=1&b=2" followed by the 32-character hex digest
        // from the step above, and the MD5 of that whole string becomes stoken.
        putParam("stoken", stoken);
        putParam("channel", SdkContext.getInstance().getChannel());
        return this;
    }

    /**
     * The stime used for signing, set by stampTime or read from the parameters in sign.
     */
    private String timestamp;
    /**
     * 写入 stime(毫秒时间戳) — 仅设置字段, 不重新签名.
     */
    public ParamsBuilder stampTime() {
        timestamp = String.valueOf(clock.now());
        putParam("stime" , timestamp);
        return this;
    }

    /**
     * Returns a copy, so later changes to the builder do not reach a map already handed out, and
     * changes to that map do not reach the builder.
     */
    public Map<String,String> getParams() {
        return new LinkedHashMap<String,String>(params);
    }

    /**
     * One static clock shared by every builder; it returns wall-clock milliseconds.
     */
    private static Clock clock = new Clock() {
        @Override
        public long now() {
            return System.currentTimeMillis();
        }
    };

    private void putParam(String key, String value) {
        if (key == null) return;
        // A null key is dropped and a null value becomes "", so stored values are never null.
        params.put(key, value == null ? "" : value);
    }

    private void putIfNotEmpty(String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }

    private void putAll(Map<String,String> src) {
        if (src == null) return;
        for (Map.Entry<String,String> e : src.entrySet()) {
            putParam(e.getKey(), e.getValue());
        }
    }

    /**
     * Keys are used as they are, while values are URI-decoded, so a value "a%20b" adds "a b" to
     * the signed text.
     */
    private static String buildQuery(Map<String,String> sorted) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> e : sorted.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey());
            sb.append('=');
            // MD5 用"解码后"的值拼接，非 urlEncode 后的形态
            sb.append(uriDecode(e.getValue() == null ? "" : e.getValue()));
        }
        return sb.toString();
    }

    /** URL 解码(优先 android.net.Uri.decode) */
    private static String uriDecode(String s) {
        // android.net.Uri is looked up by name so the builder also runs where that class is
        // absent; a null result from decode becomes "".
        try {
            Class<?> uri = Class.forName("android.net.Uri");
            Object out = uri.getMethod("decode", String.class).invoke(null, s);
            return out == null ? "" : String.valueOf(out);
        } catch (Throwable ignored) {
            return urlDecode(s);
        }
    }

    /** 简化的 urlDecode(无 android.net.Uri 时使用), 只处理 %XX */
    private static String urlDecode(String s) {
        if (s == null) return "";
        // A string with no '%' is returned unchanged, so '+' is not turned into a space.
        if (s.indexOf('%') < 0) return s;
        StringBuilder out = new StringBuilder();
        // 用 byte 累积 + UTF-8 解码处理多字节序列(中文 / emoji), 解码失败回退默认字符集
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An escape needs two more characters after '%'; "%zz" or a trailing "%4" fails this
            // check or the hex check and is copied as plain text.
            if (c == '%' && i + 2 < s.length()) {
                int hi = Character.digit(s.charAt(i + 1), 16);
                int lo = Character.digit(s.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    // Example: "%4F" gives 4 * 16 + 15 = 79; "%E4%B8%AD" collects three bytes that
                    // are decoded together as one UTF-8 character.
                    bytes.write((hi << 4) + lo);
                    i += 2;
                    continue;
                }
            }
            // 非 %XX 字符: 先把已累积的 byte 解码为字符串后再追加
            flushUtf8(out, bytes);
            out.append(c);
        }
        // Emits bytes from escapes that end the string.
        flushUtf8(out, bytes);
        return out.toString();
    }

    /** 把累积的 byte 以 UTF-8 解码到 out, 失败回退默认字符集; 之后清空 bytes */
    private static void flushUtf8(StringBuilder out, ByteArrayOutputStream bytes) {
        if (bytes.size() == 0) return;
        try {
            out.append(bytes.toString("UTF-8"));
        } catch (Exception e) {
            // Falls back to the platform default charset.
            out.append(bytes.toString());
        }
        // Clearing the buffer stops the same bytes from being written twice.
        bytes.reset();
    }

    /**
     * Returns 32 lowercase hex characters; any error gives "", which then goes into the signature
     * unchanged.
     */
    private static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff and padding to two digits turns byte -1 into "ff" and byte 10 into
            // "0a".
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Supplies the millisecond time written as stime.
     */
    public interface Clock {
        long now();
    }
}
