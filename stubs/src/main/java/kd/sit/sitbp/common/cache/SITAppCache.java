// Stand-in for the maker's SIT app cache: one map per cache name, shared by every page and thread.
package kd.sit.sitbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SITAppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static ISITAppCache get(String name) {
        Map<String, Object> values = CACHES.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
        return new ISITAppCache() {
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @SuppressWarnings("unchecked")
            public <T> T get(String key, Class<T> type) {
                return (T) values.get(key);
            }

            public void remove(String key) {
                values.remove(key);
            }

            public void clear() {
                values.clear();
            }
        };
    }
}
