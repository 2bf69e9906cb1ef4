// Stand-in for the maker's SIT string helpers.
package kd.sit.sitbp.common.util;

public class SITStringUtils {
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
