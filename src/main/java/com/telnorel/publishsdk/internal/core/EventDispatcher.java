/*
 * Hands platform action results to the single registered app handler and delivers them through
 * MainThreadRunner. dispatch copies the payload, then under the monitor either queues the event
 * when no handler is set or captures the handler and generation and delivers outside the lock.
 * setEventHandler drains the queue for replay in arrival order. reset bumps generation, so tasks
 * already posted see a stale value and drop themselves.
 */
package com.telnorel.publishsdk.internal.core;

import com.telnorel.publishsdk.api.YGPlatformAction;
import com.telnorel.publishsdk.api.YGPlatformEventHandler;
import com.telnorel.publishsdk.common.YGLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 平台动作分发器。
 * 把渠道返回的动作结果派发给应用侧 {@link YGPlatformEventHandler}。
 * 投递前复制 payload；
 * 没有 main Looper 时在调用线程同步投递；
 * handler 尚未注册时进入有界 FIFO 待投递队列，注册后按 FIFO 顺序重放。
 */
public final class EventDispatcher {

    private static final EventDispatcher instance =
            new EventDispatcher();

    /**
     * This caps the queue. Once it is exceeded the oldest events are discarded, so a 65th queued
     * event evicts the first one.
     */
    private static final int PENDING_EVENT_LIMIT = 64;

    private final List<PendingEvent> pendingEvents = new ArrayList<PendingEvent>();
    private YGPlatformEventHandler handler;
    /**
     * Only reset increments this. A delivery task runs the handler only if the value it captured
     * is still current.
     */
    private int generation;

    private EventDispatcher() {}

    /**
     * 投递事件；handler 未注册时入队等待。
     * @param action 平台动作
     * @param payload 结构化数据
     */
    public void dispatch(YGPlatformAction action, Map<String, Object> payload) {
        // The payload is copied before locking, so later changes to the caller's map do not reach
        // the handler. A null payload stays null.
        Map<String, Object> copiedPayload = copyMap(payload);
        YGLog.d("[YGSDK][Event] dispatch action=" + action);
        YGLog.d("[YGSDK][Event] dispatch payload", copiedPayload);

        YGPlatformEventHandler snapshot;
        int deliveryGeneration;
        synchronized (this) {
            snapshot = handler;
            deliveryGeneration = generation;
            if (snapshot == null) {
                YGLog.d("[YGSDK][Event] handler missing, enqueue action=" + action);
                enqueue(new PendingEvent(action, copiedPayload));
                return;
            }
        }
        // This is called outside the lock, so handler code, which may run synchronously here when
        // there is no main Looper, never holds the dispatcher monitor.
        deliver(snapshot, action, copiedPayload, deliveryGeneration);
    }

    /**
     * 将应用侧回调注册到事件分发器。
     * 注册后立即重放待投递队列中的事件。
     * @param handler 接收事件的 {@link YGPlatformEventHandler}
     */
    public void setEventHandler(YGPlatformEventHandler handler) {
        YGLog.d("[YGSDK][Event] setEventHandler handler="
                + (handler == null ? "null" : handler.getClass().getName()));
        List<PendingEvent> replay = null;
        int deliveryGeneration;
        synchronized (this) {
            // Passing null unregisters the handler without clearing the queue, so later events
            // queue again until a handler is set.
            this.handler = handler;
            deliveryGeneration = generation;
            if (handler != null && !pendingEvents.isEmpty()) {
                // The queue is copied and cleared under the lock, so each queued event is replayed
                // exactly once.
                replay = new ArrayList<PendingEvent>(pendingEvents);
                pendingEvents.clear();
            }
        }
        if (handler == null || replay == null) return;
        YGLog.d("[YGSDK][Event] replay pending count=" + replay.size());
        for (PendingEvent pendingEvent : replay) {
            deliver(
                    handler,
                    pendingEvent.action,
                    pendingEvent.payload,
                    deliveryGeneration
            );
        }
    }

    public static EventDispatcher getInstance() {
        return instance;
    }

    private static Map<String, Object> copyMap(Map<String, Object> source) {
        return source == null ? null : new LinkedHashMap<String, Object>(source);
    }

    private static void deliver(
            final YGPlatformEventHandler handler,
            final YGPlatformAction action,
            final Map<String, Object> payload,
            final int generation) {
        if (handler == null) return;
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                // A reset between capture and execution makes the captured generation stale, and
                // the event is dropped without notice.
                if (!instance.isCurrentGeneration(generation)) {
                    return;
                }
                handler.onEvent(action, payload);
                YGLog.d("[YGSDK][Event] delivered action=" + action);
            }
        });
    }

    private void enqueue(PendingEvent event) {
        pendingEvents.add(event);
        // With the limit at 64, adding a 65th event removes index 0, so the newest events are
        // kept.
        while (pendingEvents.size() > PENDING_EVENT_LIMIT) {
            pendingEvents.remove(0);
        }
    }

    private synchronized boolean isCurrentGeneration(int value) {
        return value == generation;
    }

    /**
     * 清除 handler 与待投递队列；递增 generation 使已投递但未执行的事件失效。
     */
    synchronized void reset() {
        generation++;
        handler = null;
        pendingEvents.clear();
    }

    private static final class PendingEvent {
        private final YGPlatformAction action;
        private final Map<String, Object> payload;

        private PendingEvent(YGPlatformAction action, Map<String, Object> payload) {
            this.action = action;
            this.payload = payload;
        }
    }
}
