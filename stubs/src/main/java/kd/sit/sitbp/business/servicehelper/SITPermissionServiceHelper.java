// Stand-in for the maker's SIT permission helper: answers from the host_grant rows of the store for the current user.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SITPermissionServiceHelper {
    /** The grants of a user for an app, entity and permission item; a field absent from a grant (or a null argument) matches any value. */
    private static List<DynamicObject> grants(long userId, String appId, String entity, String permItem) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject grant : Store.rows("host_grant")) {
            if (matches(grant, "user", userId) && matches(grant, "app", appId) && matches(grant, "entity", entity)
                && matches(grant, "permItem", permItem)) {
                found.add(grant);
            }
        }
        return found;
    }

    private static boolean matches(DynamicObject grant, String field, Object value) {
        Object held = grant.get(field);
        return held == null || value == null || String.valueOf(held).equals(String.valueOf(value));
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return !grants(userId, appId, entity, permItem).isEmpty();
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return hasPerm(RequestContext.get().getCurrUserId(), appId, entity, permItem);
    }

    /** All organisations when a matching grant names none; otherwise the organisations of the matching grants. */
    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(RequestContext.get().getCurrUserId(), appId, entity, permItem)) {
            if (grant.get("org") == null) {
                return new HasPermOrgResult(true, orgs);
            }
            orgs.add(grant.getLong("org"));
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static String getNoPermTips(String permName) {
        return String.format("无“%s”的权限，请联系管理员。", permName);
    }

    /** As above, for any permission item of the entity. */
    public static HasPermOrgResult getPermOrgs(String appId, String entity) {
        return getPermOrgs(appId, entity, null);
    }

    /** The welfare payers (sitbs_welfarepayer) of the organisations permitted for any item of the entity. */
    public static Set<Long> getWelfarePayerSetByPermItem(String appId, String entity) {
        HasPermOrgResult orgs = getPermOrgs(appId, entity);
        Set<Long> payers = new LinkedHashSet<>();
        for (DynamicObject payer : Store.rows("sitbs_welfarepayer")) {
            if (orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(payer.getLong("org.id"))) {
                payers.add(payer.getLong("id"));
            }
        }
        return payers;
    }

    /** The data rule of the user's grants: null without a grant, none with an all-organisation grant, else the permitted orgs. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        if (grants(RequestContext.get().getCurrUserId(), appId, entity, permItem).isEmpty()) {
            return null;
        }
        HasPermOrgResult orgs = getPermOrgs(appId, entity, permItem);
        List<QFilter> filters = new ArrayList<>();
        if (!orgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", orgs.getHasPermOrgs()));
        }
        return filters;
    }
    /** A super user holds a grant that names no org, app, entity or permission item. */
    public static boolean isSuperUser() {
        for (DynamicObject grant : grants(RequestContext.get().getCurrUserId(), null, null, null)) {
            if (grant.get("org") == null && grant.get("app") == null && grant.get("entity") == null && grant.get("permItem") == null) {
                return true;
            }
        }
        return false;
    }

    /** The permitted organisations; empty when a matching grant names none (all organisations). */
    public static Optional<List<Long>> getPermOrgsOpt(String appId, String entity, String permItem) {
        HasPermOrgResult result = getPermOrgs(appId, entity, permItem);
        return result.hasAllOrgPerm() ? Optional.empty() : Optional.of(result.getHasPermOrgs());
    }

    /** The data-rule filters of the entity: null without any grant on it, else the granted organisations on field org. */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entity, String opKey) {
        if (grants(RequestContext.get().getCurrUserId(), appId, entity, null).isEmpty()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        getPermOrgsOpt(appId, entity, null).ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
        return filters;
    }

    /** True (refused) when the current user holds no grant on the view's entity. */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean showMessage) {
        String entity = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
        return !hasPerm(null, entity, null);
    }

    /** The permission item of an operation: its key. */
    public static String getPermissionOfDataEntityOperate(String entity, String opKey) {
        return opKey;
    }

    /** Data rules on basedata fields are not kept in the grants: none applies. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String propKey, String permItemId) {
        return null;
    }

    /** The app whose permissions the view checks: the one its show parameter names, else the default. */
    public static String getCheckRightAppId(IFormView view, String defaultAppId) {
        String appId = view.getFormShowParameter().getCheckRightAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }

    /** Null when a matching grant names no country (all countries); otherwise the countries of the matching grants. */
    public static Set<Long> getCountrySetByPermItem(String appId, String entity, String permItem) {
        Set<Long> countries = new LinkedHashSet<>();
        for (DynamicObject grant : grants(RequestContext.get().getCurrUserId(), appId, entity, permItem)) {
            if (grant.get("country") == null) {
                return null;
            }
            countries.add(grant.getLong("country"));
        }
        return countries;
    }

    /** The employee groups used by an app (store rows of hsbs_empgroup; a group naming no app serves every app). */
    public static List<Long> getEmpgroupByAppNumber(String app) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject group : Store.rows("hsbs_empgroup")) {
            if (matches(group, "app", app)) {
                ids.add(group.getLong("id"));
            }
        }
        return ids;
    }

    /** Base data an organisation may use: created by it or by no particular organisation. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }
}
