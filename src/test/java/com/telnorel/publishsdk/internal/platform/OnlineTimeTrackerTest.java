/*
 * Checks that a late error reply to a paused session does not stop the session started after it.
 * The tracker is given lambdas for sending reports, making ids, reading the clock, scheduling and
 * cancelling. The test keeps each report's callback and each scheduled action, and answers them
 * itself in the order it chooses.
 */
package com.telnorel.publishsdk.internal.platform;

import static org.junit.Assert.assertEquals;

import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The online-time session's answer to the server's replies, with the reports and timers in the test's hands. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTimeTrackerTest {

    @Test
    public void anErrorForTheEarlierSessionsPauseLeavesTheResumedSessionRunning() {
        List<Map<String, String>> sent = new ArrayList<>();
        List<OnlineTimeTracker.ReportCallback> replies = new ArrayList<>();
        List<Runnable> timers = new ArrayList<>();
        int[] ids = {0};
        OnlineTimeTracker tracker = new OnlineTimeTracker((params, callback) -> {
            sent.add(params);
            replies.add(callback);
        }, () -> "id" + ids[0]++, () -> 0L, (delay, action) -> {
            timers.add(action);
            return action;
        }, handle -> { }, null);
        YGUser user = new YGUser();
        user.setUserId("u1");
        user.setAcToken("t1");
        YGRoleInfo role = new YGRoleInfo();
        role.setRoleId("r1");
        role.setZoneId("s1");
        tracker.setUser(user);
        tracker.setRoleInfo(role);
        // Answers the first report, which was sent once user and role were set; pause and resume
        // then send two more.
        replies.get(0).onResult("{\"errno\":0}", null);
        tracker.pause();
        tracker.resume();
        assertEquals("online_pause", sent.get(1).get("eventType"));
        assertEquals("online_start", sent.get(2).get("eventType"));

        // The replies arrive after both reports have gone out: an error for the pause first, then
        // success for the new start.
        replies.get(1).onResult("{\"errno\":1,\"errmsg\":\"session ended\"}", null);
        replies.get(2).onResult("{\"errno\":0}", null);
        // The new session runs: its heartbeat is due, as the first session's was.
        assertEquals(2, timers.size());
    }
}
