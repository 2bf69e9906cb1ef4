// Stand-in for the host platform's operation service: save (must-input fields of forms.json, data permission, onlyvalidate) on the store; donothing_* keys do nothing.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (operationKey.startsWith("donothing")) {
            return result;
        }
        // Any key other than save, or one starting with donothing, throws here, unlike the
        // platform, which runs whatever operation the entity's metadata defines.
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        OperateOption opt = option == null ? new OperateOption() : option;
        boolean checkPermission = !"true".equals(opt.getVariableValue("skipCheckDataPermission"));
        for (DynamicObject obj : dataEntities) {
            String entity = obj.getDataEntityType().getName();
            List<String> errors = new ArrayList<>();
            for (String field : Meta.strings(entity, "mustInput")) {
                Object v = obj.get(field);
                if (v == null || "".equals(v) || v instanceof DynamicObject && obj.getLong(field + ".id") == 0L) {
                    errors.add("\"" + field + "\" is required.");
                }
            }
            if (checkPermission && !hasDataPerm(entity, obj.get("org") == null ? null : obj.getLong("org.id"))) {
                errors.add("No data permission to save this record.");
            }
            if (!errors.isEmpty()) {
                result.setSuccess(false);
                errors.forEach(msg -> result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(obj.getPkValue(), msg)));
            } else if (!"true".equals(opt.getVariableValue("onlyvalidate"))) {
                Store.save(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        return result;
    }

    /** The current user's grants (host_grant) cover the entity and the org (null: only a grant for all orgs covers it). */
    public static boolean hasDataPerm(String entity, Long orgId) {
        HasPermOrgResult orgs = SITPermissionServiceHelper.getPermOrgs(null, entity, null);
        return orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId);
    }

}
