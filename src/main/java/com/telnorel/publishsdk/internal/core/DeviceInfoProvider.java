/*
 * Supplies device, OS, app and network attributes as strings, with empty or fixed values such as
 * "unknown" or "0" when a lookup fails. Package data is loaded per instance. The app label,
 * channel and persisted GUID come from one DeviceInfoHolder, built by the first provider
 * constructed with a non-null context and shared by later ones. OAID, VAID and AAID are read from
 * SdkContext, and getImei picks between the OAID and the GUID through selectDeviceId. Most lookups
 * catch exceptions and return a fallback instead of throwing.
 */
package com.telnorel.publishsdk.internal.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.telnorel.publishsdk.common.YGLog;

import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class DeviceInfoProvider implements DeviceInfo {

    /**
     * Cached on the first createSharedInfo call with a non-null reader and never replaced, so
     * later providers do not rescan the APK or touch preferences again.
     */
    private static DeviceInfoHolder sharedInfo;

    private final Context context;
    private final PackageInfo packageInfo;
    private final DeviceInfoHolder info;

    /**
     * Keeps the application context rather than the one passed in. With a null context the
     * provider gets an uncached empty holder, so its app name, channel and GUID are all empty.
     */
    DeviceInfoProvider(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
        this.packageInfo = loadPackageInfo(this.context);
        this.info = this.context == null
                ? new DeviceInfoHolder(null)
                : createSharedInfo(new ManifestInfoSource(this.context, packageInfo));
    }

    private static PackageInfo loadPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Synchronized so concurrent constructors build at most one shared holder; a null reader
     * yields a fresh empty holder that is not cached.
     */
    private static synchronized DeviceInfoHolder createSharedInfo(DeviceInfoReader reader) {
        if (reader == null) {
            return new DeviceInfoHolder(null);
        }
        if (sharedInfo == null) {
            sharedInfo = new DeviceInfoHolder(reader);
        }
        return sharedInfo;
    }

    @Override
    public String getPackageName() {
        return packageInfo != null && packageInfo.packageName != null ? packageInfo.packageName : "";
    }

    @Override
    public String getOsVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public String getOsRelease() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    @Override
    public String getOsType() {
        return "android";
    }

    /**
     * Returns "wifi", a 2g/3g/4g bucket for mobile subtypes, the raw subtype name for other
     * connection types, or "unknown" when disconnected or on error. Example: mobile LTE gives
     * "4g". An unlisted mobile subtype named "WCDMA" gives "3g", and one with an empty name gives
     * "unknown".
     */
    @Override
    public String getNetworkType() {
        if (context == null) {
            return "unknown";
        }
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return "unknown";
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
                return networkInfo.getSubtypeName();
            }
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4g";
                default:
                    String subtype = networkInfo.getSubtypeName();
                    if ("TD-SCDMA".equalsIgnoreCase(subtype)
                            || "WCDMA".equalsIgnoreCase(subtype)
                            || "CDMA2000".equalsIgnoreCase(subtype)) {
                        return "3g";
                    }
                    return subtype == null || subtype.length() == 0 ? "unknown" : subtype;
            }
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    @Override
    public String getChannel() {
        return info.channel;
    }

    @Override
    public String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    @Override
    public String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    @Override
    public String getAppName() {
        return info.appName;
    }

    @Override
    public String getVersionName() {
        return packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "";
    }

    @Override
    public String getVersionCode() {
        // "0" when package info could not be loaded.
        return packageInfo == null ? "0" : String.valueOf(packageInfo.versionCode);
    }

    /**
     * Formats as width*height in pixels, e.g. 1080*2340, from the window service's default
     * display. Without a context or window manager it uses the system resources' metrics, and any
     * error gives empty.
     */
    @Override
    public String getScreenSize() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            if (context != null) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    return metrics.widthPixels + "*" + metrics.heightPixels;
                }
            }
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            return displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
        } catch (Exception ignored) {
            return "";
        }
    }

    @Override
    public String getVaid() {
        String vaid = SdkContext.getInstance().getVaid();
        YGLog.d("[YGSDK][Device] getVaid=" + vaid);
        return vaid;
    }

    @Override
    public String getUdid() {
        String guid = info.guid;
        YGLog.d("[YGSDK][Device] getUdid guid=" + guid);
        return guid;
    }

    @Override
    public String getAaid() {
        String aaid = SdkContext.getInstance().getAaid();
        YGLog.d("[YGSDK][Device] getAaid=" + aaid);
        return aaid;
    }

    /**
     * Returns the identifier chosen by selectDeviceId from the stored OAID and the persisted GUID,
     * logging the inputs and whether the OAID was used.
     */
    @Override
    public String getImei() {
        SdkContext sdkContext = SdkContext.getInstance();
        String oaid = sdkContext.getOaid();
        String guid = info.guid;
        String deviceId = selectDeviceId(Build.VERSION.SDK_INT, sdkContext.isDefaultArea(), oaid, guid);
        YGLog.d("[YGSDK][Device] getImei sdkInt=" + Build.VERSION.SDK_INT
                + ", china=" + sdkContext.isDefaultArea()
                + ", oaid=" + oaid
                + ", guid=" + guid
                + ", selected=" + deviceId
                + ", usedOaid=" + (deviceId.length() > 0 && deviceId.equals(oaid)));
        return deviceId;
    }

    /**
     * Uses the trimmed OAID only on Android P or later, when china is true and the OAID is neither
     * empty nor the all-zero UUID. Otherwise it returns the GUID, or empty if that is null.
     * Example: sdkInt 28, china true, oaid " ab12 " returns "ab12", while sdkInt 27 with the same
     * inputs returns the GUID.
     */
    static String selectDeviceId(int sdkInt, boolean china, String oaid, String guid) {
        String normalizedOaid = oaid == null ? "" : oaid.trim();
        if (sdkInt >= Build.VERSION_CODES.P && china && isValidGuid(normalizedOaid)) {
            return normalizedOaid;
        }
        return guid == null ? "" : guid;
    }

    private static boolean isValidGuid(String guid) {
        return guid != null
                && guid.length() > 0
                && !"00000000-0000-0000-0000-000000000000".equals(guid);
    }

    /**
     * Reads all three values once in the constructor and turns null into empty, so the APK scan
     * and the GUID write happen only when a holder is built.
     */
    private static final class DeviceInfoHolder {
        private final String appName;
        private final String channel;
        private final String guid;

        private DeviceInfoHolder(DeviceInfoReader reader) {
            this.appName = emptyIfNull(reader == null ? null : reader.readAppName());
            this.channel = emptyIfNull(reader == null ? null : reader.readChannel());
            this.guid = emptyIfNull(reader == null ? null : reader.readGuid());
        }
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    private static final class ManifestInfoSource implements DeviceInfoReader {

        private final Context context;
        private final PackageInfo packageInfo;

        private ManifestInfoSource(Context context, PackageInfo packageInfo) {
            this.context = context;
            this.packageInfo = packageInfo;
        }

        @Override
        public String readAppName() {
            try {
                if (packageInfo != null && context != null) {
                    return String.valueOf(packageInfo.applicationInfo.loadLabel(context.getPackageManager()));
                }
            } catch (Exception ignored) {
            }
            return "";
        }

        /**
         * Scans the installed APK's zip entries for the first name starting with META-INF/channel.
         * A name with at least three dash-separated parts yields the last part, otherwise the
         * whole name: META-INF/channel-a-b gives "b", META-INF/channel-a gives the full name. No
         * match or any error gives empty, and an opened file is closed in finally.
         */
        @Override
        public String readChannel() {
            if (context == null) {
                return "";
            }
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
                Enumeration<?> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String name = entry.getName();
                    if (name != null && name.startsWith("META-INF/channel")) {
                        String[] parts = name.split("-");
                        return parts.length >= 3 ? parts[parts.length - 1] : name;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return "";
        }

        /**
         * Generates a random UUID on first call and stores it under "guid" in the "yg_sdk_data"
         * preferences, so it persists across launches until app data is cleared. apply writes
         * asynchronously; any error returns empty.
         */
        @Override
        public String readGuid() {
            if (context == null) {
                return "";
            }
            try {
                SharedPreferences preferences =
                        context.getSharedPreferences("yg_sdk_data", Context.MODE_PRIVATE);
                String guid = preferences.getString("guid", "");
                if (guid.length() == 0) {
                    guid = UUID.randomUUID().toString();
                    preferences.edit().putString("guid", guid).apply();
                }
                return guid;
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    /**
     * Source of the three holder values; ManifestInfoSource is the implementation constructed
     * here.
     */
    interface DeviceInfoReader {
        String readAppName();

        String readChannel();

        String readGuid();
    }
}
