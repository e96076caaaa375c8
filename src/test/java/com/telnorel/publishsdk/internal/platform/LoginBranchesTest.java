/*
 * Tests the two login replies that end without a user. The first test feeds a 40000 protect reply
 * to LoginVerifyHandler, presses one button of the alert dialog it shows and records which
 * callback fires. The second passes a 30000 reply through LoginFlow, then gives the resulting
 * error to PlatformEventDispatcher twice, to see the relogin run only once and LOGIN_FAILURE be
 * dispatched. Each test first sets a fresh activity on CurrentActivity, and the dialog is read
 * from that activity.
 */
package com.telnorel.publishsdk.internal.platform;

import static com.telnorel.publishsdk.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.telnorel.publishsdk.api.YGPlatformAction;
import com.telnorel.publishsdk.internal.core.CurrentActivity;
import com.telnorel.publishsdk.internal.core.EventDispatcher;
import com.telnorel.publishsdk.internal.web.YGWebActivity;
import com.telnorel.publishsdk.model.YGAntiAddictionStatus;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGLoginVerify;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The login replies that do not give a user: the platform's protect prompt (40000) and a token timeout (30000). */
@RunWith(RobolectricTestRunner.class)
public class LoginBranchesTest {
    /**
     * cancel_act and dl_url are what the two buttons act on, as the first test checks.
     */
    private static final String PROTECTED = "{\"errno\":40000,\"errmsg\":\"账号受保护\",\"popout_type\":1,"
            + "\"cancel_act\":1,\"open_type\":1,\"dl_url\":\"https://localhost:18443/protect\"}";

    /**
     * Each callback appends one entry, so the list shows both which callback ran and how many
     * times.
     */
    private final List<String> outcomes = new ArrayList<>();
    private Activity activity;

    @Before
    public void showOnAnActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CurrentActivity.getInstance().setActivity(activity);
    }

    @Test
    public void protectPromptFollowsTheButtonThatIsPressed() {
        // The listener ignores errors and anti-addiction status; only the login callback's
        // outcomes are checked.
        LoginVerifyHandler handler = new LoginVerifyHandler(new LoginSession(), new AntiAddictionListener() {
            @Override
            public void onError(YGError error) {
            }

            @Override
            public void onAntiAddictionStatus(YGAntiAddictionStatus status) {
            }
        }, new PlatformNavigator());

        // 取消 takes the protect's cancel action: 1 cancels the login with 30000.
        assertTrue(handler.handleVerify(new YGLoginVerify(PROTECTED), callback()));
        press(DialogInterface.BUTTON_NEGATIVE, "取消");
        assertEquals(Collections.singletonList("cancelled 30000"), outcomes);

        // 确定 reports the protect error and opens its download page in the app.
        outcomes.clear();
        // Each press answers one dialog, so the prompt is raised again for the second button.
        assertTrue(handler.handleVerify(new YGLoginVerify(PROTECTED), callback()));
        press(DialogInterface.BUTTON_POSITIVE, "确定");
        assertEquals(Collections.singletonList("error 40000"), outcomes);
        // The intent that the activity started must name YGWebActivity.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(YGWebActivity.class.getName(), page.getComponent().getClassName());

        // A 30000 reply is not handled here: handleVerify returns false.
        assertFalse(handler.handleVerify(new YGLoginVerify("{\"errno\":30000}"), callback()));
    }

    @Test
    public void tokenTimeoutIsReportedWithoutADialogAndReloginsOnce() {
        List<YGError> errors = new ArrayList<>();
        new LoginFlow(Collections.emptyMap(), new LoginFlow.LoginCallback() {
            @Override
            public void onVerified(YGLoginVerify verify) {
            }

            @Override
            public void onError(YGError error) {
                errors.add(error);
            }
        }, null).onResponse("{\"errno\":30000,\"errmsg\":\"登录超时\"}");
        assertEquals(30000, errors.get(0).getCode());
        assertNull(ShadowDialog.getLatestDialog());

        List<YGPlatformAction> actions = new ArrayList<>();
        EventDispatcher.getInstance().setEventHandler((action, data) -> actions.add(action));
        PlatformEventDispatcher events = new PlatformEventDispatcher(new LoginSession(), null);
        int[] relogins = {0};
        // The first call for the 30000 error handles it and runs the relogin; the second returns
        // false without running it, so relogins stays at 1.
        assertTrue(events.handleLoginError(errors.get(0), () -> relogins[0]++));
        assertFalse(events.handleLoginError(errors.get(0), () -> relogins[0]++));
        assertEquals(1, relogins[0]);
        // Waited for through the main looper, in case the event is posted rather than delivered
        // inside the call.
        assertTrue(await(() -> actions.contains(YGPlatformAction.LOGIN_FAILURE)));
    }

    /**
     * Waits for the latest alert dialog to show, checks its message and the button's label, clicks
     * the button and waits until a callback has recorded an outcome.
     */
    private void press(int which, String text) {
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("账号受保护", shadowOf(dialog).getMessage());
        assertEquals(text, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        await(() -> !outcomes.isEmpty());
    }

    private LoginVerifyHandler.LoginCallback callback() {
        return new LoginVerifyHandler.LoginCallback() {
            @Override
            public void onVerified(YGLoginVerify verifyResult) {
                outcomes.add("verified");
            }

            @Override
            public void onCancelled(YGError error) {
                outcomes.add("cancelled " + error.getCode());
            }

            @Override
            public void onError(YGError error) {
                outcomes.add("error " + error.getCode());
            }
        };
    }
}
