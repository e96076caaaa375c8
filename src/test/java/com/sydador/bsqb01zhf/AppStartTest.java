/*
 * Robolectric tests of app start-up. The tests show the splash activity's consent dialog and press
 * its agree or refuse button. Agreeing must start the game's main action, finish the splash and
 * let MainActivity's SDK init succeed. Refusing must finish the splash without starting anything.
 */
package com.sydador.bsqb01zhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.telnorel.publishsdk.StandIn;
import com.telnorel.publishsdk.internal.splash.YGSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void agreeingToTheConsentOpensTheGameAndInitialisesTheSdk() {
        YGSplashActivity splash = showConsent();
        click(ShadowDialog.getLatestDialog(), "同意");

        // The intent the splash started is reused to build the game activity, so the launch
        // follows the same path as a real start.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.yougusdk.MAIN", next.getAction());
        assertTrue(splash.isFinishing());
        // Only the init that this launch reaches MainActivity's handler sets the flag again.
        MainActivity.isSDKInitSuccess = false;
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Polls at most 50 times, 100 ms of looper time each, giving the asynchronous init up to 5
        // s to set the flag.
        for (int i = 0; i < 50 && !MainActivity.isSDKInitSuccess; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(MainActivity.isSDKInitSuccess);
        // Runs the rest of the lifecycle so the activity does not stay open into other tests.
        game.pause().stop().destroy();
    }

    @Test
    public void refusingTheConsentClosesTheApp() {
        YGSplashActivity splash = showConsent();
        click(ShadowDialog.getLatestDialog(), "拒绝");
        assertTrue(splash.isFinishing());
        // Refusing must start no activity at all.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    private static YGSplashActivity showConsent() {
        YGSplashActivity splash = Robolectric.buildActivity(YGSplashActivity.class).setup().get();
        // Advances the main looper by 1.5 s so the splash's delayed work runs and the dialog is
        // showing by the assertion below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return splash;
    }

    /**
     * Clicks the dialog button found with the given text, then idles the main looper so the work
     * posted by the click runs before the caller checks.
     */
    private static void click(Dialog dialog, String text) {
        Button button = StandIn.find(dialog.getWindow().getDecorView(), Button.class, text);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
