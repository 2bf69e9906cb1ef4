// Stand-in for the maker's SIT string helpers.
package kd.sit.sitbp.common.util;

import java.util.Objects;

public class SITStringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
