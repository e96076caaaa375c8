package com.telnorel.publishsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.PlatformServer;

/** Test helpers: the stand-in server and waiting for the app's asynchronous work. */
public final class StandIn {
    private StandIn() {
    }

    public static PlatformServer startServer() {
        try {
            return PlatformServer.start(PlatformServer.HTTPS_PORT, PlatformServer.HTTP_PORT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 s of real time. */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 15000);
    }

    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** The URL that the first web view under the root loaded, or null. */
    public static String pageUrl(View root) {
        WebView page = find(root, WebView.class, null);
        return page == null ? null : shadowOf(page).getLastLoadedUrl();
    }

    /** The first view of the type under the root whose text, for a TextView, is the given one (any with null). */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
