// Stand-in for the host platform's row of a data set: the plain row of selected fields from the store.
package kd.bos.algo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Date getDate(String field) {
        return values.getDate(field);
    }
}
