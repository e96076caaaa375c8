/*
 * Checks which stored requests RequestCache resends. The test writes a cache file holding three
 * entries: one created eight days ago, one with three retries and one live entry with one retry. A
 * fresh cache then loads the file and retries, and the test reads which event types the server
 * received.
 */
package com.telnorel.publishsdk.internal.network;

import static com.telnorel.publishsdk.StandIn.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telnorel.publishsdk.StandIn;
import com.telnorel.publishsdk.internal.core.SdkContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import stubs.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RequestCacheTest {
    private static final String URL = "https://localhost:18443/g/online_time_report/3387";

    @Test
    public void retrySendsOnlyLiveEntriesToTheirStoredUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The cache file is placed under the app's files directory, and SdkContext is initialised
        // before the cache with only a shortName.
        SdkContext.getInstance().init(context, Collections.singletonMap("shortName", "g"));
        long now = System.currentTimeMillis();
        File file = new File(context.getFilesDir(), "YGPublishSDK/request_cache.json");
        file.getParentFile().mkdirs();
        // Eight days is 8 × 24 × 3600 × 1000 = 691,200,000 ms before now; the entries' retry
        // counts are 0, 3 and 1.
        Files.write(file.toPath(), ("[" + entry("expired", now - 8L * 24 * 3600 * 1000, 0) + ","
                + entry("used-up", now, 3) + "," + entry("live", now, 1) + "]").getBytes(StandardCharsets.UTF_8));

        PlatformServer server = StandIn.startServer();
        try {
            // Built reflectively through its no-argument constructor, so this test gets its own
            // instance, and that instance reads the file written above.
            Constructor<RequestCache> fresh = RequestCache.class.getDeclaredConstructor();
            fresh.setAccessible(true);
            RequestCache cache = fresh.newInstance();
            cache.init(context);
            cache.retryPending();
            // Waits for the first arrival, then one more second, so that any further resend would
            // also arrive before the list is read.
            await(() -> !server.received().isEmpty());
            await(() -> false, 1000);
            List<String> sent = server.received().stream().map(r -> r.get("eventType")).collect(Collectors.toList());
            assertEquals(Collections.singletonList("live"), sent);
        } finally {
            server.stop();
        }
    }

    /**
     * Builds one cache entry as JSON with the given event type as its eventType param, so the
     * server's records show which entries were sent.
     */
    private static String entry(String event, long createdAt, int retryCount) {
        return "{\"method\":\"POST\",\"url\":\"" + URL + "\",\"createdAt\":" + createdAt + ",\"retryCount\":"
                + retryCount + ",\"params\":{\"eventType\":\"" + event + "\",\"uid\":\"u1\",\"sessionId\":\"s1\"}}";
    }
}
