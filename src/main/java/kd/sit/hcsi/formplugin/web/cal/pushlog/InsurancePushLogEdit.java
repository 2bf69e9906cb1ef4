/*
 * Shows a social insurance push log as a read-only bill and requires a function permission before
 * its entries can be exported. Before data binding it sets the tab name from the number field and
 * hides panels according to the push type. It then enables the advanced condition bar items and
 * forces the bill into VIEW status. Before any operation, the three entry-export keys go through
 * checkFuncPerm. That method picks the permission target from the app that opened the form. If the
 * user lacks the permission, it shows an error, cancels the operation and writes an operation log.
 */
package kd.sit.hcsi.formplugin.web.cal.pushlog;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.tab.UpdateTabNameHelper;
import kd.sit.sitbp.formplugin.web.SITDataBaseEdit;

public final class InsurancePushLogEdit extends SITDataBaseEdit {
    /**
     * Permission item id checked before any push log entry export; it is passed unchanged to
     * hasPerm in both branches of checkFuncPerm.
     */
    private static final String PERM_EXPORT_PUSHLOG = "3=739I1MVNDI";//导出推送日志

    private static final String PERM_VIEW_PUSHLOG = "2NCDK0ZD9WEQ";

    @Override
    public void beforeBindData(EventObject e){
        UpdateTabNameHelper.updateTabName(getView(),"number");
        // Push type "1" keeps the push-failure and withholding fields, and any other value keeps
        // the recall panels, so exactly one of the two groups is hidden.
        String pushtype = getModel().getDataEntity().getString("pushtype");
        //推送类型为1时隐藏撤回相关面板
        if(HRStringUtils.equals(pushtype,"1"))
        {
            getView().setVisible(Boolean.FALSE,"recallsuccessap","recallfailap");
        }
        else
        {
            //撤回
            getView().setVisible(Boolean.FALSE,"pushfailap","withholddate","withholdtype","payrollgroup");
        }

        // These bar items are enabled explicitly, and the bill is then switched to VIEW status so
        // the loaded log cannot be edited here.
        getView().setEnable(Boolean.TRUE,"advconbaritemap","advconbaritemap1","advconbaritemap2");
        ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
    }

    /**
     * 导出分录前校验导出推送日志权限，无权限时取消操作。
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

       // Only the three entry-export keys are checked; every other operation passes through with
       // no permission check.
       switch (opKey)
        {
            case "exportentry_pushfail":
                if(checkFuncPerm(args)) return;
                break;
            case "exportentry_recall":
                if(checkFuncPerm(args)) return;
                break;

            case "exportentry_recallfail":
                if(checkFuncPerm(args)) return;
                break;
        }
    }

    /**
     * Returns true only when the permission is missing and the operation has been cancelled;
     * otherwise it returns false and leaves args untouched.
     */
    private boolean checkFuncPerm(BeforeDoOperationEventArgs args) {
        // The opening app id selects the check: "hsas" tests the permission on hsas_insurancedata,
        // and any other app tests it on hcsi_sinsurtask, each with its own error text.
        if ("hsas".equals(getView().getFormShowParameter().getAppId()))
        {
            boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"), "hsas_insurancedata",PERM_EXPORT_PUSHLOG);
            if (!hasPerm) {
                String msg=ResManager.loadKDString("无“社保业务数据”的“导出推送日志”权限，请联系管理员。", "InsurancePushLogEdit_5", "sit-hcsi-formplugin");
                this.getView().showErrorNotification(msg);
                // Cancelling here stops the export; the log entry records the refusal under the
                // export operation name with the same message the user sees.
                args.setCancel(true);
                SITLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("导出", "InsurancePushLogEdit_4", "sit-hcsi-formplugin"), msg);
                return true;
            }
        }
        else {
            boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), getCheckRightAppId("2AXKDRPJUQ77"), "hcsi_sinsurtask",PERM_EXPORT_PUSHLOG);
            if (!hasPerm) {
                String msg=ResManager.loadKDString("无“社保计算”的“导出推送日志”权限，请联系管理员。", "InsurancePushLogEdit_1", "sit-hcsi-formplugin");
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                SITLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("导出", "InsurancePushLogEdit_4", "sit-hcsi-formplugin"), msg);
                return true;
            }
        }
        return false;
    }

}
