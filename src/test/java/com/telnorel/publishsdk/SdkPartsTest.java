/*
 * Exercises the SDK's background parts after a real login and role entry: online-time reports sent
 * on lifecycle changes, activity popups shown in a web view over the activity, and the request
 * cache resending a report made while the server was down. Every test starts from the same setup:
 * init, onResume, login and an ENTER_GAME report at level 3. Results are read from the server's
 * received list, filtered to this test's user, and from the URL that the web view last loaded.
 */
package com.telnorel.publishsdk;

import static com.telnorel.publishsdk.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.telnorel.publishsdk.api.YGPlatformAction;
import com.telnorel.publishsdk.api.YGSDK;
import com.telnorel.publishsdk.api.YGSDKLifecycle;
import com.telnorel.publishsdk.api.YGSDKPlatform;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.PlatformServer;

/** Online time, activity popups and the web overlay, and the request cache, as the running SDK joins them. */
@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {
    private static PlatformServer server;
    private final List<YGPlatformAction> actions = new ArrayList<>();
    private final YGSDKPlatform sdk = YGSDKPlatform.getInstance();
    private Activity activity;
    /**
     * Set from the LOGIN_SUCCESS payload; onlineTimes filters the server's records by it, so it
     * must be set before any count is taken.
     */
    private Object uid;

    @Before
    public void loginWithARole() {
        if (server == null) {
            server = StandIn.startServer();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.setEventHandler((action, data) -> {
            actions.add(action);
            if (action == YGPlatformAction.LOGIN_SUCCESS) {
                uid = data.get("userId");
            }
        });
        Map<String, String> appInfo = new HashMap<>();
        appInfo.put("shortName", "bsqbldyzbfqd2zf");
        YGSDK.getInstance().init(activity, appInfo);
        assertTrue(await(() -> actions.contains(YGPlatformAction.INIT_SUCCESS)));
        // Marks the game as in front before login; the tests then expect a first online_start
        // without another resume.
        YGSDKLifecycle.onResume();
        sdk.doLogin();
        assertTrue(await(() -> actions.contains(YGPlatformAction.LOGIN_SUCCESS)));
        // Level 3 is the role's starting level, and the popup test checks the popups picked for
        // it.
        report(3, YGRoleAction.ENTER_GAME);
    }

    @After
    public void release() {
        YGSDK.getInstance().release();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void onlineTimeRunsWhileTheGameIsInFront() {
        // Counts are cumulative for this user: the second resume shows up as the second
        // online_start, and an account switch ends the session with one online_stop.
        assertTrue(awaitOnlineTime("online_start", 1));
        YGSDKLifecycle.onPause();
        assertTrue(awaitOnlineTime("online_pause", 1));
        YGSDKLifecycle.onResume();
        assertTrue(awaitOnlineTime("online_start", 2));
        sdk.doAccountSwitch();
        assertTrue(awaitOnlineTime("online_stop", 1));
    }

    @Test
    public void popupsShowByLevelAndOnlyUntilThePageSaysItIsShown() throws Exception {
        // First sighting of the role: the daily popups of its level, after 5 s.
        assertTrue(await(() -> String.valueOf(pageUrl()).contains("popupId=p-daily-1&popupType=daily")));
        // Acts as the page through its JavaScript interface: first it reports the daily popup as
        // shown, then it asks for the web view to close.
        post("{\"action\":\"onActivityPopupReady\",\"params\":{\"popupId\":\"p-daily-1\",\"popupType\":\"daily\",\"matched\":true}}");
        post("{\"action\":\"closeWebview\"}");
        assertTrue(await(() -> pageUrl() == null));
        // A level-up brings the once popups up to the new level; the daily one was shown today.
        report(5, YGRoleAction.LEVEL_UPGRADE);
        assertTrue(await(() -> String.valueOf(pageUrl()).contains("popupId=p-once-5&popupType=once")));
        post("{\"action\":\"closeWebview\"}");
        // The condition never holds, so this simply gives any further popup 1.5 s to open before
        // the check that none did.
        await(() -> false, 1500);
        assertEquals(null, pageUrl());
    }

    @Test
    public void aReportMadeWhileTheServerIsDownIsSentWhenItIsBack() {
        assertTrue(awaitOnlineTime("online_start", 1));
        // With the server stopped, the pause report below cannot be delivered while it is down.
        server.stop();
        YGSDKLifecycle.onPause();
        await(() -> false, 1000);
        // The restarted server is a new instance assigned to the static field, so onlineTimes
        // reads its list and @AfterClass stops it.
        server = StandIn.startServer();
        // The request cache sends it on return to the front, well before the tracker's own retry
        // 10 s after the failure.
        YGSDKLifecycle.onResume();
        // 5 s rather than the 15 s default: the tracker's own retry, 10 s after the failure, could
        // not pass this bound, so only the cache's resend can.
        assertTrue(await(() -> onlineTimes("online_pause") >= 1, 5000));
    }

    /**
     * Clears actions first so the wait sees this report's ROLE_UPDATE_SUCCESS, not an earlier one.
     */
    private void report(int level, YGRoleAction action) {
        Map<String, Object> role = new HashMap<>();
        role.put("roleId", "r1");
        role.put("roleName", "Hero");
        role.put("roleLevel", level);
        role.put("zoneId", "s1");
        role.put("zoneName", "S1");
        actions.clear();
        sdk.updateRoleInfo(new YGRoleInfo(role), action);
        assertTrue(await(() -> actions.contains(YGPlatformAction.ROLE_UPDATE_SUCCESS)));
    }

    private boolean awaitOnlineTime(String event, int count) {
        return await(() -> onlineTimes(event) >= count);
    }

    /** Online time reports of this test's own user: the server's list holds the other tests' too. */
    private long onlineTimes(String event) {
        // Counts records whose uid and eventType match; the uid came from the event payload as an
        // Object, so it is compared as text.
        return server.received().stream()
                .filter(r -> String.valueOf(uid).equals(r.get("uid")) && event.equals(r.get("eventType"))).count();
    }

    private String pageUrl() {
        return StandIn.pageUrl(activity.getWindow().getDecorView());
    }

    private void post(String message) throws Exception {
        // Takes the first web view in the window and the object registered on it as SJsToClient;
        // that object is known only as an Object here, so postMessage is found by reflection and
        // made accessible.
        Object bridge = Shadows.shadowOf(StandIn.find(activity.getWindow().getDecorView(), WebView.class, null)).getJavascriptInterface("SJsToClient");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, message);
    }
}
