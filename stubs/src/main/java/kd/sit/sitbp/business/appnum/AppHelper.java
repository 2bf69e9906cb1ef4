// Stand-in for the maker's SIT library: app id to app number, from the store's bos_app rows {id, number} (else the id itself).
package kd.sit.sitbp.business.appnum;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class AppHelper {
    public static String getAppNumberById(String appId) {
        DynamicObject app = appId == null ? null : Store.find("bos_app", appId);
        return app == null ? appId : app.getString("number");
    }
}
