// Small working replacement of the SIT library's history helper of basedata: the current-version condition.
package kd.sit.sitbp.business.history;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "1"));
    }
}
