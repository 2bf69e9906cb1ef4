// Small working replacement of the SIT library's permission helper: answers from the store rows of entity host_grant
// {user, org, permItem, entity, app} of the current user (a field absent = any); a grant with none of them is a super user.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SITPermissionServiceHelper {
    private static List<DynamicObject> grants(String app, String entity, String permItem) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject g : Store.select("host_grant", new QFilter("user", "=", RequestContext.get().getCurrUserId()))) {
            if (fits(g, "app", app) && fits(g, "entity", entity) && fits(g, "permItem", permItem)) {
                found.add(g);
            }
        }
        return found;
    }

    private static boolean fits(DynamicObject grant, String field, String value) {
        return value == null || grant.get(field) == null || value.equals(grant.getString(field));
    }

    public static boolean isSuperUser() {
        for (DynamicObject g : grants(null, null, null)) {
            if (g.get("org") == null && g.get("app") == null && g.get("entity") == null && g.get("permItem") == null) {
                return true;
            }
        }
        return false;
    }

    /** The permission item of an operation: its key. */
    public static String getPermissionOfDataEntityOperate(String entity, String opKey) {
        return opKey;
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : grants(appId, entity, permItemId)) {
            if (g.get("org") == null) {
                return new HasPermOrgResult(true, orgs);
            }
            orgs.add(g.getLong("org"));
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** Data rules on basedata fields are not kept in the grants: none applies. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String propKey, String permItemId) {
        return null;
    }

    /** Null when the user holds no grant for the operation; else the data rules of the grants (none kept: empty). */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entity, String opKey) {
        return grants(appId, entity, opKey).isEmpty() ? null : new ArrayList<>();
    }

    /** True (stop) with an error shown when the user holds no grant for the form's entity. */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean checkData) {
        if (grants(null, view.getEntityId(), null).isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("无权限执行该操作。", "SITPermissionServiceHelper_0", "sit-sitbp-business"));
            return true;
        }
        return false;
    }
}
