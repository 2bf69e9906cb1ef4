// Stand-in for the maker's HR app cache: one map per cache name, shared by every page and thread.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each named cache as a process-wide concurrent map, where putting null removes the key.
 */
public class HRAppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static IHRAppCache get(String name) {
        Map<String, Object> values = CACHES.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
        return new IHRAppCache() {
            public void put(String key, Object value) {
                if (value == null) {
                    values.remove(key);
                } else {
                    values.put(key, value);
                }
            }

            @SuppressWarnings("unchecked")
            public <T> T get(String key, Class<T> type) {
                return (T) values.get(key);
            }

            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
