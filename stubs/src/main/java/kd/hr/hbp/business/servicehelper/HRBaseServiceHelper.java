// Small working replacement of the HR library's data helper of one entity: loads and queries the rows of the in-memory store.
package kd.hr.hbp.business.servicehelper;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Copies of the matching rows, so that changes stay local until saved. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.select(entityName, filters).stream().map(Host::copy).toArray(DynamicObject[]::new);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, 0);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    /** A copy of the row with the primary key, or null. */
    public DynamicObject loadSingle(Object pk) {
        DynamicObject row = Store.find(entityName, pk);
        return row == null ? null : Host.copy(row);
    }

    /** Inserts or replaces the row (it gets an id when it has none) and returns its primary key. */
    public Object saveOne(DynamicObject obj) {
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set("id", DB.genLongId(entityName));
        }
        return Store.save(Host.copy(obj)).getPkValue();
    }
}
