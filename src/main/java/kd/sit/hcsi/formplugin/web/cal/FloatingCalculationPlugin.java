/*
 * Background task click handler that opens the hcsi_loadingcalculation progress page as a modal,
 * both while the task runs and once it ends, unless a progress page already exists.
 */
package kd.sit.hcsi.formplugin.web.cal;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public class FloatingCalculationPlugin extends AbstractBizTaskClick {

    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        showProgressForm(parentView, false);
    }

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showProgressForm(parentView, true);
    }

    /**
     * The page receives the job's parameters, calType from the parent view's page cache, and
     * isTaskEnd as a string. After it is shown, the main view is sent the pending form action and
     * the new page id is stored as the progress page.
     */
    private void showProgressForm(IFormView view, boolean isTaskEnd) {
        if (isExistProgressForm()) {
            return;
        }
        // 打开计算进度页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_loadingcalculation");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(getJobFormInfo().getParams());
        showParameter.setCustomParam("calType", view.getPageCache().get("calType"));
        if (isTaskEnd) {
            showParameter.setCustomParam("isTaskEnd", "true");
        } else {
            showParameter.setCustomParam("isTaskEnd", "false");
        }
        view.showForm(showParameter);
        getMainView().sendFormAction(view);
        setProgressPageId(showParameter.getPageId());
    }
}
