// Stand-in for the maker's SIT library: one application cache (key to value).
package kd.sit.sitbp.common.cache;

public interface ISITAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);

    void clear();
}
