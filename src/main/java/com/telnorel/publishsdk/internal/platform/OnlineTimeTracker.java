/*
 * Tracks a logged-in role's online session and reports start, heartbeat, pause and stop events to
 * a server. Public entry points post their work through MainThreadRunner, and report results and
 * timer firings come back through the same path. A session goes from IDLE to STARTING once user
 * and role credentials are complete and the app is in the foreground. A successful start response
 * moves it to RUNNING, and each heartbeat response schedules the next heartbeat. Every task
 * records the session id and epoch it was created under, so resetSession's epoch bump makes
 * results and timers from an older session ignored.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.core.MainThreadRunner;
import com.telnorel.publishsdk.model.YGError;
import com.telnorel.publishsdk.model.YGLoginVerify;
import com.telnorel.publishsdk.model.YGResponseEntity;
import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class OnlineTimeTracker {
    /**
     * One daemon scheduler thread is shared by every tracker's timers; being daemon, it does not
     * keep the JVM from exiting.
     */
    static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "YGOnlineTime");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final ReportSender reporter;
    private final IdGenerator idGenerator;
    private final Clock clock;
    private final TimerScheduler timerScheduler;
    private final TimerCanceller timerCanceller;
    private final ForegroundChecker foregroundChecker;

    private State state;
    private String sessionId;
    /**
     * Stamped into each task's "seq"; createTask increments it before use, so the first report of
     * a session carries 1.
     */
    private int sequence;
    // Incremented whenever a session starts or ends so that stale callbacks can be ignored.
    private int epoch;
    /**
     * Read only when no ForegroundChecker was supplied; pause and resume set it.
     */
    private boolean foreground;
    private YGUser user;
    private YGRoleInfo roleInfo;
    /**
     * The one current start or heartbeat task; validity checks compare by identity, so clearing or
     * replacing these makes results for older tasks ignored.
     */
    private SessionTask startTask;
    private SessionTask heartbeatTask;
    /**
     * Handle for the next scheduled heartbeat, cancelled before rescheduling and on every reset.
     */
    private Object pendingTimer;
    /**
     * Seconds between heartbeats; starts at 120 and is replaced by any positive
     * "heartbeatInterval" in a successful response.
     */
    private int heartbeatInterval;

    public OnlineTimeTracker() {
        // Default wiring: HTTP sender, random UUID ids, timers on the shared executor, and no
        // ForegroundChecker, so the foreground flag decides.
        this(new HttpReportSender(), new IdGenerator() {
            public String nextId() {
                return UUID.randomUUID().toString();
            }
        }, new Clock() {
            public long nowMillis() {
                // System.nanoTime is monotonic and not wall time, so clientMonoMs values only
                // compare within one process run.
                return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            }
        }, new TimerSchedulerImpl(), new TimerCanceller() {
            public void cancel(Object handle) {
                // Only ScheduledFuture handles, as TimerSchedulerImpl returns, can be cancelled;
                // cancel(false) lets a run already under way finish.
                if (handle instanceof ScheduledFuture) {
                    ((ScheduledFuture) handle).cancel(false);
                }
            }
        }, null);
    }

    OnlineTimeTracker(ReportSender reporter, IdGenerator idGenerator, Clock clock,
                      TimerScheduler timerScheduler, TimerCanceller timerCanceller,
                      ForegroundChecker foregroundChecker) {
        // A new tracker is idle and counts as in the foreground until pause is called.
        this.heartbeatInterval = 120;
        this.state = State.IDLE;
        this.foreground = true;
        this.reporter = reporter;
        this.idGenerator = idGenerator;
        this.clock = clock;
        this.timerScheduler = timerScheduler;
        this.timerCanceller = timerCanceller;
        this.foregroundChecker = foregroundChecker;
    }

    public void setUser(final YGUser user) {
        runOnCoreThread(new Runnable() {
            public void run() {
                // sendEvent reports online_stop only if a session exists, and it uses the old
                // credentials because they are replaced only after it.
                sendEvent("online_stop");
                // The role is cleared along with the user, so a new session waits for the next
                // setRoleInfo.
                OnlineTimeTracker.this.user = copyUser(user);
                roleInfo = null;
            }
        });
    }

    public void setRoleInfo(final YGRoleInfo roleInfo) {
        runOnCoreThread(new Runnable() {
            public void run() {
                if (roleInfo == null) {
                    return;
                }
                // A different roleId or zoneId ends the current session. The same role only
                // refreshes the stored copy: for example, a level change while RUNNING stores the
                // new data, and tryStart does nothing because the state is not IDLE.
                if (OnlineTimeTracker.this.roleInfo != null && !isSameRole(OnlineTimeTracker.this.roleInfo, roleInfo)) {
                    sendEvent("online_stop");
                }
                OnlineTimeTracker.this.roleInfo = new YGRoleInfo(roleInfo);
                tryStart();
            }
        });
    }

    public void reset() {
        runOnCoreThread(new Runnable() {
            public void run() {
                // Ends the session without sending any report, unlike stop.
                resetSession();
                user = null;
                roleInfo = null;
            }
        });
    }

    public void pause() {
        runOnCoreThread(new Runnable() {
            public void run() {
                foreground = false;
                // Ends the session after reporting online_pause; resume then starts a new session
                // with a fresh session id.
                sendEvent("online_pause");
            }
        });
    }

    public void resume() {
        runOnCoreThread(new Runnable() {
            public void run() {
                foreground = true;
                tryStart();
            }
        });
    }

    public void stop() {
        runOnCoreThread(new Runnable() {
            public void run() {
                sendEvent("online_stop");
                user = null;
                roleInfo = null;
            }
        });
    }

    private YGUser copyUser(YGUser src) {
        if (src == null) {
            return null;
        }
        YGUser copy = new YGUser();
        copy.setUserId(src.getUserId());
        copy.setPlatformUserId(src.getPlatformUserId());
        copy.setToken(src.getToken());
        copy.setAcToken(src.getAcToken());
        copy.setPlatformId(src.getPlatformId());
        copy.setAppId(src.getAppId());
        copy.setExtend(src.getExtend());
        return copy;
    }

    private boolean isSameRole(YGRoleInfo a, YGRoleInfo b) {
        return a != null && b != null
                && a.getRoleId().equals(b.getRoleId())
                && a.getZoneId().equals(b.getZoneId());
    }

    private void tryStart() {
        // Only an IDLE tracker starts, so a session already starting or running is never restarted
        // from here.
        if (state == State.IDLE && hasValidCredentials() && isForeground()) {
            startSession();
        }
    }

    private boolean hasValidCredentials() {
        // An empty userId, acToken, roleId or zoneId counts as not logged in.
        return user != null
                && user.getUserId().length() > 0
                && user.getAcToken().length() > 0
                && roleInfo != null
                && roleInfo.getRoleId().length() > 0
                && roleInfo.getZoneId().length() > 0;
    }

    private boolean isForeground() {
        // A supplied checker takes precedence over the flag that pause and resume maintain.
        return foregroundChecker == null ? foreground : foregroundChecker.isForeground();
    }

    private void startSession() {
        // Leftover timers and tasks are cleared before the new session id and epoch bump, so
        // nothing from a prior session can pass matchesSession.
        cancelPendingTimer();
        cancelStartTask();
        cancelHeartbeat();
        sessionId = idGenerator.nextId();
        sequence = 0;
        epoch++;
        state = State.STARTING;
        // The start report retries without a practical limit, waiting 10, then 30, then 60
        // seconds, and 60 for every later attempt.
        startTask = createTask("online_start", Integer.MAX_VALUE, Arrays.asList(10, 30, 60));
        sendTask(startTask);
    }

    private void scheduleHeartbeat() {
        // Heartbeats are scheduled only for a running session in the foreground.
        if (state != State.RUNNING || sessionId == null || sessionId.length() == 0 || !isForeground()) {
            return;
        }
        cancelPendingTimer();
        // The epoch and session id are captured so the timer can tell whether its session is still
        // current when it fires.
        final int currentEpoch = epoch;
        final String currentSessionId = sessionId;
        pendingTimer = timerScheduler.schedule(heartbeatInterval, new Runnable() {
            public void run() {
                onHeartbeatTimer(currentEpoch, currentSessionId);
            }
        });
    }

    private void onHeartbeatTimer(int expectedEpoch, String expectedSessionId) {
        pendingTimer = null;
        if (expectedEpoch != epoch || sessionId == null || !sessionId.equals(expectedSessionId)) {
            return;
        }
        if (state != State.RUNNING) {
            return;
        }
        // A heartbeat that falls due in the background reports online_pause, which also ends the
        // session.
        if (!isForeground()) {
            sendEvent("online_pause");
            return;
        }
        // A heartbeat is retried at most twice, after 10 and then 30 seconds.
        heartbeatTask = createTask("online_heartbeat", 2, Arrays.asList(10, 30));
        sendTask(heartbeatTask);
    }

    private void sendEvent(String eventType) {
        // The task is built before resetSession because createTask needs the live session id and
        // would return null afterwards. Event tasks are not stored, so they stay valid for their
        // single retry.
        final SessionTask task = createTask(eventType, 1, Arrays.asList(10));
        resetSession();
        sendTask(task);
    }

    private void sendTask(SessionTask task) {
        // createTask returns null without credentials or a session; such reports are silently
        // skipped.
        if (task == null) {
            return;
        }
        reporter.send(task.params, new TaskReportCallback(this, task));
    }

    // Called when a report fails: retries with the task's delays until maxRetries is reached.
    void onTaskTimer(SessionTask task) {
        if (!isTaskValid(task)) {
            return;
        }
        // Example for a heartbeat (maxRetries 2): the first failure retries after 10 s, the second
        // after 30 s, and the third stops retrying. For the start task, the delay index clamps,
        // giving 10, 30, 60, 60 and so on.
        if (task.retryCount < task.maxRetries) {
            int delay = nextDelay(task);
            task.retryCount++;
            scheduleTask(task, delay);
            return;
        }
        // Once a heartbeat's retries are used up, the session stays running and the next heartbeat
        // is scheduled after the normal interval.
        if ("online_heartbeat".equals(task.eventType) && isActiveHeartbeat(task)) {
            heartbeatTask = null;
            scheduleHeartbeat();
        }
    }

    private boolean isTaskValid(SessionTask task) {
        if (task == null) {
            return false;
        }
        if ("online_start".equals(task.eventType)) {
            return isActiveStart(task);
        }
        if ("online_heartbeat".equals(task.eventType)) {
            return isActiveHeartbeat(task);
        }
        // Pause and stop reports are never tied to the live session, so their retry still runs
        // after the session has ended.
        return true;
    }

    private SessionTask createTask(String eventType, int maxRetries, List<Integer> delays) {
        // Each task takes the next sequence number and keeps the params built at creation, so a
        // retry resends the same requestId, seq and clientMonoMs.
        if (!hasValidCredentials() || sessionId == null || sessionId.length() == 0) {
            return null;
        }
        sequence++;
        SessionTask task = new SessionTask();
        task.eventType = eventType;
        task.requestId = idGenerator.nextId();
        task.sessionId = sessionId;
        task.seq = sequence;
        task.epoch = epoch;
        task.maxRetries = maxRetries;
        task.delays = delays;
        task.params = buildReportParams(task.eventType, task.requestId, task.sessionId, task.seq, user, roleInfo);
        return task;
    }

    private Map<String, String> buildReportParams(String eventType, String requestId, String sessionId, int seq, YGUser user, YGRoleInfo roleInfo) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Empty values are left out; seq, rolelevel and roleVipLevel are always present because
        // they come from numbers.
        putIfNotEmpty(params, "eventType", eventType);
        putIfNotEmpty(params, "requestId", requestId);
        putIfNotEmpty(params, "sessionId", sessionId);
        putIfNotEmpty(params, "seq", String.valueOf(seq));
        putIfNotEmpty(params, "uid", user == null ? "" : user.getUserId());
        putIfNotEmpty(params, "puid", user == null ? "" : user.getPlatformUserId());
        putIfNotEmpty(params, "ac_token", user == null ? "" : user.getAcToken());
        putIfNotEmpty(params, "roleid", roleInfo == null ? "" : roleInfo.getRoleId());
        putIfNotEmpty(params, "rolename", roleInfo == null ? "" : roleInfo.getRoleName());
        putIfNotEmpty(params, "rolelevel", roleInfo == null ? "" : String.valueOf(roleInfo.getRoleLevel()));
        putIfNotEmpty(params, "roleVipLevel", roleInfo == null ? "" : String.valueOf(roleInfo.getRoleVipLevel()));
        putIfNotEmpty(params, "psid", roleInfo == null ? "" : roleInfo.getZoneId());
        putIfNotEmpty(params, "psname", roleInfo == null ? "" : roleInfo.getZoneName());
        putIfNotEmpty(params, "fightValue", roleInfo == null ? "" : roleInfo.getFightValue());
        putIfNotEmpty(params, "clientMonoMs", String.valueOf(clock.nowMillis()));
        return params;
    }

    private void putIfNotEmpty(Map<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }

    void handleResponse(String entityText, SessionTask task) {
        YGResponseEntity response = new YGResponseEntity(entityText);
        if (!response.isSuccess()) {
            handleErrorResponse(response, task);
            return;
        }
        JSONObject data = response.getJsonData();
        // The interval is applied first, so a heartbeat scheduled below already uses the value
        // from this response.
        applyHeartbeatInterval(data);
        // A restart request is honored for a response to any task kind, but only while the task's
        // token, role and zone still match the current credentials. The restart uses a new session
        // id, if tryStart's conditions hold.
        if (needsRestart(data) && matchesRole(task)) {
            resetSession();
            tryStart();
            return;
        }
        if ("online_start".equals(task.eventType)) {
            onStartResponse(task);
        } else if ("online_heartbeat".equals(task.eventType)) {
            onHeartbeatResponse(task);
        }
    }

    private void handleErrorResponse(YGResponseEntity response, SessionTask task) {
        // A token timeout for the current token logs the tracker out entirely. Other errors end
        // the session only if they belong to the current start or heartbeat. The tracker then
        // stays IDLE until setRoleInfo, resume or a restart response calls tryStart.
        if (response.getCode() == YGLoginVerify.LOGIN_TOKEN_TIME_OUT && matchesUser(task)) {
            resetSession();
            user = null;
            roleInfo = null;
            return;
        }
        if (isActiveTask(task) && matchesRole(task)) {
            resetSession();
        }
    }

    private void applyHeartbeatInterval(JSONObject data) {
        if (data == null) {
            return;
        }
        // A missing, zero or negative value leaves the current interval unchanged.
        int value = data.optInt("heartbeatInterval", 0);
        if (value > 0) {
            heartbeatInterval = value;
        }
    }

    private boolean needsRestart(JSONObject data) {
        // Only an exact 1 triggers a restart.
        return data != null && data.optInt("needRestart", 0) == 1;
    }

    private int nextDelay(SessionTask task) {
        if (task.delays == null || task.delays.isEmpty()) {
            // Without a delay list, the retry is scheduled with no delay.
            return 0;
        }
        // Delays beyond the list reuse its last entry: with delays 10, 30 and 60, retryCount 4
        // gives index min(4, 2) = 2, so 60 seconds.
        int index = Math.min(task.retryCount, task.delays.size() - 1);
        return task.delays.get(index);
    }

    private void cancelTaskTimer(SessionTask task) {
        if (task == null || task.timer == null) {
            return;
        }
        timerCanceller.cancel(task.timer);
        task.timer = null;
    }

    private void scheduleTask(SessionTask task, int delay) {
        final SessionTask finalTask = task;
        task.timer = timerScheduler.schedule(delay, new Runnable() {
            public void run() {
                // Validity is checked again when the timer fires because the session may have
                // ended or changed during the delay.
                finalTask.timer = null;
                if (!isTaskValid(finalTask)) {
                    return;
                }
                sendTask(finalTask);
            }
        });
    }

    private void cancelPendingTimer() {
        if (pendingTimer == null) {
            return;
        }
        timerCanceller.cancel(pendingTimer);
        pendingTimer = null;
    }

    private void onStartResponse(SessionTask task) {
        if (!isActiveStart(task)) {
            return;
        }
        state = State.RUNNING;
        startTask = null;
        scheduleHeartbeat();
    }

    private void onHeartbeatResponse(SessionTask task) {
        if (!isActiveHeartbeat(task)) {
            return;
        }
        heartbeatTask = null;
        scheduleHeartbeat();
    }

    private void resetSession() {
        cancelPendingTimer();
        cancelStartTask();
        cancelHeartbeat();
        // The epoch is bumped only when a session existed or a start was under way, which
        // invalidates its in-flight responses and timers.
        if ((sessionId != null && sessionId.length() > 0) || state != State.IDLE) {
            epoch++;
        }
        sessionId = null;
        sequence = 0;
        state = State.IDLE;
    }

    private void cancelStartTask() {
        cancelTaskTimer(startTask);
        startTask = null;
    }

    private void cancelHeartbeat() {
        cancelTaskTimer(heartbeatTask);
        heartbeatTask = null;
    }

    private boolean isActiveStart(SessionTask task) {
        // Identity with startTask plus a matching session makes a replaced or abandoned start task
        // inactive.
        return task != null && task == startTask && state == State.STARTING && matchesSession(task);
    }

    private boolean isActiveHeartbeat(SessionTask task) {
        return task != null && task == heartbeatTask && state == State.RUNNING && matchesSession(task);
    }

    private boolean isActiveTask(SessionTask task) {
        return isActiveStart(task) || isActiveHeartbeat(task);
    }

    private boolean matchesSession(SessionTask task) {
        // Both the epoch and the session id must match the ones the task was created under.
        return task != null && task.epoch == epoch && sessionId != null && sessionId.equals(task.sessionId);
    }

    private boolean matchesUser(SessionTask task) {
        // The token is compared with the one stored in the task's params, so a task sent under an
        // earlier login does not match after a re-login.
        return task != null && user != null && user.getAcToken().length() > 0 && task.params != null && user.getAcToken().equals(task.params.get("ac_token"));
    }

    /**
     * Requires the same user token as well as the same roleId and zoneId as when the task was
     * created.
     */
    private boolean matchesRole(SessionTask task) {
        return matchesUser(task) && roleInfo != null && task.params != null
                && roleInfo.getRoleId().equals(task.params.get("roleid"))
                && roleInfo.getZoneId().equals(task.params.get("psid"));
    }

    /**
     * Package-private so that TaskReportCallback can send report results back through the same
     * posting path.
     */
    void runOnCoreThread(Runnable runnable) {
        MainThreadRunner.post(runnable);
    }

    private enum State {
        IDLE, STARTING, RUNNING
    }

    /**
     * One report and its retry state: retryCount counts retries already scheduled, and timer holds
     * the pending retry's handle.
     */
    static final class SessionTask {
        private String eventType;
        private String requestId;
        private String sessionId;
        private Map<String, String> params;
        private int seq;
        private int epoch;
        private int retryCount;
        private int maxRetries;
        private List<Integer> delays;
        private Object timer;

        private SessionTask() {}
    }

    public interface ReportSender {
        void send(Map<String, String> params, ReportCallback callback);
    }

    public interface ReportCallback {
        void onResult(String entityText, YGError error);
    }

    public interface IdGenerator {
        String nextId();
    }

    public interface Clock {
        long nowMillis();
    }

    public interface TimerScheduler {
        /**
         * The delay is in seconds; the returned handle is later passed to TimerCanceller.
         */
        Object schedule(long delaySeconds, Runnable action);
    }

    public interface TimerCanceller {
        void cancel(Object handle);
    }

    public interface ForegroundChecker {
        boolean isForeground();
    }
}
