/*
 * Holds the adjust page's data: detail ids in the order they were added, and column keys mapped to
 * item names in insertion order. Callers fill both through the getters.
 */
package kd.sit.hcsi.business.caladjust.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * 明细调整页面的数据：可调整的计算明细（按选择顺序）及可调整的字段（列标识 → 险种项目名称）。
 */
public class AdjustDataDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Final and created once, so the getter returns the live set rather than a copy.
     */
    private final LinkedHashSet<Long> searchedCalPersonIdLinkedSet = new LinkedHashSet<>();
    private final LinkedHashMap<String, String> dynamicFieldIdAndAttrMap = new LinkedHashMap<>();

    public LinkedHashSet<Long> getSearchedCalPersonIdLinkedSet() {
        return searchedCalPersonIdLinkedSet;
    }

    public LinkedHashMap<String, String> getDynamicFieldIdAndAttrMap() {
        return dynamicFieldIdAndAttrMap;
    }
}
