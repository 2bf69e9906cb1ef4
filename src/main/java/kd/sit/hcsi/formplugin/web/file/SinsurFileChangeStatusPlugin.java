/*
 * Backs a small dialog that changes an insurance file's status and effective date and hands the
 * chosen values back to the form that opened it. After binding, it applies page tips and pre-fills
 * its fields from the opener's custom parameters. After a successful do_changesinsurstatus
 * operation, it returns the status, date and comment and closes itself.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

public final class SinsurFileChangeStatusPlugin extends SITBaseFormPlugin implements SinsurFileConstants {

    private static final Log LOGGER = LogFactory.getLog(SinsurFileChangeStatusPlugin.class);

    @Override
    public void afterBindData(EventObject args) {
        // 初始化控制页面提示
        SinsurFileServiceHelper.setTipsByHrcs(getView(), "bsed");
        // 设置自定义参数中的值
        setCustomParamValue();
    }

    /**
     * 设置自定义参数中的值
     */
    private void setCustomParamValue() {
        // 默认设置主状态
        String sinsurStatus = this.getView().getFormShowParameter().getCustomParam("sinsurstatus");
        // Both values come from the caller's custom parameters. A missing value leaves the model's
        // default in place, and updateView pushes each new value to its control.
        String bsed = this.getView().getFormShowParameter().getCustomParam("bsed");
        if (sinsurStatus != null) {
            this.getModel().setValue("sinsurstatus", sinsurStatus);
            this.getView().updateView("sinsurstatus");
        }
        if (bsed != null) {
            this.getModel().setValue("bsed", bsed);
            this.getView().updateView("bsed");
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // A null or failed result ends here, so the dialog stays open and nothing is returned to
        // the caller.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (args.getOperateKey()) {
            case "do_changesinsurstatus" :
                // 更改状态，这里只传递3个值
                String sinsurStatus = this.getModel().getDataEntity().getString("sinsurstatus");
                Date bsed = this.getModel().getDataEntity().getDate("bsed");
                String comment = this.getModel().getDataEntity().getString("comment");
                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put("sinsurstatus", sinsurStatus);
                // The date is sent as a string formatted by HRDateTimeUtils rather than as a Date,
                // so the receiving form gets text it must parse to use as a date.
                returnData.put("bsed", HRDateTimeUtils.format(bsed));
                returnData.put("comment", comment);
                this.getView().returnDataToParent(returnData);
                // Closing right after returnDataToParent delivers the three-value map to the
                // parent when this dialog closes.
                this.getView().close();
                break;
            default :
                break;
        }
    }
}
