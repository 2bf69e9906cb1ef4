// Stand-in for the maker's HR data helper: reads one entity's rows from the store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.algo.DataSet;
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

    /** The first row that passes the filter, or null. */
    public DynamicObject loadDynamicObject(QFilter filter) {
        List<DynamicObject> rows = Store.select(entityName, filter);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return load(fields, filters, null);
    }

    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.select(entityName, filters);
        Store.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy, int top) {
        return new DataSet(Store.query(entityName, fields, filters, orderBy, top));
    }
}
