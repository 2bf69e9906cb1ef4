// Stand-in for the maker's SIT library: application caches by name, held in memory.
package kd.sit.sitbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SITAppCache implements ISITAppCache {
    private static final Map<String, SITAppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ISITAppCache get(String name) {
        return CACHES.computeIfAbsent(name, k -> new SITAppCache());
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void clear() {
        values.clear();
    }
}
