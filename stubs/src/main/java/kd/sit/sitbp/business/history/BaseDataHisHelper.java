// Stand-in for the maker's SIT library: helpers of history-versioned base data.
package kd.sit.sitbp.business.history;

import java.util.LinkedHashSet;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataHisHelper {
    /** The select list of all fields of an entity: the fields its stored rows hold. */
    public static String getSelectProperties(String entityNumber) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (DynamicObject row : Store.rows(entityNumber)) {
            fields.addAll(row.values().keySet());
        }
        return String.join(",", fields);
    }
}
