// Stand-in for the maker's HR library: data access to one entity, through the host store.
package kd.hr.hbp.business.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    /** Rows holding the selected fields (dotted names kept as keys). */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, 0).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = Store.query(entityName, selectFields, filters, null, 1).toArray(new DynamicObject[0]);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    /** Whole stored rows (not copies) passing the filters. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.select(entityName, filters).isEmpty();
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(obj).getPkValue();
    }
}
