/*
 * Drives the public SDK end to end under Robolectric. Each test inits YGSDK on a fresh activity,
 * calls one YGSDKPlatform job and waits, through StandIn.await, for the event its handler records.
 * The handler appends every action and its data to two parallel lists, so last() is the payload of
 * the most recent event of any kind. One server serves the whole class, and the release after each
 * test tears the SDK down so that the next init starts over.
 */
package com.telnorel.publishsdk;

import static com.telnorel.publishsdk.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivaria.operate.api.TheeOperate;
import com.telnorel.publishsdk.api.YGPlatformAction;
import com.telnorel.publishsdk.api.YGSDK;
import com.telnorel.publishsdk.api.YGSDKPlatform;
import com.telnorel.publishsdk.channel.YGChannelAdapterBase;
import com.telnorel.publishsdk.internal.core.PluginFacade;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.PlatformServer;

/** Each SDK job through YGSDKPlatform and the channel adapter, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private static PlatformServer server;
    /**
     * Filled by the event handler in event order; the same index in payloads holds that event's
     * data.
     */
    private final List<YGPlatformAction> actions = new ArrayList<>();
    private final List<Map<String, Object>> payloads = new ArrayList<>();
    private final YGSDKPlatform sdk = YGSDKPlatform.getInstance();
    private Activity activity;

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initSdk() {
        // No static setup exists here, so the first test to run starts the server and later tests
        // reuse it.
        if (server == null) {
            server = StandIn.startServer();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before init, so the INIT_SUCCESS event is recorded as well.
        sdk.setEventHandler((action, data) -> {
            actions.add(action);
            payloads.add(data);
        });
        Map<String, String> appInfo = new HashMap<>();
        appInfo.put("name", "test");
        appInfo.put("shortName", "bsqbldyzbfqd2zf");
        appInfo.put("direction", "1");
        YGSDK.getInstance().init(activity, appInfo);
        // Every test starts only after init has reported success; a timeout here fails the setup
        // rather than the test body.
        assertTrue(awaitAction(YGPlatformAction.INIT_SUCCESS));
    }

    @After
    public void release() {
        YGSDK.getInstance().release();
    }

    @Test
    public void loginGivesTheGameTheVerifiedUser() {
        Map<String, Object> user = login();
        // The channel's account, verified for the channel of sdkParams.json, and the session that the SDK keeps.
        assertEquals(TheeOperate.getUser().getAccount(), user.get("platformUserId"));
        assertEquals(3387, user.get("platformId"));
        assertEquals(String.valueOf(user.get("userId")), sdk.getUser().get("userId"));
    }

    @Test
    public void payOrdersAndEndsInTheChannelsUnpaidAnswer() {
        login();
        sdk.doPay(payInfo());
        assertTrue(awaitAction(YGPlatformAction.PAY_FAILURE));
        // The order is placed after a login, and the test expects the flow to end in PAY_FAILURE
        // with code 21.
        assertEquals(21, last().get("code"));
    }

    @Test
    public void payWhileLoggedOutFails() {
        sdk.doPay(payInfo());
        assertTrue(awaitAction(YGPlatformAction.PAY_FAILURE));
        // No login happened in this test, so the pay must fail; 10004 is the code expected for
        // that case.
        assertEquals(10004, last().get("code"));
    }

    @Test
    public void roleReportIsSignedAndReported() {
        login();
        sdk.updateRoleInfo(role(), YGRoleAction.ENTER_GAME);
        assertTrue(awaitAction(YGPlatformAction.ROLE_UPDATE_SUCCESS));
        assertEquals("enterGame", last().get("roleAction"));
    }

    @Test
    public void roleReportWithoutLoginFails() {
        sdk.updateRoleInfo(role(), YGRoleAction.CREATE_ROLE);
        assertTrue(awaitAction(YGPlatformAction.ROLE_UPDATE_FAILURE));
        assertEquals(10002, last().get("code"));
    }

    @Test
    public void antiAddictionQueryNeedsLoginAndThenAnswersAdult() {
        // Queried before login, the call fails with 10004, the same code as a logged-out pay;
        // after login the same call succeeds.
        sdk.doAntiAddictionQuery();
        assertTrue(awaitAction(YGPlatformAction.ANTI_ADDICTION_QUERY_FAILURE));
        assertEquals(10004, last().get("code"));
        login();
        sdk.doAntiAddictionQuery();
        assertTrue(awaitAction(YGPlatformAction.ANTI_ADDICTION_QUERY_SUCCESS));
    }

    @Test
    public void exitIsLeftToTheGame() {
        // Through the channel base, not PluginBridge's answer for a missing plugin.
        assertTrue(PluginFacade.getInstance().getChannelPlugin() instanceof YGChannelAdapterBase);
        sdk.doExit();
        assertTrue(awaitAction(YGPlatformAction.EXIT_FROM_GAME));
    }

    @Test
    public void accountSwitchLogsOutThenLogsInAnotherAccount() {
        Object first = login().get("platformUserId");
        sdk.doAccountSwitch();
        assertTrue(awaitAction(YGPlatformAction.ACCOUNT_SWITCH_LOGOUT_SUCCESS));
        // The first account is already logged out here, before the new login arrives.
        assertFalse(sdk.isLogined());
        // Cleared so the wait below needs a new LOGIN_SUCCESS rather than the one from login();
        // last() then holds the new login's data.
        actions.clear();
        assertTrue(awaitAction(YGPlatformAction.LOGIN_SUCCESS));
        // The second login must carry a different platformUserId from the first.
        assertFalse(first.equals(last().get("platformUserId")));
    }

    @Test
    public void portalPagesNeedARoleAndOpenOnTheLoginReplysDomain() {
        login();
        // This first call comes before any role report, so the test checks only the toast text.
        sdk.doShowSuperStore(2);
        assertTrue(await(() -> "请先创建角色或进入游戏".equals(ShadowToast.getTextOfLatestToast())));
        sdk.updateRoleInfo(role(), YGRoleAction.ENTER_GAME);
        assertTrue(awaitAction(YGPlatformAction.ROLE_UPDATE_SUCCESS));
        sdk.doShowSuperStore(2);
        // Once a role has entered the game, the page opens in a web view inside the activity's
        // window, and its URL carries r1 and s1 from role().
        assertTrue(await(() -> String.valueOf(StandIn.pageUrl(activity.getWindow().getDecorView()))
                .startsWith("https://localhost:18443/sdkh5activity/drbigplan/1?roleid=r1&psid=s1")));
    }

    @Test
    public void releaseEndsTheChannelSession() {
        login();
        // Released here and again in @After; both the channel and the SDK must report logged out
        // right after this call.
        YGSDK.getInstance().release();
        assertFalse(TheeOperate.isLogin());
        assertFalse(sdk.isLogined());
    }

    /**
     * Logs in and returns the LOGIN_SUCCESS payload; the assertion inside stops the calling test
     * at once if login fails.
     */
    private Map<String, Object> login() {
        sdk.doLogin();
        assertTrue(awaitAction(YGPlatformAction.LOGIN_SUCCESS));
        return last();
    }

    /**
     * Waits up to StandIn.await's 15 s default; contains searches the whole history, so an action
     * recorded earlier in the test also satisfies it.
     */
    private boolean awaitAction(YGPlatformAction action) {
        return await(() -> actions.contains(action));
    }

    /**
     * Throws if no event has been recorded; every caller uses it only after awaiting an action.
     */
    private Map<String, Object> last() {
        return payloads.get(payloads.size() - 1);
    }

    private static YGRoleInfo role() {
        Map<String, Object> role = new HashMap<>();
        role.put("roleId", "r1");
        role.put("roleName", "Hero");
        role.put("roleLevel", 3);
        role.put("zoneId", "s1");
        role.put("zoneName", "S1");
        return new YGRoleInfo(role);
    }

    /**
     * Uses the same role and zone as role(), so the order refers to the role that the other tests
     * report.
     */
    private static YGPayInfo payInfo() {
        Map<String, Object> pay = new HashMap<>();
        pay.put("productId", "gold60");
        pay.put("productPrice", "6");
        pay.put("coinRate", 10);
        pay.put("roleId", "r1");
        pay.put("roleName", "Hero");
        pay.put("roleLevel", 3);
        pay.put("zoneId", "s1");
        pay.put("zoneName", "S1");
        return new YGPayInfo(pay);
    }
}
