// Stand-in for the maker's HR base-data configuration: whether an entity's data goes through audit, from store rows of hbp_basedataconfig {entity, audit}.
package kd.hr.hbp.business.util;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseDataConfigUtil {
    /** True when the entity's configuration asks for audit; an entity without configuration needs none. */
    public static boolean getAudit(String entity) {
        for (DynamicObject config : Store.select("hbp_basedataconfig", new QFilter("entity", "=", entity))) {
            return config.getBoolean("audit");
        }
        return false;
    }
}
