// Stand-in for the host platform's user settings: the rows of entity bos_usersetting {user, form} in the store.
package kd.bos.servicehelper.user;

import host.Store;
import kd.bos.orm.query.QFilter;

public class UserConfigServiceHelper {
    public static void clearSetting(long userId, String formId) {
        Store.delete("bos_usersetting", new QFilter("user", "=", userId), new QFilter("form", "=", formId));
    }
}
