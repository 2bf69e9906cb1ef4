/*
 * Progress dialog for one base calculation record: it shows total, pending, success and fail
 * counts, elapsed time and a percentage, all read afresh from the record each time. The record id
 * arrives as the recordId custom parameter. beforeBindData fills the labels once, afterBindData
 * starts the progress bar, and each onProgress tick reloads the record and recomputes. Once the
 * finished count reaches the total, the bar stops, the finish panel and buttons appear and the
 * parent list is refreshed. Closing early hands tracking to a floating background task card, and
 * the open button jumps to the record's detail list.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.business.calstep.CalStepHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * 基数计算进度插件
 *
 */
public final class BaseCalProgressPlugin extends SITBaseFormPlugin implements ProgresssListener {

    private static final Log log = LogFactory.getLog(BaseCalProgressPlugin.class);

    private static final String KEY_TOTALLABEL = "totallabel";
    private static final String WAIT = "wait";//待计算数量
    private static final String SUCCESS = "success";//成功数量
    private static final String FAIL = "fail";//失败数量
    private static final String KEY_PANEL_FINISH = "panelfinish";//计算完成pannel
    private static final String PROGRESS_NUM_LABEL = "progressnumlabel";//进度条百分比
    private static final String KEY_PROGRESSBARAP = "progressbarap";//进度条
    private static final String BTN_OK = "btnok";
    private static final String BTN_OPEN = "btnopen";
    private static final String BTN_CLOSE = "btnclose";
    private static final String KEY_PANEL_HANDLING = "panelhandling";
    private static final String KEY_TIMELABEL = "timelabel";
    private static final String KEY_RECORDID = "recordId";

    @Override
    public void initialize() {
        super.initialize();
        // Registering here makes the progress bar call onProgress on this plugin on every tick
        // after start().
        ProgressBar progress = this.getControl(KEY_PROGRESSBARAP);
        progress.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This listener routes the open button to click(); without it the detail list cannot be
        // opened from this dialog.
        Button btn = this.getView().getControl(BTN_OPEN);
        btn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // The finish panel and the close and open buttons start hidden; setStopProgressFormInfo
        // reveals them when the calculation ends.
        this.getView().setVisible(Boolean.FALSE, KEY_PANEL_FINISH, BTN_CLOSE, BTN_OPEN);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        DynamicObject record = getRecord();
        setFormInfo(record, null);
    }

    @Override
    public void afterBindData(EventObject event) {
        // The bar starts only once data is bound; from then on, its ticks drive every later update
        // through onProgress.
        startTask();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        // Only events from the progress bar itself refresh the form; events from any other source
        // are ignored.
        if (SITStringUtils.equals(progressKey, KEY_PROGRESSBARAP)) {
            DynamicObject record = getRecord();

            setFormInfo(record, progressEvent);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        DynamicObject record = getRecord();
        if (record != null) {
            // Without an sch_taskid parameter, closing creates and shows a sit_hcsi_basecal
            // background task card carrying the record id, but only when both a parent view and a
            // main view exist. With the parameter present, that task is confirmed as COMPLETED
            // instead. A missing record skips both paths.
            String floatingTaskId = this.getView().getFormShowParameter().getCustomParam("sch_taskid");
            Map<String, Object> params = new HashMap<>(16);
            params.put(KEY_RECORDID, record.getLong("id"));
            if (SITStringUtils.isEmpty(floatingTaskId)) {
                IFormView parentView = this.getView().getParentView();
                IFormView mainView = this.getView().getMainView();
                if (parentView != null && mainView != null) {
                    // 创建悬浮任务卡片
                    HRBackgroundTaskHelper instance = HRBackgroundTaskHelper.getInstance();
                    String ballName = ResManager.loadKDString("基数计算{0}",
                            "BaseCalProgressPlugin_0", "sit-hcsi-formplugin", record.getString("number"));

                    String bgTaskId = instance.createBaskgroundTask(
                            "sit_hcsi_basecal", ballName, true,
                            mainView.getPageId(), parentView.getPageId(), params);

                    instance.showBaskgroundTask(bgTaskId);
                }
            } else if (SITStringUtils.isNotEmpty(floatingTaskId)) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId, "COMPLETED");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            if (BTN_OPEN.equals(btn.getKey())) {
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("hcsi_basecaldet");
                listShowParameter.setFormId("bos_list");
                //设置明细页打开方式 新增tab
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // A missing recordId parameter becomes 0, so the detail filter then looks for
                // basecalrec.id equal to 0.
                Long recordId = formShowParameter.getCustomParam(KEY_RECORDID) == null ? 0L : Long.parseLong(formShowParameter.getCustomParam(KEY_RECORDID).toString());
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(new QFilter("basecalrec.id", "=", recordId));
                listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                // The page id joins the parent page id, an underscore and the record id, so
                // opening the same record again produces the same page id.
                listShowParameter.setPageId(this.getView().getParentView().getPageId() + "_" + recordId);
                CalStepHelper.setPageDrawer(this.getView().getParentView(), listShowParameter);
                this.getView().getParentView().showForm(listShowParameter);
                // Sends the parent's queued actions, including the showForm just issued, before
                // this dialog closes.
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            }
        }
    }

