// Stand-in for the maker's SIT library: operation logs, written as store rows of bos_operationlog.
package kd.sit.sitbp.business.helper;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class SITLogServiceHelper {
    public static void addLog(String appId, String entity, String opName, String message) {
        DynamicObject log = new DynamicObject("bos_operationlog");
        log.set("app", appId);
        log.set("entity", entity);
        log.set("opname", opName);
        log.set("message", message);
        log.set("user", RequestContext.get().getCurrUserId());
        Store.save(log);
    }

    public static void addLog(IFormView view, String opName, String message) {
        addLog(view.getFormShowParameter().getCheckRightAppId(), view.getEntityId(), opName, message);
    }
}
