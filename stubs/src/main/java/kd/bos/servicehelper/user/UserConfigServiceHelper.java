// Stand-in for the host platform's user settings: rows of entity host_usersetting {user, key, value} in the store.
package kd.bos.servicehelper.user;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UserConfigServiceHelper {
    private static final String ENTITY = "host_usersetting";

    public static String getSetting(long userId, String key) {
        List<DynamicObject> rows = Store.select(ENTITY, new QFilter("user", "=", userId), new QFilter("key", "=", key));
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }

    public static void setSetting(long userId, String key, String value) {
        List<DynamicObject> rows = Store.select(ENTITY, new QFilter("user", "=", userId), new QFilter("key", "=", key));
        DynamicObject row = rows.isEmpty() ? new DynamicObject(ENTITY) : rows.get(0);
        row.set("user", userId);
        row.set("key", key);
        row.set("value", value);
        Store.save(row);
    }

    /** Drops every setting of the user kept under the form id (as key or key prefix). */
    public static void clearSetting(long userId, String formId) {
        Store.delete(ENTITY, new QFilter("user", "=", userId), new QFilter("key", "like", formId + "%"));
    }
}
