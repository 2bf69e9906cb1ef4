/*
 * Opens related pages from an insurance-file list after certain toolbar operations have finished.
 * Each recognised operation key builds its own show parameter. It passes that parameter through
 * CalStepHelper.setPageDrawer together with the current view, then shows the form. An unknown
 * operation key leaves the view unchanged.
 */
package kd.sit.hcsi.formplugin.web.file;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.sitbp.business.calstep.CalStepHelper;

public final class SinsurFileAttachListPlugin extends AbstractListPlugin {

    /**
     * Operation keys compared in afterDoOperation; each one opens a different target page.
     */
    private static final String VIEW_SIN_SUR_BASE = "donothing_viewsibase";
    private static final String GEN_BASE_BY_RULE = "donothing_genbasebyrule";
    private static final String VIEW_BASE_CALRECORD = "donothing_viewbasecalrecord";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, VIEW_SIN_SUR_BASE)) {
            // 打开参保基数列表
            ListShowParameter sIBaseListForm = SIBaseHelper.getSIBaseListForm();
            // The page id is this list's own page id plus a fixed suffix, so a given list view
            // always produces the same id for the insurance base list.
            sIBaseListForm.setPageId(getView().getPageId() + "sIBaseListForm");
            CalStepHelper.setPageDrawer(getView(), sIBaseListForm);
            getView().showForm(sIBaseListForm);
        } else if (HRStringUtils.equals(operateKey, GEN_BASE_BY_RULE)) {
            FormShowParameter showParameter = new FormShowParameter();
            // The hcsi_genbasepre form opens as a modal dialog rather than a tab, so the user
            // finishes with it before returning to the list.
            showParameter.setFormId("hcsi_genbasepre");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CalStepHelper.setPageDrawer(getView(), showParameter);
            getView().showForm(showParameter);
        } else if (HRStringUtils.equals(operateKey, VIEW_BASE_CALRECORD)) {
            // 打开基数计算记录列表
            ListShowParameter showParameter = new ListShowParameter();
            // The hcsi_basecalrec bill list is shown through the generic bos_list form in a new
            // main tab. Its page id is the parent page id plus _basecalrec, so it follows the same
            // fixed-id pattern as the base list above.
            showParameter.setBillFormId("hcsi_basecalrec");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPageId(getView().getPageId() + "_basecalrec");
            CalStepHelper.setPageDrawer(getView(), showParameter);
            getView().showForm(showParameter);
        }

    }
}
