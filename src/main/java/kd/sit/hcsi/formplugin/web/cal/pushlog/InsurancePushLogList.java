/*
 * Drives the social insurance push log list. It formats the elapsed-time column and turns a click
 * on a log number into a view-only bill opened in a new main tab. A non-super user must hold the
 * view-push-log permission first. The custom parameter isHsas decides whether that permission is
 * checked on hsas_insurancedata or on hcsi_sinsurtask, each with its own error message. The
 * default hyperlink handling is always cancelled, so the only outcomes are the error notification
 * or the bill opened here.
 */
package kd.sit.hcsi.formplugin.web.cal.pushlog;

import java.util.Date;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.calstep.CalStepHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

public final class InsurancePushLogList extends AbstractListPlugin {

    /**
     * Permission item id for viewing a push log, checked against the user before the bill is
     * opened.
     */
    private static final String PERM_VIEW_PUSHLOG = "2NCDK0ZD9WEQ";

    @Override
    public void packageData(PackageDataEvent evt) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
        String key = columnDesc.getKey();
        // Only the costtime column is reformatted, from the same row's starttime and endtime;
        // other columns keep their default display.
        if(SITStringUtils.equals(key, "costtime")) {
            Date startDate = evt.getRowData().getDate("starttime");
            Date endDate = evt.getRowData().getDate("endtime");
            String timeStr = SocialInsuranceCalHelper.getTimeStr(startDate, endDate);
            evt.setFormatValue(timeStr);
        }
    }

    // 处理列表超链接点击事件。
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args)
    {
        String fieldName = args.getFieldName();
        if ("number".equals(fieldName)) {
            {

                // Cancelled before the permission check, so a refused user gets only the error
                // notification and no default navigation happens.
                args.setCancel(true);
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    //需要区分列表与薪酬福利，提供不同交互错误提示
                    Boolean isHsas = this.getView().getFormShowParameter().getCustomParam("isHsas");
                    // A missing or false isHsas falls to the social insurance calculation check.
                    if (null != isHsas && isHsas) {
                        boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", "hsas_insurancedata", PERM_VIEW_PUSHLOG);
                        if (!hasPerm) {
                            this.getView().showErrorNotification(ResManager.loadKDString("无“社保业务数据”的“查看推送日志”权限，请联系管理员。", "InsurancePushLogEdit_2", "sit-hcsi-formplugin"));
                            return;
                        }
                    } else {
                        // Here the app id is passed to hasPerm directly, while the edit form
                        // passes it through getCheckRightAppId.
                        boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "2AXKDRPJUQ77", "hcsi_sinsurtask", PERM_VIEW_PUSHLOG);
                        if (!hasPerm) {
                            this.getView().showErrorNotification(ResManager.loadKDString("无“社保计算”的“查看推送日志”权限，请联系管理员。", "InsurancePushLogEdit_0", "sit-hcsi-formplugin"));
                            return;
                        }
                    }
                }

                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("hcsi_insurpushlog");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setBillStatus(BillOperationStatus.VIEW);
                billShowParameter.setStatus(OperationStatus.VIEW);
                // The permission check above, or super-user status, is what backs marking the
                // opened bill as already permitted.
                billShowParameter.setHasRight(true);
                // The primary key of the list's current selected row becomes the pk of the opened
                // bill.
                Object pkValue = ((IListView) this.getView()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
                billShowParameter.setPkId(pkValue);
                // Applied before showForm so the page drawer settings take effect on the opened
                // bill.
                CalStepHelper.setPageDrawer(getView(), billShowParameter);
                this.getView().showForm(billShowParameter);
            }
        }
    }

}
