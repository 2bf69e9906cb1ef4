// Stand-in for the maker's HR data-entity helpers: copies the values of like-named fields.
package kd.hr.hbp.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {
    /** Copies the source's values of the target type's fields (all but id and seq when its type lists none). */
    public static void copy(DynamicObject source, DynamicObject target) {
        List<String> fields = target.getDataEntityType().getProperties();
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            String key = e.getKey();
            if (!"id".equals(key) && !"seq".equals(key) && (fields.isEmpty() || fields.contains(key))) {
                target.set(key, e.getValue());
            }
        }
    }
}
