// Stand-in for the maker's SIT string helpers.
package kd.sit.sitbp.common.util;

import java.util.Objects;

public class SITStringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
