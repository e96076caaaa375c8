/*
 * Checks that HttpDispatcher reports failures through the request's callback with the expected
 * code. Each case generates an RSA server key, sends one POST login request through an executor
 * lambda that takes the place of the network, and waits until the callback has recorded a result.
 */
package com.telnorel.publishsdk.internal.network;

import static com.telnorel.publishsdk.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpDispatcherTest {

    @Test
    public void failuresCarryPayloadCryptosCodeOrTheNetworkCode() throws Exception {
        // A fresh 2048-bit RSA key pair; its public half, Base64-encoded, is the server key the
        // request is sent with.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String serverKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());

        // A reply without the encrypted fields cannot be decrypted.
        assertEquals("failure -1203", send(serverKey, (method, url, params) -> "{\"errno\":0,\"data\":{}}"));
        // The encrypted request is what goes out; a dead server is a network failure.
        assertEquals("failure 10005", send(serverKey, (method, url, params) -> {
            // The executor receives the encrypted form of the request: the params must hold
            // encrypted_data and client_pubkey.
            assertTrue(params.containsKey("encrypted_data") && params.containsKey("client_pubkey"));
            throw new UncheckedIOException(new IOException("connection refused"));
        }));
    }

    /**
     * Records the callback's first result as "success " plus the text or "failure " plus the code,
     * and returns it; waits up to 15 s for either.
     */
    private static String send(String serverKey, RequestExecutor executor) {
        List<String> results = new ArrayList<>();
        Request request = new Request(HttpMethod.POST, "https://localhost:18443/g/login/1",
                Collections.singletonMap("account", "a1"), new ResponseCallback() {
                    @Override
                    public void onSuccess(String responseText) {
                        results.add("success " + responseText);
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        results.add("failure " + errorCode);
                    }
                });
        HttpDispatcher.send(request, serverKey, executor);
        assertTrue(await(() -> !results.isEmpty()));
        return results.get(0);
    }
}
