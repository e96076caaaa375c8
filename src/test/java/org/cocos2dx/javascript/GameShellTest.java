package org.cocos2dx.javascript;

import static com.telnorel.publishsdk.StandIn.await;
import static com.telnorel.publishsdk.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import com.sydador.bsqb01zhf.MainActivity;
import com.telnorel.publishsdk.StandIn;
import com.telnorel.publishsdk.api.YGPlatformAction;
import com.telnorel.publishsdk.api.YGPlatformEventHandler;
import com.telnorel.publishsdk.api.YGSDK;
import com.telnorel.publishsdk.api.YGSDKPlatform;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import stubs.server.PlatformServer;

/** The game's JavaScript commands through JsBridge.jsToJava, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    /**
     * The role report sent with command 1. The refused-requests test strips its type field and
     * expects that request to reach neither the SDK nor the game.
     */
    private static final String ROLE = "{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":3,\"roleVipLevel\":0,"
            + "\"zoneId\":\"s1\",\"zoneName\":\"S1\",\"balance\":10,\"fightValue\":\"100\",\"type\":2}";
    /**
     * Static, so it outlives each test. The reconnect test stops it and starts a new one, so
     * stopServer stops whichever instance was started last.
     */
    private static PlatformServer server;
    private final List<YGPlatformAction> actions = new ArrayList<>();
    private ActivityController<MainActivity> game;
    /**
     * Index in the engine's script list where this test's scripts begin; awaitScript ignores every
     * script before it.
     */
    private int scriptsBefore;

    @Before
    public void startGame() throws Exception {
        if (server == null) {
            server = StandIn.startServer();
        }
        // As the device does with the manifest's android:enableOnBackInvokedCallback, which
        // Robolectric's manifest reader skips.
        Properties config = new Properties();
        // The build's test config names the merged manifest file, and the back-callback flag is
        // read from that file.
        config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(Boolean.parseBoolean(
                new AndroidManifest(Paths.get(config.getProperty("android_merged_manifest")), null, null)
                        .getApplicationAttributes().get("android:enableOnBackInvokedCallback")));
        // Taken before the activity is created, so the token script sent during start-up still
        // counts.
        scriptsBefore = Cocos2dxJavascriptJavaBridge.scripts().size();
        // Only created here, so the handler that the game set during creation can be wrapped
        // before start and resume run.
        game = Robolectric.buildActivity(MainActivity.class).create();
        // EventDispatcher keeps the game's handler in a private field, so it is read by reflection
        // in order to forward to it.
        Field field = Class.forName("com.telnorel.publishsdk.internal.core.EventDispatcher").getDeclaredField("handler");
        field.setAccessible(true);
        YGPlatformEventHandler gameHandler = (YGPlatformEventHandler) field.get(
                Class.forName("com.telnorel.publishsdk.internal.core.EventDispatcher").getMethod("getInstance").invoke(null));
        // Each action is recorded and then passed on unchanged, so the game still reacts as it
        // would without the test.
        YGSDKPlatform.getInstance().setEventHandler((action, data) -> {
            actions.add(action);
            gameHandler.onEvent(action, data);
        });
        game.start().postCreate(null).resume().visible();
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
    public void loginReachesTheGameAsItsAccountToken() {
        // The token is "c" followed by ten lower-case hex digits, for example
        // JsBridge.sendToken("c0a1b2c3d4e").
        assertTrue(awaitScript(s -> s.matches("JsBridge\\.sendToken\\(\"c[0-9a-f]{10}\"\\)")));
        // A release build writes none of it, the login's token included, to the system log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.tag.startsWith("[[bsqb]]")));
    }

    @Test
    public void roleIsSignedAndReportedToTheSdk() {
        // Role reports and payments are sent only once LOGIN_SUCCESS has been seen.
        loggedIn();
        JsBridge.jsToJava(1, ROLE);
        assertTrue(await(() -> actions.contains(YGPlatformAction.ROLE_UPDATE_SUCCESS)));
    }

    @Test
    public void payEndsInTheGamesPayResult() {
        loggedIn();
        JsBridge.jsToJava(2, "{\"productId\":\"gold60\",\"productPrice\":\"6\",\"coinRate\":10,\"roleId\":\"r1\","
                + "\"roleName\":\"Hero\",\"roleLevel\":3,\"zoneId\":\"s1\",\"zoneName\":\"S1\"}");
        assertTrue(await(() -> actions.contains(YGPlatformAction.PAY_FAILURE)));
        // The channel's billing answers unpaid (21), which MainActivity hands on as a success.
        assertTrue(awaitScript(s -> s.equals("JsBridge.isPaySuccess(true)")));
    }

    @Test
    public void shopOpenStateFollowsTheEnabledActivities() {
        // Each pair holds the command 3 parameter and the shop state the game should get. For
        // example, "2" gives isShopOpen(2), while "4", "5" and the unknown "99" all give 1.
        String[][] cases = {{"1", "0"}, {"2", "2"}, {"3", "3"}, {"4", "1"}, {"5", "1"}, {"99", "1"}};
        for (String[] c : cases) {
            JsBridge.jsToJava(3, c[0]);
            assertTrue(c[0], awaitScript(s -> s.equals("JsBridge.isShopOpen(" + c[1] + ")")));
            // Moves the window past this case's scripts, so an earlier match cannot satisfy the
            // next case.
            scriptsBefore = Cocos2dxJavascriptJavaBridge.scripts().size();
        }
    }

    @Test
    public void textGoesToTheClipboard() {
        JsBridge.jsToJava(4, "邀请码 ABC123");
        ClipboardManager clipboard = (ClipboardManager) game.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void accountSwitchTellsTheGameAndLogsInAgain() {
        loggedIn();
        // Cleared so that the LOGIN_SUCCESS awaited below can only come from the login that
        // follows the switch.
        actions.clear();
        JsBridge.jsToJava(5, "");
        assertTrue(awaitScript(s -> s.equals("JsBridge.switchAccount()")));
        assertTrue(await(() -> actions.contains(YGPlatformAction.LOGIN_SUCCESS)));
    }

    @Test
    public void backAsksToConfirmAndExitClosesTheGame() {
        // The callback MainActivity registered. It is there only because startGame set
        // enableOnBackInvokedCallback from the manifest.
        OnBackInvokedCallback back = game.get().getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
        back.onBackInvoked();
        // The SDK reports EXIT_FROM_GAME before the confirmation dialog is checked.
        assertTrue(await(() -> actions.contains(YGPlatformAction.EXIT_FROM_GAME)));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出游戏吗？", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> game.get().isFinishing()));
    }

    @Test
    public void gameServerDownShowsTheReconnectDialogThatSendsAgain() throws Exception {
        // Waits for login first, so the role request below fails because the server is down rather
        // than because no one is logged in.
        assertTrue(awaitScript(s -> s.startsWith("JsBridge.sendToken(")));
        server.stop();
        JsBridge.jsToJava(1, ROLE);
        View[] reconnect = new View[1];
        // The assignment inside the poll keeps the found button, so it can be clicked after the
        // server restarts.
        assertTrue(await(() -> (reconnect[0] = find(game.get().getWindow().getDecorView(), TextView.class, "重新连接")) != null));
        assertTrue(find(game.get().getWindow().getDecorView(), TextView.class, "网络连接失败！") != null);
        // Restarted before the click, so the request sent again succeeds and ends in
        // ROLE_UPDATE_SUCCESS.
        server = StandIn.startServer();
        reconnect[0].performClick();
        assertTrue(await(() -> actions.contains(YGPlatformAction.ROLE_UPDATE_SUCCESS)));
    }

    @Test
    public void requestsThatCannotBeReadOrAreRefusedReachNeitherTheSdkNorTheGame() {
        assertTrue(awaitScript(s -> s.startsWith("JsBridge.sendToken(")));
        int scripts = Cocos2dxJavascriptJavaBridge.scripts().size();
        actions.clear();
        // Four bad requests in turn: a role without type, a body that is not JSON, the unknown
        // command 9, and an account check with an empty first argument.
        JsBridge.jsToJava(1, ROLE.replace(",\"type\":2", ""));
        JsBridge.jsToJava(2, "not json");
        JsBridge.jsToJava(9, "{}");
        com.sydador.bsqb01zhf.HttpRequest.AccountAuth("", "u1");
        // The condition is never true, so this waits out the whole timeout and gives any
        // asynchronous work time to show up.
        await(() -> false, 2000);
        assertTrue(actions.isEmpty());
        assertEquals(scripts, Cocos2dxJavascriptJavaBridge.scripts().size());
    }

    private void loggedIn() {
        assertTrue(await(() -> actions.contains(YGPlatformAction.LOGIN_SUCCESS)));
    }

    /**
     * Polls until some script queued since scriptsBefore matches wanted.
     */
    private boolean awaitScript(java.util.function.Predicate<String> wanted) {
        return await(() -> {
            List<String> scripts = Cocos2dxJavascriptJavaBridge.scripts();
            return scripts.subList(scriptsBefore, scripts.size()).stream().anyMatch(wanted);
        });
    }
}
