// Stand-in for the maker's HR data helper of one entity: loads, creates and saves its rows through the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import host.Host;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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

    /** Copies of the matching rows (a loaded object is edited apart from the store until saved); the field list is not needed here. */
    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject[] load(String selectProperties, QFilter[] filters, String orderBy) {
        return loadDynamicObjectArray(filters, orderBy);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(filters, null);
    }

    private DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.select(entityName, filters);
        Store.sort(rows, orderBy);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Host.copy(rows.get(i));
        }
        return result;
    }

    /** Loads full objects of another entity. */
    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).loadDynamicObjectArray(filters);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] rows = loadDynamicObjectArray(filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[] {filter});
    }

    /** Plain rows of the selected fields, ordered and cut to top (0: all). */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new DataSet(Store.query(entityName, selectFields, filters, orderBy, top));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = Store.save(objects[i]).getPkValue();
        }
        return ids;
    }

    public DynamicObject loadOne(String fields, QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    public boolean isExists(QFilter filter) {
        return !Store.select(entityName, filter).isEmpty();
    }

    /** Plain rows holding the selected fields (dotted names kept as keys; an entry's fields give one row per entry row). */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy, 0);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public int deleteByFilter(QFilter[] filters) {
        return Store.delete(entityName, filters);
    }

    /** A copy of the row with the primary key, or null. */
    public DynamicObject loadSingle(Object pk) {
        DynamicObject row = Store.find(entityName, pk);
        return row == null ? null : Host.copy(row);
    }

    /** Rows holding the selected fields (dotted names kept as keys). */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = queryOriginalArray(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.select(entityName, filters).isEmpty();
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(obj).getPkValue();
    }

    public int count(String entityName, QFilter[] filters) {
        return Store.select(entityName, filters).size();
    }
}
