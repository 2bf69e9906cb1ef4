package kd.sit.hcsi.business.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 数据权限过滤条件。
 */
public final class AuthorizedQFilterHelper {
    private AuthorizedQFilterHelper() {
    }

    /**
     * The welfare payers (sitbs_welfarepayer) whose organisation the user may use for the operation of the entity:
     * every payer with an all-organisation grant, else those of the granted organisations. A fresh filter.
     */
    public static QFilter welfarePayerDataAuthFilter(String appId, String entityNumber, String opKey) {
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs(appId, entityNumber, opKey);
        if (permOrgs.hasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("org", "in", permOrgs.getHasPermOrgs());
    }
}
