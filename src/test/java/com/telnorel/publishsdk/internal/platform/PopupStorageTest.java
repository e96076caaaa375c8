/*
 * Checks how PopupStorage records shown popups. A daily popup counts as shown only for the server
 * date it was marked on, a once popup for any date, and the flags are kept per role.
 * clearStaleDaily with a later date drops the daily flag and keeps the once flag.
 */
package com.telnorel.publishsdk.internal.platform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupStorageTest {

    @Test
    public void aDailyPopupIsShownOncePerServerDayAndAOncePopupOnceForAll() throws Exception {
        PopupStorage storage = new PopupStorage(RuntimeEnvironment.getApplication());
        // Role r1 of user u1 in zone s1 at level 3; the r2 context below differs only in its role
        // id.
        PopupContext role = new PopupContext("https://localhost:18443/", "g", "u1", "r1", "s1", "ac", 3);
        PopupItem daily = PopupItem.parse(new JSONObject("{\"popupId\":\"d1\",\"popupType\":\"daily\",\"module\":\"shop\","
                + "\"type\":\"gift\",\"activityId\":\"101\",\"triggerLevel\":1}"), "daily").withServerDate("2026-12-15");
        PopupItem once = PopupItem.parse(new JSONObject("{\"popupId\":\"o5\",\"popupType\":\"once\",\"module\":\"shop\","
                + "\"type\":\"gift\",\"activityId\":\"205\",\"triggerLevel\":5}"), "once").withServerDate("2026-12-15");

        storage.markPopupShown(daily, role);
        storage.markPopupShown(once, role);
        assertTrue(storage.isPopupShown(daily, role));
        // The same daily popup under the next server date counts as not yet shown.
        assertFalse(storage.isPopupShown(daily.withServerDate("2026-12-16"), role));
        assertTrue(storage.isPopupShown(once.withServerDate("2026-12-16"), role));
        // Another role of the same user has its own flags.
        assertFalse(storage.isPopupShown(daily, new PopupContext("https://localhost:18443/", "g", "u1", "r2", "s1", "ac", 3)));

        storage.clearStaleDaily(role, "2026-12-16");
        // Checked with the original date, so the earlier day's daily record is gone, not merely
        // out of date.
        assertFalse(storage.isPopupShown(daily, role));
        assertTrue(storage.isPopupShown(once, role));
    }
}
