// Part of the host stand-in: permissions of the current user, answered from the store's host_grant rows {user, org, permItem, entity, app} (a field absent = any).
package host;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public final class Grants {
    private Grants() {
    }

    /** Whether a grant row of the current user covers the given values (a null value is covered only by a grant without that field). */
    public static boolean allowed(Map<String, Object> wanted) {
        Object user = RequestContext.get().getCurrUserId();
        for (DynamicObject grant : Store.rows("host_grant")) {
            if (covers(grant, "user", user) && wanted.entrySet().stream().allMatch(e -> covers(grant, e.getKey(), e.getValue()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean covers(DynamicObject grant, String field, Object value) {
        Object granted = grant.get(field);
        return granted == null || value != null && String.valueOf(granted).equals(String.valueOf(value));
    }
}
