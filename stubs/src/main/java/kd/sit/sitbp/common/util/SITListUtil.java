// Stand-in for the maker's SIT list helpers.
package kd.sit.sitbp.common.util;

import java.util.Collection;

public class SITListUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static String join(Collection<String> values, String separator) {
        return String.join(separator, values);
    }
}
