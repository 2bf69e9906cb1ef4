// Stand-in for the maker's SIT date helpers.
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SITDateTimeUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
