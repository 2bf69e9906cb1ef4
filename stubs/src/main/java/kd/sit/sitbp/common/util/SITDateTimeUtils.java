// Small working replacement of the SIT library's date-time helper.
package kd.sit.sitbp.common.util;

import java.util.Date;

public class SITDateTimeUtils {
    /** The time from start to end as hours:minutes:seconds. */
    public static String getConsumeTime(Date start, Date end) {
        long seconds = Math.max(0, (end.getTime() - start.getTime()) / 1000);
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
