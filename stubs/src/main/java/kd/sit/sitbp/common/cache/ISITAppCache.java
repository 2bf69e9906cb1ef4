// Stand-in for the maker's SIT app cache of one name.
package kd.sit.sitbp.common.cache;

public interface ISITAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);

    void clear();
}
