// Stand-in for the maker's HR library: copying data entities.
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {
    /** Copies every property value of source onto target; entry rows are copied row by row. */
    public static void copy(DynamicObject source, DynamicObject target) {
        if (source == null) {
            return;
        }
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), target);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject copy = new DynamicObject(row.getDataEntityType());
                    copy(row, copy);
                    rows.add(copy);
                }
                v = rows;
            }
            target.set(e.getKey(), v);
        }
    }
}
