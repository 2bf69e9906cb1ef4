// Stand-in for the maker's HR library app cache factory: one concurrent map per cache name, for the process.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static IHRAppCache get(String name) {
        Map<String, Object> map = CACHES.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
        return new IHRAppCache() {
            public void put(String key, Object value) {
                if (value == null) {
                    map.remove(key);
                } else {
                    map.put(key, value);
                }
            }

            public <T> T get(String key, Class<T> type) {
                return type.cast(map.get(key));
            }

            public void remove(String key) {
                map.remove(key);
            }
        };
    }
}
