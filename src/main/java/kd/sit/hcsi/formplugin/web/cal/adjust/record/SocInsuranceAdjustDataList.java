/*
 * Lists social insurance adjustment records for one calculation task and opens the detail history
 * of a chosen record. setFilter limits rows to the task id passed in the form parameters and to
 * person files the user may access. beforeDoOperation handles the view-detail operation by opening
 * the detail form modally with the focused record id.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.record;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.sitbp.common.util.SITListUtil;

/**
 * 社保福利调整记录
 */
public final class SocInsuranceAdjustDataList extends HRDataBaseList {
    private static final String VIEW_DETAIL_OP = "donothing_viewdetail";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only this operation key is intercepted; other operations go through the base handling
        // unchanged.
        if (VIEW_DETAIL_OP.equals(formOperate.getOperateKey())) {
            BillList billList = (BillList) this.getControl("billlistap");
            Object focusRowPkId = billList.getFocusRowPkId();
            // Without a focused row there is no record to show, so nothing opens.
            if (focusRowPkId == null) {
                return;
            }
            // 打开单据体详情明细界面
            FormShowParameter showParameter = new FormShowParameter();
            // 设置打开样式为模态窗口
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 调整数据ID
            showParameter.setCustomParam("id" + getView().getPageId(), focusRowPkId);
            // 单据标识
            showParameter.setFormId("hcsi_sinsuradjdetailf7");
            // 打开单据界面
            this.getView().showForm(showParameter);
        }
    }

    public void setFilter(SetFilterEvent event) {
        // 获取界面的参数
        Long taskId = getView().getFormShowParameter().getCustomParam("taskId");
        QFilter filter = new QFilter("sinsurtask", "=", taskId);
        // Combines the permission rule for viewing adjustments with the task filter, so only
        // person files of this task that the user may see are counted.
        QFilter authorizedDataRuleQFilter = SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter("donothing_viewadjust");
        authorizedDataRuleQFilter.and(filter);
        // 权限控制
        List<Long> fileIds = AdjustDataHelper.queryCalPersonFileIds(authorizedDataRuleQFilter);
        // 控制有其权限的数据
        if (SITListUtil.isEmpty(fileIds)) {
            // 当该计算批次下没有拥有权限的人员档案信息时，后台应过滤调该计算批次下的所有记录
            QFilter noDataFilter = new QFilter("1", "!=", 1);
            // "1 != 1" can never match, so the list shows no records when the user has no
            // permitted files in this task.
            event.getQFilters().add(noDataFilter);
        } else {
            QFilter dataFilter = new QFilter("sinsurfile.id", "in", fileIds);
            event.getQFilters().add(dataFilter);
        }
        // The task filter is added in both branches, so rows from other tasks never appear.
        event.getQFilters().add(filter);
    }
}
