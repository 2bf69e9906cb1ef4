package kd.sit.hcsi.business.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * 社保计算服务：社保任务的审核、反审核（审核任务内的计算明细）及其结果展示。
 */
public class SocialInsuranceCalService {
    /** Closed (shut down) value of a task's taskstatus. */
    public static final String TASK_STATUS_CLOSED = "4";
    private static final int BATCH_SIZE = 500;
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");
    private static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");

    /**
     * Audits (or unaudits) the calculated details of the tasks in batches: a detail is audited when calculated and not
     * audited yet, unaudited when audited and not pushed to payroll. The outcome goes to the user's cache
     * openResultWindowsParam_&lt;userId&gt; for the progress page, whose closing (audit_progress_callback_id) shows it.
     * A shut-down task refuses the whole operation. The tasks' locks of the operation are released.
     */
    public void auditOrUnauditInSinsurTask(List<Long> taskIds, IFormView view, SocialOperationEnum op, String recordId) {
        String opKey = op.getOperationKey();
        try {
            if (checkTaskIfShotDown(view, taskIds, op.getOperationName())) {
                return;
            }
            boolean audit = SocialOperationEnum.OP_AUDIT == op;
            ISITAppCache cache = SITAppCache.get("openResultWindowsParam_" + RequestContext.get().getCurrUserId());
            DynamicObject[] details = CAL_PERSON_HELPER.load("id,status,calstatus,pushstatus,sinsurfilev.number",
                new QFilter[]{new QFilter("sinsurtask", "in", taskIds)});
            List<String> batchIds = new ArrayList<>();
            int failNum = 0;
            for (int from = 0; from < details.length; from += BATCH_SIZE) {
                String batchId = recordId + "_" + batchIds.size();
                List<String> messages = new ArrayList<>();
                for (int i = from; i < Math.min(details.length, from + BATCH_SIZE); i++) {
                    String error = auditOne(details[i], audit);
                    if (error != null) {
                        messages.add(error);
                        failNum++;
                    }
                }
                CAL_PERSON_HELPER.save(details);
                cache.put(batchId, messages);
                batchIds.add(batchId);
            }
            cache.put("batchIds", batchIds);
            cache.put("failNum", failNum);
            cache.put("fileNum", details.length);
            cache.put("opKey", opKey);
            FormShowParameter progress = new FormShowParameter();
            progress.setFormId("hcsi_opprogress");
            progress.getOpenStyle().setShowType(ShowType.Modal);
            progress.setCustomParam("recordId", recordId);
            progress.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList",
                "audit_progress_callback_id"));
            view.showForm(progress);
        } finally {
            for (Long taskId : taskIds) {
                MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), opKey);
            }
        }
    }

    /** Changes the status of one detail; the reason when it cannot. */
    private static String auditOne(DynamicObject detail, boolean audit) {
        String number = detail.getString("sinsurfilev.number");
        if (audit) {
            if (!"2".equals(detail.getString("calstatus")) || "C".equals(detail.getString("status"))) {
                return ResManager.loadKDString("社保明细{0}不是已计算未审核的数据，不能审核。", "SocialInsuranceCalService_0",
                    "sit-hcsi-business", number);
            }
            detail.set("status", "C");
        } else {
            if (!"C".equals(detail.getString("status")) || "pushed".equals(detail.getString("pushstatus"))) {
                return ResManager.loadKDString("社保明细{0}不是已审核未推送的数据，不能反审核。", "SocialInsuranceCalService_1",
                    "sit-hcsi-business", number);
            }
            detail.set("status", "A");
        }
        return null;
    }

    /** True, with an error shown, when any of the tasks is shut down (closed). */
    public boolean checkTaskIfShotDown(IFormView view, List<Long> taskIds, String opName) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject task : TASK_HELPER.queryOriginalCollection("number", new QFilter[]{
            new QFilter("id", "in", taskIds), new QFilter("taskstatus", "=", TASK_STATUS_CLOSED)})) {
            numbers.add(task.getString("number"));
        }
        if (numbers.isEmpty()) {
            return false;
        }
        view.showErrorNotification(ResManager.loadKDString("社保任务{0}已关闭，不能{1}。", "SocialInsuranceCalService_2",
            "sit-hcsi-business", String.join("、", numbers), opName));
        return true;
    }

    /** Shows the outcome of a batch operation: success, or the messages with the counts. */
    public void openResultWindows(IFormView view, List<String> errMsgs, String opKey, int fileNum, int failNum) {
        String opName = MutexServiceHelper.getOperateName("hcsi_sinsurtask", opKey);
        if (failNum == 0 && errMsgs.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("{0}成功", "SocialInsuranceCalService_3",
                "sit-hcsi-business", opName));
            return;
        }
        String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，{1}成功{2}条，失败{3}条",
            "SocialInsuranceCalService_4", "sit-hcsi-business"), fileNum, opName, fileNum - failNum, failNum);
        view.showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, errMsgs));
    }
}
