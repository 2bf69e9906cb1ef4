// Stand-in for the maker's SIT library network-control (mutex) service: locks are store rows of host_mutexlock; operation names and controlled keys come from the form metadata.
package kd.sit.sitbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public class MutexServiceHelper {
    private static final String LOCKS = "host_mutexlock";

    /** Takes the lock of one data row for an operation; refused, with the holder, when the row is locked already. */
    public static synchronized BaseResult<MutexLockInfo> require(String entity, String pk, String opKey) {
        List<DynamicObject> held = Store.select(LOCKS, new QFilter("entity", "=", entity), new QFilter("pk", "=", pk));
        if (!held.isEmpty()) {
            return new BaseResult<>(false, new MutexLockInfo(held.get(0).getString("opkey")));
        }
        DynamicObject lock = new DynamicObject(LOCKS);
        lock.set("entity", entity);
        lock.set("pk", pk);
        lock.set("opkey", opKey);
        lock.set("user", RequestContext.get().getCurrUserId());
        Store.save(lock);
        return new BaseResult<>(true, new MutexLockInfo(opKey));
    }

    /** Releases the lock that the operation holds on the row; false when it holds none. */
    public static synchronized BaseResult<MutexLockInfo> release(String entity, String pk, String opKey) {
        int released = Store.delete(LOCKS, new QFilter("entity", "=", entity), new QFilter("pk", "=", pk),
            new QFilter("opkey", "=", opKey));
        return new BaseResult<>(released > 0, new MutexLockInfo(opKey));
    }

    public static String getOperateName(String entity, String opKey) {
        JSONObject operations = Meta.form(entity).getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(opKey);
        return operation == null || operation.getString("name") == null ? opKey : operation.getString("name");
    }

    /** The operation keys of the entity that are under network control (metadata key netCtrl). */
    public static Set<String> getDataEntityNetCtrlOperate(String entity) {
        return new LinkedHashSet<>(Meta.strings(entity, "netCtrl"));
    }
}
