/*
 * Process-wide map of string values by key, written through text.Strings.
 */
package store;

import java.util.concurrent.ConcurrentHashMap;

public final class KeyValueStore {
    private static final ConcurrentHashMap<String, String> VALUES = new ConcurrentHashMap<>();

    private KeyValueStore() {
    }

    public static void put(String key, String value) {
        VALUES.put(key, value);
    }
}
