// Stand-in for the maker's SIT code-rule helper: gives the numbers of records back to the pool (store rows of bos_coderule_recycled {entity, number}).
package kd.sit.sitbp.business.coderule;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {
    public static void recycleNumbers(List<DynamicObject> records) {
        for (DynamicObject record : records) {
            String number = record.getString("number");
            if (number != null && !number.isEmpty()) {
                DynamicObject recycled = new DynamicObject("bos_coderule_recycled");
                recycled.set("entity", record.getDataEntityType().getName());
                recycled.set("number", number);
                Store.save(recycled);
            }
        }
    }
}
