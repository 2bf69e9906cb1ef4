/*
 * Shows a progress page for a social insurance calculation or repay task. On every progress-bar
 * tick it reads a CalTaskProgressInfoDTO from a per-record application cache. The recordId custom
 * parameter names both that cache and the progress entry inside it, so every read depends on the
 * opener passing it. Binding fills the counters once, then either starts the bar or, when
 * isTaskEnd is "true", jumps straight to the finished layout. Each tick refreshes the wait,
 * success and fail counts, the elapsed time and the percentage. When the task ends, the bar stops,
 * the close and failure buttons appear and the parent view is refreshed. Closing the page either
 * hands an unfinished task to the background task helper or confirms a completed one and clears
 * the cache.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.repay.SinSurRePayDetServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang.StringUtils;

public final class LoadingCalculationFormPlugin extends AbstractBasePlugIn implements ProgresssListener {

    // 福利支付人标签
    private static final String KEY_WELFAREPAYER_LABEL = "welfarepayerlabel";
    // 待处理标签
    private static final String WAIT = "wait";
    // 成功标签
    private static final String SUCCESS = "success";
    // 失败标签
    private static final String FAIL = "fail";
    private static final String KEY_PANEL_FINISH = "panelfinish";
    // 进度条完成百分比标签
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";
    // 进度条
    private static final String KEY_PROGRESSBARAP = "progressbarap";
    /*
     * 失败详情弹出页面尺寸
     */
    private static final String WIDTH = "960px";
    private static final String HEIGHT = "580px";
    private static final String BILL_FORM_ID = "hcsi_sinsurgendetailf7";
    private static final String BILL_LIST_F7 = "hcsi_sinsurgendetaillist";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String KEY_PANEL_HANDLING = "panelhandling";
    private static final String KEY_TIMELABEL = "timelabel";
    public static final String KEY_RECORDID = "recordId";
    /**
     * Formatted with the record id to form the progress entry's cache key; for record id "123" the
     * key is "CalTaskProgress_123".
     */
    private static final String KEY_CAL_TASK_PROGRESS = "CalTaskProgress_%s";
    /**
     * Compared with the calType custom parameter to switch between repay mode and normal
     * calculation mode, which show different labels and failure-detail lists.
     */
    public static final String CAL_TYPE_REPAY = "repay";
    public static final String KEY_CAL_TYPE = "calType";

    // 无需补缴标签
    private static final String NO_NEED_REPAY = "noneedrepay";
    // 无需补缴人数标签
    private static final String NO_NEED_REPAY_COUNT = "noneedrepaycount";


    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progress = this.getControl(KEY_PROGRESSBARAP);
        // Registering this plugin as listener is what makes onProgress run on each tick once
        // startTask starts the bar.
        progress.addProgressListener(this);

        // 按钮添加监听
        Button btnViewLaunchFail = this.getControl("btn_viewlaunchfail");
        btnViewLaunchFail.addClickListener(this);

        Button btnViewCalFail = this.getControl("btn_viewcalfail");
        btnViewCalFail.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // 设置按钮初始状态，完成面板、“关闭”按钮及查看失败按钮设置为不可见
        this.getView().setVisible(false, KEY_PANEL_FINISH, BTN_CANCEL, "btn_viewlaunchfail", "btn_viewcalfail");

        // 补缴模式隐藏 flexpanelap2，否则隐藏无需补缴标签
        if (isRepayMode()) {
            this.getView().setVisible(false, "flexpanelap2");
        } else {
            this.getView().setVisible(false, NO_NEED_REPAY, NO_NEED_REPAY_COUNT);

        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        CalTaskProgressInfoDTO calTaskProgressInfoDTO = this.getCalTaskProgressInfoDTO();
        // A null event means setFormInfo only fills the labels here and can never stop a bar. With
        // no cached DTO yet, the defaults (status 2, all counts 0) make the percentage label read
        // 100.
        this.setFormInfo(calTaskProgressInfoDTO, null);
    }


    @Override
    public void afterBindData(EventObject event) {
        // 任务是否已经结束
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            ProgressBar progressBar = this.getControl(KEY_PROGRESSBARAP);
            progressBar.setPercent(100);
            CalTaskProgressInfoDTO calTaskProgressInfoDTO = getCalTaskProgressInfoDTO();
            int fail = 0;
            if (calTaskProgressInfoDTO != null) {
                fail = calTaskProgressInfoDTO.getFail();
            }
            // Because isTaskEnd is "true", setFormInfo returns early after writing "100" to the
            // percentage label and refreshing the parent view.
            this.setFormInfo(calTaskProgressInfoDTO, null);
            this.setStopProgressFormInfo(fail);
            return;
        }
        this.startTask();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control)progressEvent.getSource();
        String progressKey = control.getKey();
        // Only ticks from this form's own progress bar drive a refresh.
        if (SITStringUtils.equals(progressKey, KEY_PROGRESSBARAP)) {
            CalTaskProgressInfoDTO calTaskProgressInfoDTO = this.getCalTaskProgressInfoDTO();
            this.setFormInfo(calTaskProgressInfoDTO, progressEvent);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control itemControl = (Control)evt.getSource();
        String itemKey = itemControl.getKey();
        switch (itemKey) {
            case "btn_viewlaunchfail":
                // 获取原有的缓存
                IHRAppCache taskAppCache = HRAppCache
                    .get("socialCalParam_" + getView().getFormShowParameter().getCustomParam(KEY_RECORDID));
                String recordId = this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
                // calType "2" selects the launch-calculation message text; any other value,
                // including null, selects the update-persons-and-calculate text.
                String operateName =
                    "2".equals(getAppCacheByRecordId().get(KEY_CAL_TYPE, String.class)) ? HCSIErrInfoEnum.LAUNCH_CAL.getErrInfo()
                        : HCSIErrInfoEnum.UPDATE_PERSON_AND_CAL.getErrInfo();
                String title = ResManager.loadKDString("共{0}条单据，成功{1}条，失败{2}条", "LoadingCalculationPlugin_2", "sit-hcsi-formplugin", new Object[0]);
                // Counts missing from the cache are formatted by MessageFormat as "null" in the
                // title.
                title = MessageFormat.format(title, taskAppCache.get("totalTaskCount", Integer.class),
                    taskAppCache.get("successTaskCount", Integer.class), taskAppCache.get("failTaskCount", Integer.class));
                new SinSurCalLaunchMsgHelper().showMessage(recordId, operateName, title, this.getView());
                break;
            case "btn_viewcalfail":
                this.showFailDetailForm(this.buildFailDetailShowParam());
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        CalTaskProgressInfoDTO calTaskProgressInfo = this.getCalTaskProgressInfoDTO();
        if (calTaskProgressInfo != null) {
            int status = calTaskProgressInfo.getStatus();
            // Without a floatingTaskId the method returns before any background-task handling, and
            // the cache is left untouched.
            String floatingTaskId = this.getAppCacheByRecordId().get("floatingTaskId", String.class);
            // 如果缓存中没有 floatingTaskId，说明在关闭/退出环节不需要再处理后台任务相关的逻辑
            if (StringUtils.isEmpty(floatingTaskId)) {
                return;
            }
            IFormView mainView = this.getView().getMainView();
            if (mainView != null) {
                // Detaches this progress page from the floating task on the main view before
                // deciding the task's fate.
                HRBackgroundTaskHelper.getInstance().removeProgressPageId(mainView, floatingTaskId);
            }
            Boolean isBackground = this.getView().getFormShowParameter().getCustomParam("isBackground");
            // Status 2 is treated as completed. Any other status is moved to the background only
            // when isBackground was not passed; if isBackground was passed, the task is left as it
            // is.
            if (status != 2) {
                if (isBackground == null) {
                    // 非完成状态且未传入 isBackground 时，走转后台逻辑
                    HRBackgroundTaskHelper.getInstance().showBaskgroundTask(floatingTaskId);
                }
            } else {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId, "COMPLETED");
                // The record's cache is cleared only after a completed task is confirmed, so an
                // unfinished task keeps its progress data for later reads.
                this.getAppCacheByRecordId().clear();
            }
        }
    }

    /**
     * 启动进度条
     */
    private void startTask() {
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBARAP);
        progressBar.start();
    }

    private CalTaskProgressInfoDTO getCalTaskProgressInfoDTO() {
        String recordId = this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
        ISITAppCache appCache = SITAppCache.get(recordId);
        // Returns null when no progress entry is cached yet; every caller checks for null before
        // reading fields.
        return appCache.get(String.format(Locale.ROOT, KEY_CAL_TASK_PROGRESS, recordId), CalTaskProgressInfoDTO.class);
    }

    private ISITAppCache getAppCacheByRecordId() {
        String recordId = this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
        return SITAppCache.get(recordId);
    }

    /**
     * 是否为补缴模式
     */
    private boolean isRepayMode() {
        return CAL_TYPE_REPAY.equals(this.getView().getFormShowParameter().getCustomParam(KEY_CAL_TYPE));
    }

    /**
     * 构建失败详情弹框
     */
    private ListShowParameter buildFailDetailShowParam() {
        if (isRepayMode()) {
            String repayRecordId = this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
            // The record id must be a numeric string here, or Long.valueOf throws
            // NumberFormatException. The repay helper builds the whole list parameter itself.
            return SinSurRePayDetServiceHelper.getSinsurGenDetailForm(Long.valueOf(repayRecordId));
        } else {
            ISITAppCache appCache = this.getAppCacheByRecordId();
            // The generation-record ids stored in the cache restrict the detail list, which is
            // sorted by generation record in ascending order.
            List<Long> reportIds = appCache.get("reportIds", List.class);
            QFilter qFilter = new QFilter("sinsurgenrecord", "in", reportIds);
            ListShowParameter showParam = ShowFormHelper.createShowListForm(BILL_FORM_ID, true);
            showParam.setBillFormId(BILL_FORM_ID);
            showParam.setFormId(BILL_LIST_F7);
            showParam.getListFilterParameter().getQFilters().add(qFilter);
            showParam.getListFilterParameter().setOrderBy("sinsurgenrecord asc");
            return showParam;
        }
    }

    private void showFailDetailForm(ListShowParameter showParam) {
        // Opens the list as a lookup in a modal window of fixed size 960px by 580px, with the
        // title bar hidden and a "失败详情" caption.
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth(WIDTH);
        css.setHeight(HEIGHT);
        showParam.getOpenStyle().setInlineStyleCss(css);
        showParam.setShowTitle(false);
        showParam.setCaption(ResManager.loadKDString("失败详情", "LoadingCalculationPlugin_1", "sit-hcsi-formplugin", new Object[0]));
        showParam.setHasRight(true);
        showParam.setLookUp(true);
        this.getView().showForm(showParam);
    }


    /**
     * The finished layout is set before the bar is stopped, and the parent is refreshed last so it
     * sees the final state.
     */
    private void stopProgress(int fail, ProgressEvent progressEvent) {
        // 设置完成信息
        this.setStopProgressFormInfo(fail);
        ProgressBar bar = (ProgressBar)progressEvent.getSource();
        bar.stop();
        this.updateParentView();
    }

    // 设置结束信息
    private void setStopProgressFormInfo(int fail) {
        this.getView().setVisible(Boolean.FALSE, BTN_OK, KEY_PANEL_HANDLING);
        this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, KEY_PANEL_FINISH);
        // 如果计算失败的数量大于0，显示失败按钮
        if (fail > 0) {
            // Only the calculation-failure button depends on the fail count; the launch-warning
            // button depends on stored messages instead.
            this.getView().setVisible(Boolean.TRUE, "btn_viewcalfail");
        }
        // 校验发起计算的时候是否有警告信息
        if (!this.isRepayMode() && new SinSurCalLaunchMsgHelper().hasMessage((String)this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID))) {
            this.getView().setVisible(Boolean.TRUE, "btn_viewlaunchfail");
        }
        // 后台任务已经结束，将缓存中的 isFinish 设置为 true
        ISITAppCache appCache = getAppCacheByRecordId();
        appCache.put("isFinish", "true");
    }

    // 设置进度信息
    private void setFormInfo(CalTaskProgressInfoDTO progressInfoDTO, ProgressEvent progressEvent) {
        /* 进度条信息 */
        // 总人数
        int total = 0;
        // 成功人数
        int success = 0;
        // 已失败人数
        int fail = 0;
        // 后台任务状态
        int status = 2;
        // 已耗费的开始时间
        Date startTime = new Date();
        // 已耗费的结束时间
        Date endTime = new Date();
        // 福利支付人数量
        int welfareSize = 0;
        // With no cached progress, the defaults describe a finished empty task; during a tick this
        // stops the bar at once with zero failures.
        if (progressInfoDTO != null) {
            status = progressInfoDTO.getStatus();
            total = progressInfoDTO.getTotal();
            success = progressInfoDTO.getSuccess();
            fail = progressInfoDTO.getFail();
            startTime = progressInfoDTO.getStartTime();
            endTime = progressInfoDTO.getEndTime();
            welfareSize = progressInfoDTO.getTaskNum();
        } else {
            if (progressEvent != null) {
                this.stopProgress(0, progressEvent);
            }
        }
        // 已完成的百分比需要包含补缴无需重算的人数
        int finish = success + fail;
        int noNeedRepay = 0;
        if (this.isRepayMode()) {
            noNeedRepay = progressInfoDTO != null ? progressInfoDTO.getNoNeedRepayCount() : 0;
            finish += noNeedRepay;
        }

        // 待处理 = 总数 - 已处理数
        int wait = total - finish;
        // Clamped so the wait label never shows a negative count when the processed count exceeds
        // the total.
        wait = wait < 0 ? 0 : wait;
        // 设置福利支付人标签
        Label labelWelfarePayer = this.getControl(KEY_WELFAREPAYER_LABEL);
        labelWelfarePayer.setText(String.valueOf(welfareSize));

        Label labelWait = this.getView().getControl(WAIT);
        labelWait.setText(String.valueOf(wait));
        Label labelSuccess = this.getView().getControl(SUCCESS);
        labelSuccess.setText(String.valueOf(success));
        Label labelFail = this.getView().getControl(FAIL);
        labelFail.setText(String.valueOf(fail));
        // 补缴无需重算人数
        if (this.isRepayMode()) {
            Label labelNoNeedRepay = this.getView().getControl(NO_NEED_REPAY_COUNT);
            labelNoNeedRepay.setText(String.valueOf(noNeedRepay));
        }
        Label labelTime = this.getView().getControl(KEY_TIMELABEL);
        // 刷新完成状态的时间
        startTime = startTime == null ? new Date() : startTime;
        endTime = endTime == null ? new Date() : endTime;
        String consumeTime = SITDateTimeUtils.getConsumeTime(startTime, endTime);
        String msg = MessageFormat.format(ResManager.loadKDString("已耗时{0}", "LoadingCalculationPlugin_0", "sit-hcsi-formplugin", new Object[0]), consumeTime);
        labelTime.setText(msg);

        int percentage = 0;
        Label labelPercentage = this.getView().getControl(PROGRESS_NUM_LABEL);
        // A finished task short-circuits here, so a tick event, if any, does not get its progress
        // set.
        if ("true".equals(this.getView().getFormShowParameter().getCustomParam("isTaskEnd"))) {
            labelPercentage.setText("100");
            this.updateParentView();
            return;
        }
        // 未开始
        if (status == 0) {
            labelPercentage.setText(String.valueOf(percentage));
            return;
            // 已结束或者（总数和已处理数相等）
        } else if (status == 2 || total == finish) {
            percentage = 100;
            if (progressEvent != null) {
                this.stopProgress(fail, progressEvent);
            }
            labelPercentage.setText(String.valueOf(percentage));
        } else {
            if (total > 0) {
                // Divides to two decimals rounding down, then scales by 100. Example: finish 9 of
                // total 14 gives 0.64, so 64. When total is 0 but finish is positive, the label is
                // left unchanged and the percentage stays 0.
                percentage = new BigDecimal(String.valueOf(finish)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN)
                    .multiply(new BigDecimal("100")).intValue();
                labelPercentage.setText(String.valueOf(percentage));
            }
        }
        if (progressEvent != null) {
            // Feeds the computed percentage back to the bar so the client renders the same value
            // as the label.
            progressEvent.setProgress(percentage);
        }
    }

    /**
     * 更新父视图
     */
    private void updateParentView() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // Runs the parent's refresh operation, then sendFormAction pushes the parent view's
            // pending changes to the client in this response.
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }
}
