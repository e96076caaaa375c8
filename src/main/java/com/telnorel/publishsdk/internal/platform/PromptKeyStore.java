/*
 * Process-wide set of prompt keys marked as shown, reached through getInstance. Every method locks
 * the single instance. A null key is stored and looked up as the empty string, so null and ""
 * count as the same key.
 */
package com.telnorel.publishsdk.internal.platform;

import java.util.HashSet;
import java.util.Set;

final class PromptKeyStore {

    private static final PromptKeyStore instance = new PromptKeyStore();

    private final Set<String> shownKeys = new HashSet<>();

    private PromptKeyStore() {
    }

    static PromptKeyStore getInstance() {
        return instance;
    }

    synchronized void removeKey(String key) {
        shownKeys.remove(key == null ? "" : key);
    }

    synchronized void addKey(String key) {
        shownKeys.add(key == null ? "" : key);
    }

    synchronized boolean containsKey(String key) {
        return shownKeys.contains(key == null ? "" : key);
    }
}
