/*
 * Tests HttpUtils' post methods against a local HttpServer. The server records each request body
 * and answers {"code":0}. A listener records "success" or "fail" for each callback. One test
 * checks that a parameter value reaches the server unchanged; the other checks that empty params
 * give one failure per call and send nothing.
 */
package com.sydador.bsqb01zhf;

import static com.telnorel.publishsdk.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The game's posts as the server receives them, and the callbacks that their listener gets. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    /**
     * Filled on the server's handler thread and read by the test thread, so writes are
     * synchronized.
     */
    private final List<String> bodies = new ArrayList<>();
    private final List<String> callbacks = new ArrayList<>();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the url below reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (bodies) {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // Each test posts to this path on the local server; the handler accepts any path under
        // "/".
        url = "http://localhost:" + server.getAddress().getPort() + "/p58/uc/user/auth";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void signedPostSendsValuesAsTheyAre() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("roleName", "Dark Knight");
        // The null third argument is passed through unchanged by this test.
        HttpUtils.HttpPostRequest(url, params, null, listener());
        assertTrue(await(() -> callbacks.size() == 1));
        assertEquals("success", callbacks.get(0));
        // The body arrives as JSON with the space in "Dark Knight" unescaped, showing the value is
        // sent as given.
        assertEquals("{\"roleName\":\"Dark Knight\"}", bodies.get(0));
    }

    @Test
    public void emptyParamsFailOnceAndSendNothing() {
        HttpUtils.HttpPostRequest(url, new HashMap<>(), null, listener());
        HttpUtils.HttpPostRequestNew(url, null, new HashMap<>(), listener());
        // Waits up to 2000 ms for a third callback that should never come, so any extra callback
        // has time to be recorded before the check.
        await(() -> callbacks.size() > 2, 2000);
        assertEquals(List.of("fail", "fail"), callbacks);
        // No request reached the server, so empty params fail before anything is sent.
        assertTrue(bodies.isEmpty());
    }

    private HttpListener listener() {
        return new HttpListener() {
            @Override
            public void onSuccess(String data) {
                synchronized (callbacks) {
                    callbacks.add("success");
                }
            }

            @Override
            public void onFail(String data) {
                synchronized (callbacks) {
                    callbacks.add("fail");
                }
            }
        };
    }
}
