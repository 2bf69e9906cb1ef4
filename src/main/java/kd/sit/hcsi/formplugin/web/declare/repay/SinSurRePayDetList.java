/*
 * Adjusts the repay detail list in three ways. When the list is opened with the viewrefrepaydet
 * custom parameter, the social-insurance org filter starts blank. The employee-group and
 * welfare-payer filter columns offer fewer choices. Two placeholder operations open other forms
 * instead of running. The framework drives every hook: filterContainerInit runs when the filter
 * panel is built, filterColumnSetFilter runs each time a filter column loads its candidates, and
 * beforeDoOperation catches the two operation keys. For those keys it cancels the operation and
 * opens either the repay calculation record list or the batch calculation dialog. No state is
 * shared between the hooks.
 */
package kd.sit.hcsi.formplugin.web.declare.repay;

import java.util.List;
import java.util.Optional;

import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.formplugin.web.SITDataBaseList;

/**
 * @Description 补退费明细列表插件
 */
public final class SinSurRePayDetList extends SITDataBaseList implements SITBaseConstants {
    /**
     * Operation key matched in beforeDoOperation; the operation itself is always cancelled and
     * replaced by opening the record list.
     */
    private static final String DONOTHING_VIEW_REPAY_CAL_REPORT = "donothing_viewrepaycalreport";
    /**
     * Operation key matched in beforeDoOperation; the operation itself is always cancelled and
     * replaced by opening the batch calculation dialog.
     */
    private static final String DONOTHING_BATCH_REPAY_CAL = "donothing_batchrepaycal";

    /**
     * @Description 通过查看关联补退费明细打开时，将过滤器中社保主体默认为空
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Object customParam = getView().getFormShowParameter().getCustomParam("viewrefrepaydet");
        // String.valueOf turns a missing parameter into "null", which does not match, so a normal
        // open keeps the org filter's default values.
        if (HRStringUtils.equals("viewrefrepaydet", String.valueOf(customParam))) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                if (HRStringUtils.equals(commonFilterColumn.getFieldName(), "sinsurfile.org.name")) {
                    // Only the sinsurfile.org.name column is changed; an array holding one empty
                    // string replaces its default so no org is preselected.
                    commonFilterColumn.setDefaultValues(new Object[]{""});
                }
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // The base filters are applied first; the additions below are appended to the same list
        // returned by args.getQFilters().
        super.filterColumnSetFilter(args);
        List<QFilter> filters = args.getQFilters();
        // 获取权限管控范围
        Optional<List<Long>> permOrgs =
                SITPermissionServiceHelper.getPermOrgsOpt(
                        getCheckRightAppId("2AXKDRPJUQ77"),
                        "hcsi_sinsurfile",
                        "47150e89000000ac");

        // 按字段追加人员组或权限组织过滤
        String fieldName = args.getFieldName();
        // The name and id variants of each field share one case, so the restriction holds
        // whichever key the column reports; other columns get only the base filters.
        switch (fieldName) {
            case "sinsurfile.empgroup.name":
            case "sinsurfile.empgroup.id": {
                // 获取社保福利应用的人员组
                List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                // Limits the column's candidates to the employee groups returned for the hcsi app
                // number.
                QFilter empGroupFilter = new QFilter("id", QCP.in, empgoupIds);
                filters.add(empGroupFilter);
                break;
            }
            case "sinsurfile.welfarepayer.name":
            case "sinsurfile.welfarepayer.id": {
                // An empty Optional adds no org restriction, so every payer stays listed; a
                // present list, even an empty one, adds an "org in" filter.
                permOrgs.ifPresent(orgs -> filters.add(new QFilter("org", QCP.in, orgs)));
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case DONOTHING_VIEW_REPAY_CAL_REPORT: { // 查看补退费计算报告
                // Cancelling stops the placeholder operation from running before the replacement
                // form is shown.
                args.setCancel(true);
                viewRepayCalReport();
                break;
            }
            case DONOTHING_BATCH_REPAY_CAL: { // 补退费计算
                args.setCancel(true);
                openBatchRePayCalForm();
                break;
            }
            default:
                break;
        }
    }

    /**
     * @Description 补退费计算报告
     */
    private void viewRepayCalReport() {
        // Opens the hcsi_sinsurrepayrecord entity through the generic bos_list form, in a new main
        // tab with no filter or parameters.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcsi_sinsurrepayrecord");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle()
                .setShowType(ShowType.MainNewTabPage);
        // 打开窗口
        getView().showForm(showParameter);
    }

    /**
     * @Description 补退费计算批量录入
     */
    private void openBatchRePayCalForm() {
        // 弹出批量补退费计算界面
        FormShowParameter showParameter = new FormShowParameter();
        // Shown modally with no custom parameters and no close callback, so this list gets no
        // result back from the dialog.
        showParameter.setFormId("hcsi_batchrepaycal");
        showParameter.getOpenStyle()
                .setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

}
