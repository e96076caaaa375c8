/*
 * Keeps one "privacy accepted" flag in a private SharedPreferences file (mode 0). A null context,
 * a missing key or any RuntimeException reads as not accepted.
 */
package com.telnorel.publishsdk.internal.splash;

import android.content.Context;

final class PrivacyPrefs {
    private static final String PRIVACY_ACCEPTED_KEY = "privacy_protocol_accepted";
    private static final String PRIVACY_PREFS_NAME = "yg_publishsdk_privacy";

    static boolean isPrivacyAccepted(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return context.getSharedPreferences(PRIVACY_PREFS_NAME, 0).getBoolean(PRIVACY_ACCEPTED_KEY, false);
        } catch (RuntimeException ignore) {
            return false;
        }
    }

    /**
     * Only ever writes true, so this class offers no way to clear the flag. commit() writes
     * synchronously, and a null context or a RuntimeException is dropped without notice.
     */
    static void setPrivacyAccepted(Context context) {
        if (context == null) {
            return;
        }
        try {
            context.getSharedPreferences(PRIVACY_PREFS_NAME, 0)
                    .edit()
                    .putBoolean(PRIVACY_ACCEPTED_KEY, true)
                    .commit();
        } catch (RuntimeException ignore) {
        }
    }
}