    /**
     * 开始任务
     */
    private void startTask() {
        try {
            ProgressBar progressBar = this.getControl(KEY_PROGRESSBARAP);
            progressBar.start();
        } catch (Exception ex) {
            log.error("BaseCalProgressPlugin.startTask error", ex);
            // Any failure to start the bar is logged and rethrown as a business exception with an
            // empty error code and the original message.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));

        }
    }

    /**
     * 获取计算总记录
     */
    private DynamicObject getRecord() {
        // The recordId parameter must be a Long. The record is queried on every call,
        // so each tick sees the current counts.
        Long recordId = this.getView().getFormShowParameter().getCustomParam(KEY_RECORDID);
        return BaseCalHelper.queryRecord(recordId);
    }

    /**
     * 停止进度条，切换完成界面并刷新父页面
     */
    private void stopProgress() {
        setStopProgressFormInfo();

        ProgressBar bar = this.getControl(KEY_PROGRESSBARAP);
        // Forces the bar to 100 before stopping, so it ends full even when the last tick reported
        // less.
        bar.setPercent(100);
        bar.stop();

        updateParentView();
    }

    private void setStopProgressFormInfo() {
        this.getView().setVisible(Boolean.FALSE, BTN_OK, KEY_PANEL_HANDLING);
        this.getView().setVisible(Boolean.TRUE, BTN_CLOSE, KEY_PANEL_FINISH, BTN_OPEN);
    }

    private void setFormInfo(DynamicObject record, ProgressEvent progressEvent) {
        int total = 0;
        int success = 0;
        int fail = 0;
        Date startTime = new Date();
        Date endTime = new Date();
        // Counts come from sinsurfiletotal, caltotal and fail. With no record, all counts stay 0
        // and both times default to now.
        if (record != null) {
            total = record.getInt("sinsurfiletotal");
            success = record.getInt("caltotal");
            fail = record.getInt("fail");
            startTime = record.getDate("starttime");
            endTime = record.getDate("endtime");
        } else {
            // 无记录也要停止
            if (progressEvent != null) {
                // Without a record, the bar is stopped only during a tick, not during the first
                // fill from beforeBindData, which passes no event.
                stopProgress();
            }
        }

        int finish = success + fail;
        int wait = total - finish;
        // Clamped so that more finished than total, for example total 10 with finish 12, shows 0
        // pending rather than -2.
        if (wait < 0) {
            wait = 0;
        }

        // 总数量
        Label totalLabel = this.getControl(KEY_TOTALLABEL);
        totalLabel.setText(String.valueOf(total));
        // 待计算数量
        Label labelWait = this.getView().getControl(WAIT);
        labelWait.setText(String.valueOf(wait));
        // 成功数量
        Label labelSuccess = this.getView().getControl(SUCCESS);
        labelSuccess.setText(String.valueOf(success));
        // 失败数量
        Label labelFail = this.getView().getControl(FAIL);
        labelFail.setText(String.valueOf(fail));
        // 已耗时label
        Label labelTime = this.getView().getControl(KEY_TIMELABEL);
        startTime = startTime == null ? new Date() : startTime;
        // A null end time becomes now, so a calculation still running shows the time elapsed so
        // far.
        endTime = endTime == null ? new Date() : endTime;
        String consumeTime = SITDateTimeUtils.getConsumeTime(startTime, endTime);

        String msg = MessageFormat.format(ResManager.loadKDString("已耗时{0}", "LoadingCalculationPlugin_0", "sit-hcsi-formplugin"), consumeTime);
        labelTime.setText(msg);
        // 进度数量
        int percentage = 0;
        Label labelPercentage = this.getView().getControl(PROGRESS_NUM_LABEL);
        if (total > 0) {
            // Divides at scale 2 with rounding mode ROUND_DOWN, then multiplies by 100. Finish 7
            // of total 9 gives 0.77 and so 77; 199 of 200 gives 0.99 and so 99. The result
            // reaches 100 only when finish is at least total. With total 0 the label is left
            // unchanged and percentage stays 0.
            percentage = new BigDecimal(String.valueOf(finish)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
            labelPercentage.setText(String.valueOf(percentage));
        }

        // stopProgress runs on every fill that reaches 100, including the first fill from
        // beforeBindData.
        if (percentage >= 100) {
            stopProgress();

        }
        if (progressEvent != null) {
            // Reports the computed percentage back to the bar as its displayed value.
            progressEvent.setProgress(percentage);
        }
    }

    private void updateParentView() {
        // 更新主界面
        IFormView parentView = this.getView().getParentView();
        // Runs only when a parent view exists; sendFormAction pushes the queued refresh to the
        // parent page.
        if (parentView != null) {
            // 刷新列表
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }
}
