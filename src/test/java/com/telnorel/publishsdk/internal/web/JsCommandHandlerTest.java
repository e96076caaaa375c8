/*
 * Checks which page commands JsCommandHandler accepts, depending on the URL of the page that sends
 * them. Each handler is built with a TrustedUrlPolicy and a supplier of the current page's URL.
 * handle returns whether the command ran, and a recorder logs each listener call in order.
 */
package com.telnorel.publishsdk.internal.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnorel.publishsdk.internal.core.SdkContext;
import com.telnorel.publishsdk.model.YGPayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsCommandHandlerTest {
    /**
     * The two commands that depend on the page's URL: marking a popup ready and paying.
     */
    private static final String READY = "{\"action\":\"onActivityPopupReady\",\"params\":{\"popupId\":\"d1\"}}";
    private static final String PAY = "{\"action\":\"pay\",\"params\":{\"productId\":\"gold60\"}}";

    @Test
    public void onlyTrustedHttpsPagesMayPayOrMarkPopups() {
        // SdkContext is initialised with only a shortName before any handler is built.
        SdkContext.getInstance().init(RuntimeEnvironment.getApplication(), Collections.singletonMap("shortName", "g"));
        List<String> calls = new ArrayList<>();
        // One page on another host and one on the expected host over plain http; both must be
        // refused ready and pay.
        for (String page : new String[]{"https://evil.example/shop", "http://localhost:18443/shop"}) {
            JsCommandHandler handler = new JsCommandHandler(new TrustedUrlPolicy(), () -> page);
            assertFalse(page, handler.handle(READY, recorder(calls)));
            assertFalse(page, handler.handle(PAY, recorder(calls)));
            // Closing is allowed from any page.
            assertTrue(handler.handle("{\"action\":\"closeWebview\"}", recorder(calls)));
        }
        JsCommandHandler trusted = new JsCommandHandler(new TrustedUrlPolicy(), () -> "https://localhost:18443/shop");
        assertTrue(trusted.handle(READY, recorder(calls)));
        assertTrue(trusted.handle(PAY, recorder(calls)));
        // Only the two close commands and the two commands from the https page reached the
        // listener; the refused calls left no entries.
        assertEquals(List.of("close", "close", "ready d1", "pay gold60"), calls);
    }

    /**
     * Each listener method adds one short string, so the list gives the order and arguments of
     * every accepted command.
     */
    private static JsCommandHandler.CommandListener recorder(List<String> calls) {
        return new JsCommandHandler.CommandListener() {
            @Override
            public void closeWebview() {
                calls.add("close");
            }

            @Override
            public void pay(YGPayInfo info) {
                calls.add("pay " + info.getProductId());
            }

            @Override
            public void onActivityPopupReady(Map<String, Object> params) {
                calls.add("ready " + params.get("popupId"));
            }

            @Override
            public void closeWhenForeground() {
                calls.add("foreground");
            }

            @Override
            public void backGame() {
                calls.add("back");
            }
        };
    }
}
