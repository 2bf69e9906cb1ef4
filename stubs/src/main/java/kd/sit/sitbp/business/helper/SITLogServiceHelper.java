// Stand-in for the maker's SIT library operation log: each entry becomes a store row of host_oplog.
package kd.sit.sitbp.business.helper;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class SITLogServiceHelper {
    public static void addLog(String appNumber, String entityNumber, String opName, String message) {
        DynamicObject log = new DynamicObject("host_oplog");
        log.set("app", appNumber);
        log.set("entity", entityNumber);
        log.set("opname", opName);
        log.set("message", message);
        log.set("user", RequestContext.get().getCurrUserId());
        Store.save(log);
    }

    public static void addLog(IFormView view, String opName, String message) {
        String entity = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
        addLog(view.getFormShowParameter().getAppId(), entity, opName, message);
    }
}
