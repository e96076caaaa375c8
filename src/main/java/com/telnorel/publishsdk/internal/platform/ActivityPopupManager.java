/*
 * Decides when to show activity popups for the current role and shows them one at a time as web
 * overlays. updatePopups compares the role level with a stored checkpoint. A first sighting or a
 * change of scope arms a 5-second delayed daily request, and a level rise sends a once request and
 * a daily request at once. Replies are filtered into a daily queue and a once queue. showNext
 * opens the head of one queue, daily first, and the next item opens only after the overlay reports
 * that it has closed. All shared state is guarded by the instance lock, and a generation counter
 * bumped by reset discards replies from earlier sessions.
 */
package com.telnorel.publishsdk.internal.platform;

import android.app.Activity;

import com.telnorel.publishsdk.channel.YGChannelPlugin;
import com.telnorel.publishsdk.common.YGLog;
import com.telnorel.publishsdk.internal.core.CurrentActivity;
import com.telnorel.publishsdk.internal.core.MainThreadRunner;
import com.telnorel.publishsdk.internal.core.PluginFacade;
import com.telnorel.publishsdk.internal.core.SdkContext;
import com.telnorel.publishsdk.internal.network.RequestFactory;
import com.telnorel.publishsdk.internal.network.ResponseCallback;
import com.telnorel.publishsdk.internal.network.HttpMethod;
import com.telnorel.publishsdk.internal.web.YGWebActivity;
import com.telnorel.publishsdk.model.YGRoleInfo;
import com.telnorel.publishsdk.model.YGUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class ActivityPopupManager {
    /**
     * Shared through the static field; its single daemon thread runs delayed tasks in order and
     * does not keep the process alive at exit.
     */
    private static final PopupScheduler defaultScheduler = new PopupScheduler() {
        private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "YGActivityPopup");
                thread.setDaemon(true);
                return thread;
            }
        });

        @Override
        public ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
            return executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
        }
    };
    private static final ActivityPopupManager INSTANCE = new ActivityPopupManager();

    private PopupStorage popupStorage;
    /**
     * scheduleTimeout falls back to defaultScheduler if this field is null.
     */
    private PopupScheduler scheduler = defaultScheduler;
    private OverlayOpener opener = new OverlayOpener() {
        @Override
        public boolean open(String url, Runnable onClose) {
            Activity activity = CurrentActivity.getInstance().getActivity();
            // Returning false tells showNext that no Activity is available, so it clears its
            // opening state instead of waiting for an onClose that will not come.
            if (activity == null) {
                return false;
            }
            YGWebActivity.openActivityOverlay(activity, url, onClose);
            return true;
        }
    };
    private OverlayCloser closer = new OverlayCloser() {
        @Override
        public void close() {
            YGWebActivity.closeActivityOverlay();
        }
    };
    /**
     * Pending popups in display order; showNext drains dailyQueue before onceQueue, and isQueued
     * checks both lists so that ids stay unique.
     */
    private final List<PopupItem> dailyQueue = new ArrayList<PopupItem>();
    private final List<PopupItem> onceQueue = new ArrayList<PopupItem>();
    // Delayed daily popup request for the current role
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the scheduler thread, so it takes the manager lock before reading
            // currentPopup; after a reset currentPopup is null and nothing is sent.
            synchronized (ActivityPopupManager.this) {
                PopupContext config = currentPopup;
                if (config != null) {
                    requestDaily(config, generation);
                }
            }
        }
    };

    private PopupContext currentPopup;
    private PopupItem activePopup;
    private ScheduledFuture<?> timeoutFuture;
    /**
     * Number of once requests still in flight; while it is above zero, showNext holds back once
     * popups if no daily popup is waiting.
     */
    private int pendingCount;
    /**
     * Bumped by reset; each request carries the value it started with, and onResponse drops any
     * reply whose value no longer matches.
     */
    private int generation;
    /**
     * True from the moment an overlay is opened until onOverlayClosed, so only one popup is on
     * screen at a time.
     */
    private boolean opening;

    private ActivityPopupManager() {
    }

    public static ActivityPopupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Example: with a stored checkpoint of 10 and a role level of 15, this sends a once request
     * covering trigger levels 11 to 15 and a daily request, then stores 15; a later call still at
     * level 15 requests nothing new unless the scope changed.
     */
    public synchronized void updatePopups(YGUser user, YGRoleInfo roleInfo) {
        ensureStorage();
        PopupContext config = PopupContext.create(user, roleInfo);
        if (!config.isValid()) {
            return;
        }

        // Compared before currentPopup is overwritten, since the check needs the previous context.
        boolean sameConfig = config.isSameScope(currentPopup);
        currentPopup = config;
        int previousLevel = popupStorage.getLevelCheckpoint(config);
        // No checkpoint yet (zero or below): the present level becomes the baseline and only the
        // delayed daily request is armed, so levels reached before the first sighting never
        // trigger once popups.
        if (previousLevel <= 0) {
            popupStorage.saveLevelCheckpoint(config, config.roleLevel);
            scheduleTimeout();
            return;
        }

        // A change of scope re-arms the delay even when the level did not rise; scheduleTimeout
        // cancels any earlier pending run first.
        if (!sameConfig) {
            scheduleTimeout();
        }
        if (config.roleLevel > previousLevel) {
            // Both requests carry the generation captured here, and the checkpoint is saved right
            // after they are sent, so a later call at the same or a lower level does not request
            // again.
            int requestGeneration = generation;
            requestOnce(config, previousLevel, config.roleLevel, requestGeneration);
            requestDaily(config, requestGeneration);
            popupStorage.saveLevelCheckpoint(config, config.roleLevel);
        }
    }

    /**
     * Handles one popup list reply under the lock; previousLevel is only used to filter once
     * replies.
     */
    synchronized void onResponse(String body, String popupType, int requestGeneration, int previousLevel) {
        // Ignore responses that belong to a session which has since been reset
        if (requestGeneration != generation || currentPopup == null) {
            return;
        }

        PopupListResponse response = new PopupListResponse(body, popupType);
        if (!response.isSuccess()) {
            YGLog.d("[YGSDK][ActivityPopup] response failure code=" + response.getCode()
                    + ", message=" + response.getMessage());
            return;
        }
        // A daily reply without serverDate is dropped before clearStaleDaily is called with it.
        if ("daily".equals(popupType) && response.getServerDate().length() == 0) {
            YGLog.d("[YGSDK][ActivityPopup] daily response missing serverDate");
            return;
        }
        if ("daily".equals(popupType)) {
            popupStorage.clearStaleDaily(currentPopup, response.getServerDate());
        }

        // Each item goes to a queue by its own isDaily or isOnce flag, not by the reply type;
        // items that storage marks as shown, or that are already active or queued, are skipped, so
        // overlapping replies do not queue the same id twice.
        for (PopupItem item : response.getPopups()) {
            if (!isEligible(item, popupType, previousLevel)) {
                continue;
            }
            if (popupStorage.isPopupShown(item, currentPopup) || isQueued(item.getPopupId())) {
                continue;
            }
            if (item.isDaily()) {
                dailyQueue.add(item);
            } else if (item.isOnce()) {
                onceQueue.add(item);
            }
        }

        // For once replies pendingCount has not yet been decremented at this point, so once items
        // wait here until onPopupFinished calls showNext again.
        showNext();
    }

    public synchronized void onPopupResult(Map<String, Object> result) {
        // The popup counts as shown only when matched is true and both popupId and popupType equal
        // those of the active popup; results for any other popup are ignored.
        if (result == null || activePopup == null || currentPopup == null) {
            return;
        }
        String popupId = toText(result.get("popupId"));
        String popupType = toText(result.get("popupType"));
        if (isTrue(result.get("matched"))
                && activePopup.getPopupId().equals(popupId)
                && activePopup.getPopupType().equals(popupType)) {
            popupStorage.markPopupShown(activePopup, currentPopup);
        }
    }

    public synchronized void onOverlayClosed() {
        // Reached through the onClose runnable given to the opener; clearing opening lets showNext
        // open the following item.
        opening = false;
        activePopup = null;
        showNext();
    }

    public synchronized void reset() {
        // Bumping generation invalidates in-flight replies before all queued and active state is
        // dropped.
        generation++;
        cancelTimeout();
        dailyQueue.clear();
        onceQueue.clear();
        currentPopup = null;
        activePopup = null;
        opening = false;
        pendingCount = 0;
        // The closer is copied first, so the posted task uses the closer set at reset time; the
        // close itself runs on the main thread, outside this lock.
        final OverlayCloser localCloser = closer;
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                if (localCloser != null) {
                    localCloser.close();
                }
            }
        });
    }

    private void showNext() {
        if (opening || currentPopup == null) {
            return;
        }
        // Wait for pending once requests before showing once popups
        if (dailyQueue.isEmpty() && pendingCount > 0 && !onceQueue.isEmpty()) {
            return;
        }
        // Example: with an empty dailyQueue, pendingCount 1 and two once items, the check above
        // returns; the last once reply's onPopupFinished brings the count to 0, and the first once
        // item opens.
        PopupItem item = dailyQueue.isEmpty() ? null : dailyQueue.remove(0);
        if (item == null && !onceQueue.isEmpty()) {
            item = onceQueue.remove(0);
        }
        if (item == null) {
            return;
        }

        // Both are set before the open call, so isQueued and onPopupResult already treat the item
        // as in progress.
        activePopup = item;
        opening = true;
        PopupContext config = currentPopup;
        String url = ActivityPortal.buildShopUrl(
                config.baseUrl,
                config.shortName,
                config.userId,
                config.roleId,
                config.zoneId,
                config.acToken,
                item
        );
        YGLog.d("[YGSDK][ActivityPopup] open activity url=" + url);
        if (!opener.open(url, new Runnable() {
            @Override
            public void run() {
                ActivityPopupManager.getInstance().onOverlayClosed();
            }
        })) {
            YGLog.w("活动弹窗缺少Activity，无法打开H5");
            // The item was already removed from its queue and is not put back; the next item waits
            // for another showNext call.
            opening = false;
            activePopup = null;
        }
    }

    private synchronized void onPopupFinished() {
        // Called once per finished once request, success or failure, after onResponse; the guard
        // keeps the count at zero if reset cleared it while a request was in flight.
        if (pendingCount > 0) {
            pendingCount--;
        }
        showNext();
    }

    private void scheduleTimeout() {
        cancelTimeout();
        if (scheduler == null) {
            scheduler = defaultScheduler;
        }
        // Each call replaces the pending task, so repeated calls within 5000 ms lead to a single
        // daily request.
        timeoutFuture = scheduler.schedule(timeoutTask, 5000L);
    }

    private void cancelTimeout() {
        if (timeoutFuture != null) {
            // Passing false lets a timeoutTask that is already running finish rather than
            // interrupting it.
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
    }

    private void requestDaily(PopupContext config, int requestGeneration) {
        String url = buildUrl(config);
        // An empty URL means that shortName or the channel platform key is blank.
        if (url.length() == 0) {
            YGLog.d("[YGSDK][ActivityPopup] skip daily request: missing gkey or platformKey");
            return;
        }
        Map<String, String> params = buildParams(config);
        params.put("popupType", "daily");
        sendRequest(config, url, params, "daily", requestGeneration, false, 0);
    }

    private void requestOnce(PopupContext config, int previousLevel, int targetLevel, int requestGeneration) {
        String url = buildUrl(config);
        if (url.length() == 0) {
            YGLog.d("[YGSDK][ActivityPopup] skip once request: missing gkey or platformKey");
            return;
        }
        Map<String, String> params = buildParams(config);
        params.put("popupType", "once");
        // Incremented only once the request is actually sent, so a skipped request never leaves
        // showNext waiting.
        pendingCount++;
        sendRequest(config, url, params, "once", requestGeneration, true, previousLevel);
    }

    private void sendRequest(
            PopupContext config,
            String url,
            Map<String, String> params,
            final String popupType,
            final int requestGeneration,
            final boolean once,
            final int previousLevel
    ) {
        RequestFactory.create(
                HttpMethod.POST,
                url,
                params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String body) {
                        // onResponse queues this reply's items before onPopupFinished lowers the
                        // pending count, so those items can open in the same pass.
                        onResponse(body, popupType, requestGeneration, previousLevel);
                        if (once) {
                            onPopupFinished();
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        YGLog.d("[YGSDK][ActivityPopup] request failed code=" + code + ", message=" + message);
                        // Failed once requests still lower pendingCount; otherwise once popups
                        // from other replies would stay held.
                        if (once) {
                            onPopupFinished();
                        }
                    }
                },
                true
        );
    }

    private Map<String, String> buildParams(PopupContext config) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("uid", config.userId);
        params.put("roleid", config.roleId);
        params.put("psid", config.zoneId);
        return params;
    }

    private boolean isEligible(PopupItem item, String popupType, int previousLevel) {
        // Uses the role level from currentPopup at reply time, not at request time. Example: with
        // previousLevel 10 and level 15, once items with trigger levels 11 through 15 pass and 10
        // or 16 do not, while daily items need a trigger level of at most 15.
        PopupContext config = currentPopup;
        if (config == null || item == null) {
            return false;
        }
        if ("once".equals(popupType)) {
            return previousLevel < item.getTriggerLevel() && item.getTriggerLevel() <= config.roleLevel;
        }
        if ("daily".equals(popupType)) {
            return item.getTriggerLevel() <= config.roleLevel;
        }
        return false;
    }

    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        // Non-Boolean values count as true only for "true" in any case or "1"; null becomes "null"
        // and is false.
        return "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    private boolean isQueued(String id) {
        // Matches by popupId alone, across the active popup and both queues.
        return (activePopup != null && activePopup.getPopupId().equals(id))
                || containsPopup(dailyQueue, id)
                || containsPopup(onceQueue, id);
    }

    private boolean containsPopup(List<PopupItem> items, String id) {
        for (PopupItem item : items) {
            if (item.getPopupId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void ensureStorage() {
        if (popupStorage == null) {
            // Created lazily on the first updatePopups call.
            popupStorage = new PopupStorage(SdkContext.getInstance().getContext());
        }
    }

    private static String buildUrl(PopupContext config) {
        if (config == null) {
            return "";
        }
        String gkey = trimOrEmpty(config.shortName);
        String platformKey = getPlatformKey();
        if (gkey.length() == 0 || platformKey.length() == 0) {
            return "";
        }
        // Example: baseUrl "api", shortName " abc " and platform key "p1" give
        // "api/abc/shop_popup_list/p1", with joinUrl adding the slash.
        return joinUrl(config.baseUrl, gkey + "/shop_popup_list/" + platformKey);
    }

    private static String getPlatformKey() {
        YGChannelPlugin plugin = PluginFacade.getInstance().getChannelPlugin();
        return plugin == null ? "" : trimOrEmpty(plugin.getPlatformKey());
    }

    private static String joinUrl(String baseUrl, String path) {
        String base = baseUrl == null ? "" : baseUrl;
        // A separator is added only to a non-empty base that lacks one; an empty base leaves the
        // path as it is.
        if (base.length() > 0 && !base.endsWith("/")) {
            base += "/";
        }
        return base + (path == null ? "" : path);
    }

    private static String toText(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    interface OverlayOpener {
        boolean open(String url, Runnable onClose);
    }

    interface OverlayCloser {
        void close();
    }

    interface PopupScheduler {
        ScheduledFuture<?> schedule(Runnable runnable, long delayMillis);
    }
}
