// Stand-in for the maker's SIT library: permission decisions from the store's host_grant rows {user, org, permItem, entity, app} (absent = any).
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class SITPermissionServiceHelper {
    private static boolean matches(DynamicObject grant, String field, Object value) {
        Object granted = grant.get(field);
        return granted == null || value == null || Objects.equals(String.valueOf(granted), String.valueOf(value));
    }

    private static List<DynamicObject> grants(long userId, String app, String entity, String permItem) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject grant : Store.rows("host_grant")) {
            if (matches(grant, "user", userId) && matches(grant, "app", app) && matches(grant, "entity", entity)
                && matches(grant, "permItem", permItem)) {
                found.add(grant);
            }
        }
        return found;
    }

    /** The app whose permissions the view checks: the one its show parameter names, else the default. */
    public static String getCheckRightAppId(IFormView view, String defaultAppId) {
        String appId = view.getFormShowParameter().getCheckRightAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }

    /** Empty: every org is permitted; else the permitted orgs (possibly none). */
    public static Optional<List<Long>> getPermOrgsOpt(String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(RequestContext.get().getCurrUserId(), appId, entity, permItem)) {
            if (grant.get("org") == null) {
                return Optional.empty();
            }
            orgs.add(grant.getLong("org"));
        }
        return Optional.of(orgs);
    }

    /** The employee groups of the app: store rows of hsbs_empgroup whose app is this one or absent. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject group : Store.rows("hsbs_empgroup")) {
            if (matches(group, "app", appNumber)) {
                ids.add(group.getLong("id"));
            }
        }
        return ids;
    }

    public static boolean hasPerm(long userId, String appNumber, String entity, String permItem) {
        return !grants(userId, appNumber, entity, permItem).isEmpty();
    }

    /** True (cancel) when the current user holds no right on the view's entity; the view then shows why. */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean checkData) {
        if (hasPerm(RequestContext.get().getCurrUserId(), null, view.getEntityId(), null)) {
            return false;
        }
        view.showErrorNotification(ResManager.loadKDString("无“{0}”的操作权限，请联系管理员。", "SITPermissionServiceHelper_0",
            "sit-sitbp-business", view.getEntityId()));
        return true;
    }
}
