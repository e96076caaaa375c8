/*
 * Reports whether the device has a connected active network, and treats every case it cannot judge
 * as online. A null context, a missing or unexpected service, or any thrown error all give true.
 */
package com.telnorel.publishsdk.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络可用性检测.
 */
interface NetworkChecker {

    boolean isOnline();

    /** 通过 ConnectivityManager 判断 ACTIVE NetworkInfo; 无法判断时视为在线. */
    final class ConnectivityNetworkChecker implements NetworkChecker {
        private final Context context;
        public ConnectivityNetworkChecker(Context context) {
            // Only the application context is kept, so a short-lived context passed in is not
            // retained; null stays null.
            this.context = context == null ? null : context.getApplicationContext();
        }
        @Override
        public boolean isOnline() {
            if (context == null) return true;
            try {
                Object svc = context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (!(svc instanceof ConnectivityManager)) return true;
                ConnectivityManager cm = (ConnectivityManager) svc;
                NetworkInfo active = cm.getActiveNetworkInfo();
                // This is the only line that can return false: no active network, or one that
                // exists but is not connected.
                return active != null && active.isConnected();
            } catch (Throwable ignored) {
                return true;
            }
        }
    }
}
