/*
 * Exercises the in-app web page both as its own activity, started through YGWebActivity.open, and
 * as an overlay laid over the game's window. Before each test, a plain Robolectric activity stands
 * in for the game and SdkContext is initialised with it. Each test then drives the page through
 * its JavaScript bridge or its on-screen views.
 */
package com.telnorel.publishsdk.internal.web;

import static com.telnorel.publishsdk.StandIn.await;
import static com.telnorel.publishsdk.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telnorel.publishsdk.internal.core.SdkContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private static final String PAGE = "https://localhost:18443/agreement/user";
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before every test, so each page opens against a freshly initialised SdkContext that
        // holds this activity.
        SdkContext.getInstance().init(game, Collections.singletonMap("shortName", "g"));
    }

    @Test
    public void pageActivityLoadsItsPageAndThePageClosesIt() {
        YGWebActivity.open(game, PAGE);
        // Robolectric only records the start request on the game's shadow, so the test builds the
        // page activity itself from that recorded intent.
        YGWebActivity page = Robolectric.buildActivity(YGWebActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        WebView view = find(page.getWindow().getDecorView(), WebView.class, null);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        ((ScriptBridge) shadowOf(view).getJavascriptInterface("SJsToClient")).postMessage("{\"action\":\"backGame\"}");
        assertTrue(await(page::isFinishing));
    }

    @Test
    public void overlayShowsLoadingThenTheErrorCardWhoseCloseEndsIt() {
        // A one-element array, so that the lambda below can set the flag.
        boolean[] closed = {false};
        YGWebActivity.openActivityOverlay(game, PAGE, () -> closed[0] = true);
        View decor = game.getWindow().getDecorView();
        assertNotNull(find(decor, TextView.class, "加载中..."));
        // Moves the main looper's clock 15 seconds ahead without waiting in real time, so delayed
        // work posted by the overlay runs and the loading text gives way to the error card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNotNull(find(decor, TextView.class, "活动页面打不开"));
        // The error card alone must not fire the callback; only its close button does.
        assertFalse(closed[0]);
        find(decor, TextView.class, "关闭").performClick();
        assertTrue(await(() -> closed[0]));
    }
}
