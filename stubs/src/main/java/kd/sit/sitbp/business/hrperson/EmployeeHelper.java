// Stand-in for the maker's SIT employee helper.
package kd.sit.sitbp.business.hrperson;

import kd.bos.orm.query.QFilter;

public class EmployeeHelper {
    /** Position records that are the current data of their employee. */
    public static QFilter getEmpposLatestRecordFilter() {
        return new QFilter("iscurrentdata", "=", Boolean.TRUE);
    }
}
