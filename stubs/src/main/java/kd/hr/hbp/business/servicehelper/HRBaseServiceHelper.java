// Stand-in for the maker's HR library data helper of one entity: reads and counts rows of the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, fields, filters, orderBy, 0);
    }

    /** The stored rows themselves (all their fields), so that a caller can change and save them. */
    public DynamicObject[] load(String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.select(entityName, filters);
        return rows.toArray(new DynamicObject[0]);
    }

    public int count(String entityName, QFilter[] filters) {
        return Store.select(entityName, filters).size();
    }
}
