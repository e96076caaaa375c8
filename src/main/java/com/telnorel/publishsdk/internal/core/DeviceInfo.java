/*
 * Lists the device, system and app fields that requests carry, each as a string.
 */
package com.telnorel.publishsdk.internal.core;

/**
 * Device and app fields that requests carry.
 */
public interface DeviceInfo {
    String getPackageName();

    String getOsVersion();

    String getOsRelease();

    String getOsType();

    String getNetworkType();

    String getChannel();

    String getBrand();

    String getModel();

    String getAppName();

    String getVersionName();

    String getVersionCode();

    String getScreenSize();

    String getVaid();

    String getUdid();

    String getAaid();

    String getImei();
}
