// Stand-in for the maker's SIT library permission service: answers from the store rows of host_grant {user, org, permItem, entity, app} of the current user (a field absent = any).
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;

public class SITPermissionServiceHelper {
    /** The current user's grants that cover the app, entity and permission item (a null argument asks for none). */
    private static List<DynamicObject> grants(String appId, String entity, String permItem) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject grant : Store.select("host_grant", new QFilter("user", "=", RequestContext.get().getCurrUserId()))) {
            if (covers(grant, "app", appId) && covers(grant, "entity", entity) && covers(grant, "permItem", permItem)) {
                found.add(grant);
            }
        }
        return found;
    }

    private static boolean covers(DynamicObject grant, String field, String value) {
        Object granted = grant.get(field);
        return granted == null || value == null || String.valueOf(granted).equals(value);
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return !grants(appId, entity, permItem).isEmpty();
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return userId == RequestContext.get().getCurrUserId() && hasPerm(appId, entity, permItem);
    }

    /** A super user holds a grant that names no org, app, entity or permission item. */
    public static boolean isSuperUser() {
        for (DynamicObject grant : grants(null, null, null)) {
            if (grant.get("org") == null && grant.get("app") == null && grant.get("entity") == null && grant.get("permItem") == null) {
                return true;
            }
        }
        return false;
    }

    /** The orgs permitted; empty when a grant names no org (all orgs). */
    public static Optional<List<Long>> getPermOrgsOpt(String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(appId, entity, permItem)) {
            if (grant.get("org") == null) {
                return Optional.empty();
            }
            orgs.add(grant.getLong("org"));
        }
        return Optional.of(orgs);
    }

    /** The data-rule filters of the entity for the operation: null without any grant on it, else the orgs granted on field org. */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entity, String opKey) {
        List<DynamicObject> grants = grants(appId, entity, null);
        if (grants.isEmpty()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        getPermOrgsOpt(appId, entity, null).ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
        return filters;
    }

    /** True (refuse) when the current user holds no grant on the view's entity. */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean showMessage) {
        String entity = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
        return !hasPerm(null, entity, null);
    }
}
