// Stand-in for the maker's SIT date-time helpers.
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SITDateTimeUtils {
    /** The time between two instants as hours, minutes and seconds, e.g. "1时2分3秒" or "5秒". */
    public static String getConsumeTime(Date start, Date end) {
        long seconds = Math.max(0L, (end.getTime() - start.getTime()) / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append("时");
        }
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append("分");
        }
        return text.append(seconds % 60L).append("秒").toString();
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
