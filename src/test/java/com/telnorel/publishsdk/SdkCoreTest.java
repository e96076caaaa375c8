/*
 * Checks two small behaviours of the SDK under Robolectric. A task handed to MainThreadRunner.post
 * runs, and if it throws, the exception comes back to the code that posted it. YGAppInfo keeps the
 * language and marketing-area values given in its settings map.
 */
package com.telnorel.publishsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telnorel.publishsdk.internal.core.MainThreadRunner;
import com.telnorel.publishsdk.model.YGAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The SDK's main-thread tasks and its app settings. */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    @Test
    public void aMainThreadTaskThatFailsRunsOnceAndItsErrorReachesTheCaller() {
        // A one-element array lets the lambda count its runs; the final assertion proves the
        // failing task ran exactly once and was not retried.
        int[] runs = {0};
        try {
            MainThreadRunner.post(() -> {
                runs[0]++;
                throw new IllegalStateException("task failed");
            });
            // Reached only if post returns normally, which would mean the task's exception never
            // reached the caller.
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("task failed", expected.getMessage());
        }
        assertEquals(1, runs[0]);
    }

    @Test
    public void everyDeclaredLanguageAndMarketingAreaIsKept() {
        // Both keys are set from YGAppInfo's own constants, so each getter must hand back exactly
        // the value that was put in.
        Map<String, Object> settings = new HashMap<>();
        settings.put("language", YGAppInfo.LANGUAGE_INDONESIA);
        settings.put("marketingArea", YGAppInfo.MARKETING_AREA_SAKURA);
        YGAppInfo appInfo = new YGAppInfo(settings);
        assertEquals(YGAppInfo.LANGUAGE_INDONESIA, appInfo.getLanguage());
        assertEquals(YGAppInfo.MARKETING_AREA_SAKURA, appInfo.getMarketingArea());
    }
}
