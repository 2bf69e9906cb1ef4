/*
 * Builds the list page of a repay calculation record's detail rows, filtered by record and fail
 * type; narrows a caller's filter to the organizations the current user may view; and loads repay
 * details of insured files for given tasks. Every member is static and keeps no state.
 */
package kd.sit.hcsi.business.declare.repay;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 补退费明细服务
 */
public final class SinSurRePayDetServiceHelper {
    /** 补退费计算明细（不可补退费 / 无需补退费）实体 */
    public static final String REPAY_GEN_DETAIL = "hcsi_repaygendetail";
    /** 查询权限项 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * Only static members are used, so no instance is ever created.
     */
    private SinSurRePayDetServiceHelper() {
    }

    /**
     * 补退费计算记录的明细列表
     *
     * @param reportId 补退费计算记录id
     * @param failType 0 不可补退费，1 无需补退费
     */
    public static ListShowParameter getSinsurGenDetailForm(Long reportId, String failType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(REPAY_GEN_DETAIL);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Only the exact string "0" selects the not-repayable caption; any other value, null
        // included, gets the no-need caption.
        parameter.setCaption("0".equals(failType)
            ? ResManager.loadKDString("不可补退费明细", "SinSurRePayDetServiceHelper_0", "sit-hcsi-business")
            : ResManager.loadKDString("无需补退费明细", "SinSurRePayDetServiceHelper_1", "sit-hcsi-business"));
        QFilter filter = new QFilter("repayrecord", QCP.equals, reportId);
        // Fail type is compared as a string, so "1" lists the no-need rows of the same record.
        filter.and("failtype", QCP.equals, failType);
        parameter.getListFilterParameter().setFilter(filter);
        return parameter;
    }

    /** 补退费计算记录的失败（不可补退费）明细列表 */
    public static ListShowParameter getSinsurGenDetailForm(Long recordId) {
        // Same as calling the two-argument form with fail type "0".
        return getSinsurGenDetailForm(recordId, "0");
    }

    /**
     * 在传入的条件上追加（AND）当前用户对该实体有查询权限的组织
     */
    public static void addAuthorFilter(String entityNumber, String checkRightAppId, QFilter filter) {
        Optional<List<Long>> permOrgs = SITPermissionServiceHelper.getPermOrgsOpt(checkRightAppId, entityNumber, PERM_ITEM_VIEW);
        // The caller's filter object is changed in place; when no organization list comes back it
        // is left as it was.
        permOrgs.ifPresent(orgs -> filter.and("org", QCP.in, orgs));
    }

    /**
     * The repay details (hcsi_sinsurrepaydet) of the insured files (by BOID) that were repaid in the tasks (their field
     * sinsurtask names the task); never null.
     */
    public static DynamicObject[] queryRepaidRepayDetails(Set<Long> fileBoIds, Set<Long> sinSurTaskIds) {
        // Both filters must match: a detail is returned only if its file BOID is in the first set
        // and its task id is in the second.
        return new HRBaseServiceHelper("hcsi_sinsurrepaydet").loadDynamicObjectArray(new QFilter[]{
            new QFilter("sinsurfile.boid", QCP.in, fileBoIds), new QFilter("sinsurtask", QCP.in, sinSurTaskIds)});
    }
}
