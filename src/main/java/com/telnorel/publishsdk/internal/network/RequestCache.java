/*
 * Keeps a persistent queue of requests to send again later, limited in size and in age and shared
 * through one process-wide instance. init sets the backing file under the app files directory and
 * a connectivity checker, then loads the stored entries once. enqueue adds a request unless one
 * with the same method, URL and params is already queued. retryPending, when online, marks the due
 * entries and sends copies outside the lock; an entry is dropped on success or after its last
 * allowed attempt fails. Each change is saved by building a JSON snapshot under the object's lock
 * and writing it on a single daemon thread, so writes land in the order they were scheduled.
 */
package com.telnorel.publishsdk.internal.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RequestCache {
    /**
     * One queued request; requestId is derived from method, URL and params and is never read from
     * the file.
     */
    private static final class CachedRequest {
        private String requestId;
        private HttpMethod method;
        private String url;
        private Map<String, String> params;
        private long createdAt;
        private long lastRetryAt;
        private int retryCount;

        /**
         * An entry is due when attempts remain and either it has never been retried or at least
         * ttlMs has passed since the last retry. With ttlMs 10000 and lastRetryAt 1000: at now
         * 9000 the gap is 8000, so it is not due; at now 11000 it is due.
         */
        private boolean isRetryDue(int maxRetries, long now, long ttlMs) {
            if (retryCount >= maxRetries) {
                return false;
            }
            return lastRetryAt <= 0L || now - lastRetryAt >= ttlMs;
        }
    }

    private static final AtomicInteger threadCounter = new AtomicInteger();
    private static final RequestCache instance = new RequestCache();

    private final List<CachedRequest> entries = new ArrayList<CachedRequest>();
    /**
     * A single daemon worker keeps file writes in order and does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "YGRequestCache-" + threadCounter.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Defaults: at most 3 send attempts per entry, at least 10 s between attempts, a maximum age
     * of 7 days (604800000 ms), and at most 100 entries.
     */
    private int maxRetries = 3;
    private long ttlMs = 10000L;
    private long maxAgeMs = 604800000L;
    private int maxEntries = 100;
    private File cacheFile;
    /**
     * Set after the first load attempt even if reading failed, so the file is read at most once
     * per instance.
     */
    private boolean loaded;
    private NetworkChecker connectivityChecker;
    private Future<?> pendingWrite;

    private RequestCache() {
    }

    public static RequestCache getInstance() {
        return instance;
    }

    /**
     * A null context leaves the file and the checker unset, so nothing is persisted and the cache
     * counts as online. Because load reads the file only on its first call, init must run before
     * enqueue or retryPending for stored entries to be seen.
     */
    public synchronized void init(Context context) {
        if (context != null) {
            File baseDir = context.getFilesDir();
            if (baseDir != null) {
                File dir = new File(baseDir, "YGPublishSDK");
                cacheFile = new File(dir, "request_cache.json");
            }
            connectivityChecker = new NetworkChecker.ConnectivityNetworkChecker(context);
        }
        load();
    }

    public synchronized void enqueue(Request item) {
        // Requests without a URL are dropped silently, just as parseEntry discards stored entries
        // with an empty URL.
        if (item == null || item.getUrl() == null || item.getUrl().length() == 0) {
            return;
        }

        load();
        long now = System.currentTimeMillis();
        // Expired entries are pruned before the add, so they do not count toward maxEntries.
        boolean changed = removeExpired(now);

        CachedRequest cached = new CachedRequest();
        cached.requestId = buildId(item.getMethod(), item.getUrl(), item.getParams());
        cached.method = item.getMethod();
        cached.url = item.getUrl();
        cached.params = item.getParams();
        cached.createdAt = now;

        // On a duplicate id the existing entry keeps its retry count and creation time, and the
        // new one is discarded.
        if (!containsId(cached.requestId)) {
            entries.add(cached);
            changed = true;
        }
        // Trimming removes from the front, where the earliest added entries sit, so the entry just
        // appended at the end stays.
        if (trimToLimit()) {
            changed = true;
        }
        if (changed) {
            scheduleSave();
        }
    }

    public void retryPending() {
        final List<CachedRequest> retryList = new ArrayList<CachedRequest>();
        synchronized (this) {
            // Expired entries are pruned even when offline, but nothing is sent then.
            load();
            boolean changed = removeExpired(System.currentTimeMillis());
            if (!isOnline()) {
                if (changed) {
                    scheduleSave();
                }
                return;
            }

            long now = System.currentTimeMillis();
            Iterator<CachedRequest> iterator = entries.iterator();
            while (iterator.hasNext()) {
                CachedRequest item = iterator.next();
                // Entries with no attempts left are dropped without being sent again.
                if (item.retryCount >= maxRetries) {
                    iterator.remove();
                    changed = true;
                    continue;
                }

                if (item.isRetryDue(maxRetries, now, ttlMs)) {
                    // The count and time are updated and saved before sending, so the attempt
                    // counts even if no callback arrives; a copy is queued so that the send never
                    // touches the shared entry.
                    item.retryCount++;
                    item.lastRetryAt = now;
                    retryList.add(copy(item));
                    changed = true;
                }
            }

            if (changed) {
                scheduleSave();
            }
        }

        // Requests are sent after the lock is released; each callback takes the lock again on its
        // own.
        for (final CachedRequest request : retryList) {
            RequestFactory.create(request.method, request.url, request.params, new ResponseCallback() {
                @Override
                public void onFailure(int code, String msg) {
                    // Removes the entry only when the stored one has used its last attempt;
                    // otherwise it stays for a later retryPending. With maxRetries 3, a failure of
                    // the third attempt (retryCount 3) removes it.
                    synchronized (RequestCache.this) {
                        CachedRequest latest = findById(request.requestId);
                        if (latest != null && latest.retryCount >= maxRetries) {
                            entries.remove(latest);
                            scheduleSave();
                        }
                    }
                }

                @Override
                public void onSuccess(String data) {
                    // removeById is synchronized, so this callback may run on any thread.
                    removeById(request.requestId);
                }
            }, false);
        }
    }

    private CachedRequest copy(CachedRequest source) {
        CachedRequest copy = new CachedRequest();
        copy.requestId = source.requestId;
        copy.method = source.method;
        copy.url = source.url;
        // params is copied, so later changes to the stored map do not reach the request in flight.
        copy.params = new LinkedHashMap<String, String>(source.params);
        copy.createdAt = source.createdAt;
        copy.lastRetryAt = source.lastRetryAt;
        copy.retryCount = source.retryCount;
        return copy;
    }

    private void load() {
        if (loaded) {
            return;
        }
        entries.clear();

        if (cacheFile == null || !cacheFile.isFile()) {
            loaded = true;
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(cacheFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            // The whole file is read as UTF-8 into one JSON array; entries that parseEntry
            // rejects, or that repeat an id, are skipped one by one.
            JSONArray array = new JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                CachedRequest item = parseEntry(array.optJSONObject(i));
                if (item != null && !containsId(item.requestId)) {
                    entries.add(item);
                }
            }
        } catch (Exception e) {
            // Any read or JSON error discards everything loaded from the file; the file stays as
            // it is until the next save.
            entries.clear();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
            loaded = true;
        }

        if (removeExpired(System.currentTimeMillis()) || trimToLimit()) {
            scheduleSave();
        }
    }

    private CachedRequest parseEntry(JSONObject object) {
        if (object == null) {
            return null;
        }

        try {
            CachedRequest item = new CachedRequest();
            // A missing method defaults to POST; an unknown name makes valueOf throw, and the
            // catch below drops the entry.
            item.method = HttpMethod.valueOf(
                object.optString("method", HttpMethod.POST.name())
            );
            item.url = object.optString("url", "");
            item.createdAt = object.optLong("createdAt", 0L);
            item.lastRetryAt = object.optLong("lastRetryAt", 0L);
            item.retryCount = object.optInt("retryCount", 0);
            item.params = new LinkedHashMap<String, String>();

            JSONObject params = object.optJSONObject("params");
            if (params != null) {
                JSONArray names = params.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        String key = names.optString(i);
                        // Values are read back as strings, so non-string JSON values become their
                        // text form.
                        item.params.put(key, params.optString(key, ""));
                    }
                }
            }

            if (item.url.length() == 0) {
                return null;
            }

            // The id is recomputed from the content rather than taken from the stored "id" field,
            // so entries with equal content collapse into one on load.
            item.requestId = buildId(item.method, item.url, item.params);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    private void scheduleSave() {
        final File targetFile = cacheFile;
        if (targetFile == null) {
            return;
        }
        // The snapshot is built on the calling thread while it holds the lock, so the writer
        // thread never reads entries; a save with no file is skipped.
        final JSONArray snapshot = toJsonArray();
        pendingWrite = executor.submit(new Runnable() {
            @Override
            public void run() {
                writeFile(targetFile, snapshot);
            }
        });
    }

    private static void writeFile(File file, JSONArray snapshot) {
        if (file == null) {
            return;
        }

        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        FileOutputStream fos = null;
        try {
            // Overwrites the whole file; write errors are ignored, leaving memory as the only copy
            // until the next save.
            fos = new FileOutputStream(file, false);
            fos.write(snapshot.toString().getBytes("UTF-8"));
            fos.flush();
        } catch (Exception ignored) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        for (CachedRequest item : entries) {
            array.put(toJsonObject(item));
        }
        return array;
    }

    private JSONObject toJsonObject(CachedRequest item) {
        JSONObject object = new JSONObject();
        try {
            // "id" is written, but parseEntry ignores it; if a put fails, the entry is kept as a
            // partly filled object rather than dropped.
            object.put("id", item.requestId);
            object.put("method", item.method.name());
            object.put("url", item.url);
            object.put("createdAt", item.createdAt);
            object.put("lastRetryAt", item.lastRetryAt);
            object.put("retryCount", item.retryCount);

            JSONObject params = new JSONObject();
            for (Map.Entry<String, String> entry : item.params.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
            object.put("params", params);
        } catch (Exception ignored) {
        }
        return object;
    }

    private boolean removeExpired(long now) {
        boolean changed = false;
        Iterator<CachedRequest> iterator = entries.iterator();
        while (iterator.hasNext()) {
            CachedRequest item = iterator.next();
            if (isExpired(item, now)) {
                iterator.remove();
                changed = true;
            }
        }
        return changed;
    }

    private boolean isExpired(CachedRequest item, long now) {
        // A createdAt of 0, such as a stored entry that lacks it, never expires, and a negative
        // maxAgeMs turns expiry off. An entry with createdAt 1000 expires once now reaches 1000 +
        // 604800000.
        return item != null && item.createdAt > 0L && maxAgeMs >= 0L && now - item.createdAt >= maxAgeMs;
    }

    // Drops the oldest entries once the cache exceeds its size limit.
    private boolean trimToLimit() {
        boolean changed = false;
        while (entries.size() > maxEntries) {
            entries.remove(0);
            changed = true;
        }
        return changed;
    }

    /**
     * Saves only when a matching entry is found; at most one entry is removed, which is enough
     * because ids are kept unique.
     */
    private synchronized void removeById(String requestId) {
        Iterator<CachedRequest> iterator = entries.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().requestId.equals(requestId)) {
                iterator.remove();
                scheduleSave();
                return;
            }
        }
    }

    private boolean isOnline() {
        // Without a checker, the device is treated as online.
        return connectivityChecker == null || connectivityChecker.isOnline();
    }

    private boolean containsId(String requestId) {
        return findById(requestId) != null;
    }

    private CachedRequest findById(String requestId) {
        for (CachedRequest entry : entries) {
            if (entry.requestId.equals(requestId)) {
                return entry;
            }
        }
        return null;
    }

    private static String buildId(HttpMethod method, String url, Map<String, String> params) {
        // Method, URL and serialized params are joined by newlines and hashed, giving "sha256:"
        // plus 64 hex characters unless the digest fails; a null method or URL counts as empty.
        return "sha256:" + sha256((method == null ? "" : method.name()) + "\n"
            + (url == null ? "" : url) + "\n"
            + serializeParams(params));
    }

    // Sorted, length-prefixed key/value pairs so equal params always give the same id.
    private static String serializeParams(Map<String, String> params) {
        // {b=x, a=yz} gives 1:a=2:yz and 1:b=1:x, each followed by a newline. The length prefixes
        // keep an '=' or a newline inside a key or value from shifting the boundaries.
        if (params == null || params.isEmpty()) {
            return "";
        }

        TreeMap<String, String> ordered = new TreeMap<String, String>(params);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : ordered.entrySet()) {
            String key = entry.getKey() == null ? "" : entry.getKey();
            String value = entry.getValue() == null ? "" : entry.getValue();
            builder.append(key.length())
                .append(':')
                .append(key)
                .append('=')
                .append(value.length())
                .append(':')
                .append(value)
                .append('\n');
        }
        return builder.toString();
    }

    private static String sha256(String input) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
            return toHex(bytes);
        } catch (Exception ignored) {
            // If SHA-256 or UTF-8 is unavailable, the id falls back to the decimal hashCode of the
            // input.
            return String.valueOf(input.hashCode());
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 0xFF maps a negative byte into 0..255: byte -16 becomes 240 and prints
            // f0. Single hex digits get a leading zero, so 0x0A prints 0a.
            String hex = Integer.toHexString(value & 0xFF);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }
}
