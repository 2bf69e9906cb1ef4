// Stand-in for the host platform's form data model base; host.HostModel extends it.
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Creates one entry row per row index of the setter, with its values. */
    public int[] batchCreateNewEntryRow(String key, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(key, setter.getCount());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryRowEntity(key, rows[i]);
            for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
        }
        return rows;
    }
}
