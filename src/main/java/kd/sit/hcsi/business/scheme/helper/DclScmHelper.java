/*
 * Reads the id, number and name of a single record of whichever entity number the caller passes,
 * matched by one filter, through the HR base-data service.
 */
package kd.sit.hcsi.business.scheme.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申报展示方案查询
 */
public final class DclScmHelper {
    private DclScmHelper() {
    }

    /** 按条件查询一个方案，无则为 null */
    public static DynamicObject querySchemeByFilter(String entityNumber, QFilter filter) {
        return new HRBaseServiceHelper(entityNumber).queryOriginalOne("id,number,name", new QFilter[]{filter});
    }
}
