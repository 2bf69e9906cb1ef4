// Stand-in for the maker's SIT list helpers.
package kd.sit.sitbp.common.util;

import java.util.Collection;

public class SITListUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
