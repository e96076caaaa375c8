/*
 * Tracks online time as a serialized session: login, role and foreground changes are posted to
 * MainThreadExecutor, and startIfReady opens a session with an online_start request. A successful
 * start moves the state from STARTING to RUNNING and arms a heartbeat timer, and each heartbeat
 * success re-arms it. Stop and pause events are built from the current session and then reset it,
 * so at most one start or heartbeat is current at a time. Requests go out through RequestSender;
 * ResponseHandler and ResponseRunnable post each reply back, where transport errors enter
 * onScheduledFire for retries and other replies enter handleResponse. A generation counter and a
 * session id, captured in every request and timer, let late results from an earlier session be
 * ignored.
 */
package com.telnorel.publishsdk.internal.platform;

import com.telnorel.publishsdk.internal.core.MainThreadExecutor;
import com.telnorel.publishsdk.model.YGError;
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

/** 统一管理线上用时 start 和 heartbeat，限制为“某个时刻只允许一种事件”的 session 串行状态机。 */
public final class OnlineTimeManager {
    /**
     * STARTING lasts from sending online_start until its success reply; RUNNING is the only state
     * in which heartbeats are armed; every reset returns to IDLE.
     */
    private enum SessionState {
        IDLE,
        STARTING,
        RUNNING
    }
    
    /**
     * These are sent as the eventType parameter; start and heartbeat are tracked as the current
     * task, while stop and pause are sent once with a single retry.
     */
    private static final String ONLINE_START = "online_start";
    private static final String ONLINE_HEARTBEAT = "online_heartbeat";
    private static final String ONLINE_STOP = "online_stop";
    private static final String ONLINE_PAUSE = "online_pause";

    /**
     * Transport for one request; the callback it receives is a ResponseHandler that posts the
     * result back onto the executor.
     */
    public interface RequestSender {
        void send(Map<String, String> params, ResponseCallback callback);
    }

    public interface ResponseCallback {
        void onResponse(String data, YGError error);
    }

    public interface IdGenerator {
        String generate();
    }

    public interface Clock {
        long currentMillis();
    }

    /**
     * Runs command after delaySeconds seconds; the returned handle is stored and later handed to
     * Canceller.
     */
    public interface Scheduler {
        Object schedule(long delaySeconds, Runnable command);
    }

    public interface Canceller {
        void cancel(Object scheduledFuture);
    }

    /**
     * When supplied, replaces the active flag as the source of foreground state.
     */
    public interface ActiveChecker {
        boolean isForeground();
    }

