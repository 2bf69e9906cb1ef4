/*
 * Reads declaration records (hcsi_dclrecord) whose enable flag is not "0", combined with a
 * caller's filter. It returns id, name, rule, business name and status for each record.
 */
package kd.sit.hcsi.business.declare.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申报记录查询
 */
public final class DclRecordHelper {
    private DclRecordHelper() {
    }

    /**
     * 查询正常（未禁用）的申报记录
     *
     * @param filter 附加条件
     * @return 申报记录，无则为空列表
     */
    public static List<DynamicObject> queryNormalDclRecordsByQFilter(QFilter filter) {
        QFilter normal = new QFilter("enable", QCP.not_equals, "0");
        // Arrays.asList wraps the returned array in a fixed-size list, so callers can read or
        // replace elements but cannot add or remove them.
        return Arrays.asList(new HRBaseServiceHelper("hcsi_dclrecord")
            .query("id,name,sinsurdclrule,dclbusinessname,dclstatus", new QFilter[]{normal, filter}));
    }
}
