// Stand-in for the maker's HR library: date helpers.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.Store;

public class HRDateTimeUtils {
    /** The system's latest date, used as an open end date. */
    public static Date getSysMaxDate() {
        return Store.parseDate("2999-12-31");
    }

    /** The date as yyyy-MM-dd, or null. */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