    /**
     * Single daemon thread named YGOnlineTime, so it does not keep the process alive.
     */
    static final ScheduledExecutorService executor = 
        Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "YGOnlineTime");
                thread.setDaemon(true);
                return thread;
            }
        });

    private final RequestSender requestSender;
    private final IdGenerator idGenerator;
    private final Clock clock;
    private final Scheduler scheduler;
    private final Canceller canceller;
    private final ActiveChecker activeChecker;
    /**
     * Seconds between a successful start or heartbeat and the next heartbeat; stays 120 until a
     * reply carries a positive heartbeatInterval.
     */
    private int heartbeatInterval = 120;

    // ========== 状态（session 内有效）==========
    private SessionState state = SessionState.IDLE;
    private String sessionId;        // 新会话 UUID
    private int seq;                 // 会话内序号，每次新请求 +1，重试沿用
    private int generation;          // 会话重置或重新开始时递增，作废旧异步结果

    /**
     * Foreground flag set by onResume and onPause; consulted only when no ActiveChecker is
     * supplied.
     */
    private boolean active = true;
    private YGUser user;
    private YGRoleInfo roleInfo;

    // ========== 当前唯一有效请求 ==========
    private OnlineRequest startTask;
    /**
     * The one in-flight heartbeat; reply checks compare by reference, so a reply for any other
     * request object is ignored.
     */
    private OnlineRequest heartbeatTask;
    /**
     * Handle of the pending heartbeat timer, cleared when it fires or is cancelled.
     */
    private Object heartbeatFuture;

    /**
     * Uses default collaborators: UUID ids, a monotonic millisecond clock from System.nanoTime,
     * DefaultScheduler, a canceller that does not interrupt a running task, and no ActiveChecker,
     * so the active flag decides.
     */
    public OnlineTimeManager() {
        this(new DefaultRequestSender(), new IdGenerator() {
            @Override
            public String generate() {
                return UUID.randomUUID().toString();
            }
        }, new Clock() {
            @Override
            public long currentMillis() {
                return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            }
        }, new DefaultScheduler(), new Canceller() {
            @Override
            public void cancel(Object scheduledFuture) {
                if (scheduledFuture instanceof ScheduledFuture) {
                    ((ScheduledFuture<?>) scheduledFuture).cancel(false);
                }
            }
        }, null);
    }

    /**
     * Accepts every collaborator so each can be replaced; activeChecker may be null.
     */
    OnlineTimeManager(RequestSender requestSender,
                      IdGenerator idGenerator,
                      Clock clock,
                      Scheduler scheduler,
                      Canceller canceller,
                      ActiveChecker activeChecker) {
        this.requestSender = requestSender;
        this.idGenerator = idGenerator;
        this.clock = clock;
        this.scheduler = scheduler;
        this.canceller = canceller;
        this.activeChecker = activeChecker;
    }

    /**
     * 登录成功后调用，设置用户信息。
     */
    public void onLogin(final YGUser newUser) {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                // The stop goes out before the user is swapped, so it carries the previous
                // account's token and role; clearing the role means no session starts until
                // onRoleChanged supplies one.
                sendEvent(ONLINE_STOP);
                user = copyUser(newUser);
                roleInfo = null;
            }
        });
    }

    /**
     * 退出当前账号登录态时调用。
     */
    public void onLogout() {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                // The stop is built from the outgoing identity, and only then are both identities
                // dropped.
                sendEvent(ONLINE_STOP);
                user = null;
                roleInfo = null;
            }
        });
    }

    /** 清理本地会话，不额外发送 stop。 */
    public void clearSession() {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                // Unlike onLogout, timers and tracked tasks are cancelled but nothing is sent.
                reset();
                user = null;
                roleInfo = null;
            }
        });
    }

    /**
     * 角色变化时调用，设置角色信息。
     */
    public void onRoleChanged(final YGRoleInfo newRoleInfo) {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                // A null role is ignored rather than clearing the current one.
                if (newRoleInfo == null) {
                    return;
                }
                // Only a different roleId or zoneId ends the session; the same role with a new
                // level or name keeps it running, and later heartbeats pick up the new values
                // because each request reads roleInfo when it is created.
                if (roleInfo != null && !isSameRole(roleInfo, newRoleInfo)) {
                    sendEvent(ONLINE_STOP);
                }
                // Stored through the YGRoleInfo copy constructor rather than keeping the caller's
                // object.
                roleInfo = new YGRoleInfo(newRoleInfo);
                // Starts only from IDLE; when the role was unchanged and a session is running,
                // this does nothing.
                startIfReady();
            }
        });
    }

    /**
     * 应用进入前台。
     */
    public void onResume() {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                active = true;
                // After a pause this opens a new session, because sending the pause reset the
                // state to IDLE.
                startIfReady();
            }
        });
    }

    /**
     * 应用进入后台。
     */
    public void onPause() {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                active = false;
                // The pause is built from the current session before reset ends it; with no
                // session, createTask returns null and nothing is sent.
                sendEvent(ONLINE_PAUSE);
            }
        });
    }

    // ==================== 状态机 ====================

    private void startIfReady() {
        if (canStart()) {
            startSession();
        }
    }

    private boolean canStart() {
        // All three must hold: idle, a full identity with non-empty ids and token, and foreground.
        return state == SessionState.IDLE && hasValidIdentity() && isActive();
    }

    private void startSession() {
        // Leftover timers and tasks are cancelled so none of them fires into the new session.
        cancelHeartbeatFuture();
        cancelStartTask();
        cancelHeartbeatTask();
        sessionId = idGenerator.generate();
        seq = 0;
        // Bumping generation invalidates any request or heartbeat timer captured from an earlier
        // session.
        generation++;
        state = SessionState.STARTING;
        // Start retries without a practical limit, waiting 10, 30 and then 60 seconds before every
        // later attempt.
        startTask = createTask(ONLINE_START, Integer.MAX_VALUE,
            Arrays.asList(10, 30, 60));
        dispatch(startTask);
    }

    private void sendEvent(String eventType) {
        // Created before reset, so it still carries the ending session's id and the next seq;
        // reset then ends that session. It gets one retry after 10 seconds.
        OnlineRequest task = createTask(eventType, 1, Arrays.asList(10));
        reset();
        // Dispatched after reset, so its reply can never match as the current start or heartbeat.
        dispatch(task);
    }

    private void scheduleHeartbeat() {
        // Returns without arming unless the state is RUNNING with a session and the app is in the
        // foreground.
        if (state != SessionState.RUNNING || sessionId == null || sessionId.length() == 0 || !isActive()) {
            return;
        }
        cancelHeartbeatFuture();
        // Generation and session id are captured so that a timer outliving its session is ignored
        // in onHeartbeatDue.
        final int currentGeneration = generation;
        final String currentSessionId = sessionId;
        heartbeatFuture = scheduler.schedule(heartbeatInterval, new Runnable() {
            @Override
            public void run() {
                onHeartbeatDue(currentGeneration, currentSessionId);
            }
        });
    }

    private void onHeartbeatDue(int expectedGeneration, String expectedSessionId) {
        // Cleared first because this timer has already fired and must not be cancelled later.
        heartbeatFuture = null;
        if (expectedGeneration != generation || sessionId == null || !sessionId.equals(expectedSessionId)
            || state != SessionState.RUNNING) {
            return;
        }
        // If an ActiveChecker reports background when the timer fires, a pause is sent, which also
        // ends the session.
        if (!isActive()) {
            sendEvent(ONLINE_PAUSE);
            return;
        }
        // A heartbeat gets two retries, 10 and then 30 seconds apart.
        heartbeatTask = createTask(ONLINE_HEARTBEAT, 2, Arrays.asList(10, 30));
        dispatch(heartbeatTask);
    }

    // ==================== 分发和请求回调处理 ====================

    private void dispatch(OnlineRequest request) {
        if (request == null) {
            return;
        }
        // Each send gets its own ResponseHandler bound to this request, so the reply can be
        // matched against the current task.
        requestSender.send(request.params, new ResponseHandler(this, request));
    }

    void onScheduledFire(OnlineRequest request) {
        // Entered on a transport error; a stale start or heartbeat stops here. For a heartbeat
        // (delays 10, 30; maxRetries 2), retryCount 0 waits 10 s and becomes 1, then 30 s and
        // becomes 2, and the next error gives up.
        if (!isTaskValid(request)) {
            return;
        }
        if (request.retryCount < request.maxRetries) {
            int delay = getRetryDelay(request);
            request.retryCount++;
            scheduleTask(request, delay);
        } else if (ONLINE_HEARTBEAT.equals(request.eventType) && isCurrentHeartbeat(request)) {
            heartbeatTask = null;
            scheduleHeartbeat();
        }
    }

    private void scheduleTask(final OnlineRequest request, int delay) {
        // The same request object is resent, so requestId, seq and params stay those of the first
        // attempt.
        request.scheduledFuture = scheduler.schedule(delay, new Runnable() {
            @Override
            public void run() {
                request.scheduledFuture = null;
                // Checked again because the session may have been reset or replaced while waiting.
                if (!isTaskValid(request)) {
                    return;
                }

                dispatch(request);
            }
        });
    }

    void handleResponse(String data, OnlineRequest request) {
        // Replies that are not a success go to error handling instead of the state changes below.
        YGResponseEntity resp = new YGResponseEntity(data);
        if (!resp.isSuccess()) {
            handleErrorResponse(resp, request);
            return;
        }
        JSONObject json = resp.getJsonData();
        // 更新心跳间隔
        applyHeartbeatInterval(json);
        // 如需重启
        if (needsRestart(json) && isRoleMatch(request)) {
            // Applies to the reply of any event type, but only while the request's token, roleid
            // and psid match the current identity; reset then startIfReady opens a fresh session
            // at once when possible.
            reset();
            startIfReady();
            return;
        }
        if (ONLINE_START.equals(request.eventType)) {
            onStartResponse(request);
        } else if (ONLINE_HEARTBEAT.equals(request.eventType)) {
            onHeartbeatResponse(request);
        }
    }

    private void onStartResponse(OnlineRequest request) {
        // Ignores a start reply once the session was reset or another start replaced this one.
        if (!isCurrentStart(request)) {
            return;
        }
        state = SessionState.RUNNING;
        startTask = null;
        scheduleHeartbeat();
    }

    private void onHeartbeatResponse(OnlineRequest request) {
        if (!isCurrentHeartbeat(request)) {
            return;
        }
        // Clearing the task before re-arming lets the next due heartbeat create a fresh request.
        heartbeatTask = null;
        scheduleHeartbeat();
    }

    private void handleErrorResponse(YGResponseEntity resp, OnlineRequest request) {
        // 错误码 30000 且 token 仍是当前账号：清空会话和身份。
        if (resp.getCode() == 30000 && isTokenMatch(request)) {
            reset();
            user = null;
            roleInfo = null;
        } else if (isCurrentTask(request) && isRoleMatch(request)) {
            reset();
        }
    }

    // ==================== 辅助方法 ====================

    private boolean hasValidIdentity() {
        // Requires non-empty userId, acToken, roleId and zoneId; only length is checked, so
        // whitespace counts as present.
        return user != null
            && user.getUserId().length() > 0
            && user.getAcToken().length() > 0
            && roleInfo != null
            && roleInfo.getRoleId().length() > 0
            && roleInfo.getZoneId().length() > 0;
    }

    private boolean isActive() {
        // An ActiveChecker, when given, overrides the flag entirely.
        return activeChecker == null ? active : activeChecker.isForeground();
    }

    private OnlineRequest createTask(String eventType, int maxRetries, List<Integer> retryDelays) {
        // Returns null when no session exists, which dispatch treats as nothing to send; a stop or
        // pause before any start is therefore silent.
        if (!hasValidIdentity() || sessionId == null || sessionId.length() == 0) {
            return null;
        }
        // seq rises once per new request and startSession sets it to 0 first, so the start is
        // always seq 1 and heartbeats follow as 2, 3 and so on.
        seq++;
        OnlineRequest request = new OnlineRequest();
        request.eventType = eventType;
        request.requestId = idGenerator.generate();
        request.sessionId = sessionId;
        request.seq = seq;
        request.generation = generation;
        request.maxRetries = maxRetries;
        request.retryDelays = retryDelays;
        // 请求开始时就固定完整参数，重试只重发这同一组参数。
        request.params = buildEventParams(eventType, request.requestId, request.sessionId, request.seq,
            user, roleInfo);
        return request;
    }

    private Map<String, String> buildEventParams(String eventType,
                                                 String requestId,
                                                 String sessionId,
                                                 int seqFromStart,
                                                 YGUser startUser,
                                                 YGRoleInfo startRoleInfo) {
        // LinkedHashMap keeps the key order below; keys whose value is null or empty are left out,
        // so a user with no platform user id sends no puid.
        Map<String, String> params = new LinkedHashMap<String, String>();
        putIfNotEmpty(params, "eventType", eventType);
        putIfNotEmpty(params, "requestId", requestId);
        putIfNotEmpty(params, "sessionId", sessionId);
        putIfNotEmpty(params, "seq", String.valueOf(seqFromStart));
        putIfNotEmpty(params, "uid", startUser == null ? "" : startUser.getUserId());
        putIfNotEmpty(params, "puid", startUser == null ? "" : startUser.getPlatformUserId());
        putIfNotEmpty(params, "ac_token", startUser == null ? "" : startUser.getAcToken());
        putIfNotEmpty(params, "roleid", startRoleInfo == null ? "" : startRoleInfo.getRoleId());
        putIfNotEmpty(params, "rolename", startRoleInfo == null ? "" : startRoleInfo.getRoleName());
        putIfNotEmpty(params, "rolelevel", startRoleInfo == null ? "" : String.valueOf(startRoleInfo.getRoleLevel()));
        putIfNotEmpty(params, "roleVipLevel", startRoleInfo == null ? "" : String.valueOf(startRoleInfo.getRoleVipLevel()));
        putIfNotEmpty(params, "psid", startRoleInfo == null ? "" : startRoleInfo.getZoneId());
        putIfNotEmpty(params, "psname", startRoleInfo == null ? "" : startRoleInfo.getZoneName());
        putIfNotEmpty(params, "fightValue", startRoleInfo == null ? "" : startRoleInfo.getFightValue());
        // With the default Clock this is monotonic milliseconds, not wall-clock time.
        putIfNotEmpty(params, "clientMonoMs", String.valueOf(clock.currentMillis()));
        return params;
    }

    private void putIfNotEmpty(Map<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }

    private void reset() {
        cancelHeartbeatFuture();
        cancelStartTask();
        cancelHeartbeatTask();
        // Generation advances only when there is a session or non-idle state to invalidate, so
        // repeated resets while idle leave it unchanged.
        if ((sessionId != null && sessionId.length() > 0) || state != SessionState.IDLE) {
            generation++;
        }
        sessionId = null;
        seq = 0;
        state = SessionState.IDLE;
    }

    private void cancelHeartbeatFuture() {
        if (heartbeatFuture != null) {
            canceller.cancel(heartbeatFuture);
            heartbeatFuture = null;
        }
    }

    /**
     * Only the pending retry timer is cancelled; a request already handed to RequestSender is not
     * recalled, and its reply fails the isCurrent checks once the task field is cleared.
     */
    private void cancelTask(OnlineRequest request) {
        if (request == null || request.scheduledFuture == null) {
            return;
        }
        canceller.cancel(request.scheduledFuture);
        request.scheduledFuture = null;
    }

    private void cancelStartTask() {
        cancelTask(startTask);
        startTask = null;
    }

    private void cancelHeartbeatTask() {
        cancelTask(heartbeatTask);
        heartbeatTask = null;
    }

    /**
     * Stop and pause requests stay valid whatever the session state, so their single retry still
     * goes out after reset.
     */
    private boolean isTaskValid(OnlineRequest request) {
        if (request == null) {
            return false;
        }
        if (ONLINE_START.equals(request.eventType)) {
            return isCurrentStart(request);
        }
        if (ONLINE_HEARTBEAT.equals(request.eventType)) {
            return isCurrentHeartbeat(request);
        }
        return true;
    }

    private boolean isCurrentStart(OnlineRequest request) {
        // Requires the exact object stored in startTask, not an equal one.
        return request != null
            && request == startTask
            && state == SessionState.STARTING
            && isSessionMatch(request);
    }

    private boolean isCurrentHeartbeat(OnlineRequest request) {
        return request != null
            && request == heartbeatTask
            && state == SessionState.RUNNING
            && isSessionMatch(request);
    }

    private boolean isCurrentTask(OnlineRequest request) {
        return isCurrentStart(request) || isCurrentHeartbeat(request);
    }

    private boolean isSessionMatch(OnlineRequest request) {
        // Both generation and session id must match; generation catches a session that was reset
        // and reopened.
        return request != null
            && request.generation == generation
            && sessionId != null
            && sessionId.equals(request.sessionId);
    }

    private boolean isTokenMatch(OnlineRequest request) {
        // Compares the current account's acToken with the one frozen into the request's params, so
        // a late reply for an earlier login cannot clear the new one.
        return request != null
            && user != null
            && user.getAcToken().length() > 0
            && request.params != null
            && user.getAcToken().equals(request.params.get("ac_token"));
    }

    private boolean isRoleMatch(OnlineRequest request) {
        return isTokenMatch(request)
            && roleInfo != null
            && request.params != null
            && roleInfo.getRoleId().equals(request.params.get("roleid"))
            && roleInfo.getZoneId().equals(request.params.get("psid"));
    }

    private boolean isSameRole(YGRoleInfo currentRoleInfo, YGRoleInfo nextRoleInfo) {
        return currentRoleInfo != null
            && nextRoleInfo != null
            && currentRoleInfo.getRoleId().equals(nextRoleInfo.getRoleId())
            && currentRoleInfo.getZoneId().equals(nextRoleInfo.getZoneId());
    }

    private int getRetryDelay(OnlineRequest request) {
        if (request.retryDelays == null || request.retryDelays.isEmpty()) {
            return 0;
        }
        // The last delay repeats once retryCount passes the list: with delays 10, 30, 60 and
        // retryCount 5, the index is min(5, 2) = 2, giving 60 seconds. An empty list means retry
        // immediately.
        int index = Math.min(request.retryCount, request.retryDelays.size() - 1);
        return request.retryDelays.get(index);
    }

    private void applyHeartbeatInterval(JSONObject json) {
        if (json == null) {
            return;
        }
        // Zero, negative or missing values keep the current interval; a new value takes effect at
        // the next heartbeat scheduling.
        int interval = json.optInt("heartbeatInterval", 0);
        if (interval > 0) {
            heartbeatInterval = interval;
        }
    }

    private boolean needsRestart(JSONObject json) {
        // Only the integer 1 means restart.
        return json != null && json.optInt("needRestart", 0) == 1;
    }

    private YGUser copyUser(YGUser source) {
        if (source == null) {
            return null;
        }
        // Field-by-field copy, so the stored user is a separate object from the caller's.
        YGUser copy = new YGUser();
        copy.setUserId(source.getUserId());
        copy.setPlatformUserId(source.getPlatformUserId());
        copy.setToken(source.getToken());
        copy.setAcToken(source.getAcToken());
        copy.setPlatformId(source.getPlatformId());
        copy.setAppId(source.getAppId());
        copy.setExtend(source.getExtend());
        return copy;
    }

    void postToExecutor(Runnable command) {
        // Public entry points and request replies run their work through MainThreadExecutor.post.
        MainThreadExecutor.post(command);
    }

    // ==================== 数据模型 ====================

    static final class OnlineRequest {
        private String eventType;
        private String requestId;
        private String sessionId;
        private int seq;
        /**
         * Generation at creation, compared in isSessionMatch.
         */
        private int generation;
        private Map<String, String> params;
        /**
         * Pending retry handle, null when no retry is waiting.
         */
        private Object scheduledFuture;
        /**
         * Retries already scheduled, compared with maxRetries in onScheduledFire.
         */
        private int retryCount;
        private int maxRetries;
        private List<Integer> retryDelays;
        
        private OnlineRequest() {
        }
    }
}
