// Stand-in for the maker's SIT library enum of insurance-type attributes: the payment bases and their limits, by key and id.
package kd.sit.sitbp.common.enums;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

public enum InsurTypeAttrEnum {
    PAY_BASE_OF_EMPLOYEE("paybaseofemployee", 1010L),
    PAY_BASE_OF_COMPANY("paybaseofcompany", 1020L),
    BOTTOM_BASE_OF_EMPLOYEE("bottombaseofemployee", 1030L),
    TOP_BASE_OF_EMPLOYEE("topbaseofemployee", 1040L),
    BOTTOM_BASE_OF_COMPANY("bottombaseofcompany", 1050L),
    TOP_BASE_OF_COMPANY("topbaseofcompany", 1060L);

    private final String key;
    private final Long id;

    InsurTypeAttrEnum(String key, Long id) {
        this.key = key;
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public Long getId() {
        return id;
    }

    /** Every attribute, key to id, in a new map that the caller may change. */
    public static BiMap<String, Long> getAttrKeyAndIdBiMap() {
        BiMap<String, Long> map = HashBiMap.create();
        for (InsurTypeAttrEnum attr : values()) {
            map.put(attr.key, attr.id);
        }
        return map;
    }
}
