// Stand-in for the maker's SIT code-rule helper: gives the numbers of records back to the pool (store rows of bos_coderule_recycled {entity, number}); tells a code-rule error (a business exception whose error code starts with "coderule") from others.
package kd.sit.sitbp.business.coderule;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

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

    /** The message of a code-rule error (also as the cause), or null for any other exception. */
    public static String getCodeRuleExceptionInfo(Exception exception) {
        for (Throwable e = exception; e != null; e = e.getCause()) {
            if (e instanceof KDBizException && ((KDBizException) e).getErrorCode() != null
                && String.valueOf(((KDBizException) e).getErrorCode().getCode()).startsWith("coderule")) {
                return e.getMessage();
            }
        }
        return null;
    }
}
