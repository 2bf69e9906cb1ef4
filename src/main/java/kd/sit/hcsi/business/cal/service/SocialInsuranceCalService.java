package kd.sit.hcsi.business.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;

/**
 * 社保计算服务。
 * <p>
 * The calculation of a run (keyed by its cache uuid), for each task (hcsi_sinsurtask) and each insured file
 * (hcsi_sinsurfile) handed in: for every insurance item of the file's standard (sitbs_sinsurstd, entry rows
 * insuranceitem + rate) whose welfare type is calculated, the amount is the file's payment base of that welfare type
 * (the current version of hcsi_sibase, the field the item's insurtypeattr names: paybaseofemployee or paybaseofcompany)
 * times the rate, to cents. A calculated file becomes an hcsi_calperson row (calstatus "2", with the file's number,
 * name and employee number) with one entry row per item (insuranceitem, itemvalue); a file that cannot be calculated
 * becomes a detail (hcsi_sinsurgendetail) of the task's generation record
 * (hcsi_sinsurgenrecord). The progress is published as a CalTaskProgressInfoDTO under "CalTaskProgress_" + uuid in
 * the SITAppCache of the uuid, with calType and the generation record ids (reportIds), and on a floating background
 * card (floatingTaskId) that reopens the progress page. At the end the tasks' locks
 * of the operation that started the run (by calType: "2" launch, "5" person recalculation, else update) are released.
 * <p>
 * 社保任务的审核、反审核（审核任务内的计算明细）及其结果展示。
 */
public class SocialInsuranceCalService {
    public static final String CAL_STATUS_CALCULATED = "2";
    public static final String FLOATING_TASK_TYPE = "sit_hcsi_socialcal";
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");
    private static final HRBaseServiceHelper FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");
    private static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");
    private static final HRBaseServiceHelper GEN_RECORD_HELPER = new HRBaseServiceHelper("hcsi_sinsurgenrecord");
    private static final HRBaseServiceHelper ITEM_HELPER = new HRBaseServiceHelper("sitbs_insuranceitem");
    private static final HRBaseServiceHelper GEN_DETAIL_HELPER = new HRBaseServiceHelper("hcsi_sinsurgendetail");

    /**
     * Calculates the files of each task, publishing the progress under the uuid.
     *
     * @param taskFiles task id to the ids of the insured files to calculate in it
     * @param welfareTypeIds the welfare types to calculate; null: those the task holds (mulwelfaretype)
     */
    public void calculate(String cacheUUID, String calType, Map<Long, Collection<Long>> taskFiles,
            Collection<Long> welfareTypeIds) {
        ISITAppCache appCache = SITAppCache.get(cacheUUID);
        String progressKey = "CalTaskProgress_" + cacheUUID;
        CalTaskProgressInfoDTO progress = new CalTaskProgressInfoDTO();
        progress.setStatus(1);
        progress.setTaskNum(taskFiles.size());
        progress.setTotal(taskFiles.values().stream().mapToInt(Collection::size).sum());
        progress.setStartTime(new Date());
        appCache.put("calType", calType);
        appCache.put(progressKey, progress);
        appCache.put("floatingTaskId", createFloatingTask(cacheUUID));
        List<Long> reportIds = new ArrayList<>();
        for (Map.Entry<Long, Collection<Long>> entry : taskFiles.entrySet()) {
            DynamicObject task = TASK_HELPER.loadDynamicObject(new QFilter[]{new QFilter("id", "=", entry.getKey())});
            if (task == null) {
                continue;
            }
            Collection<Long> typeIds = welfareTypeIds != null ? welfareTypeIds : taskWelfareTypes(task);
            reportIds.add(calculateTask(task, entry.getValue(), typeIds, progress, appCache, progressKey));
            appCache.put("reportIds", reportIds);
        }
        progress.setStatus(2);
        progress.setEndTime(new Date());
        appCache.put(progressKey, progress);
        String opKey = "2".equals(calType) ? "donothing_launchcal"
            : "5".equals(calType) ? "donothing_calpersonrecal" : "donothing_updatecal";
        for (Long taskId : taskFiles.keySet()) {
            MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), opKey);
        }
    }

    /**
     * The floating card of the run on the page that started it: a background task of type sit_hcsi_socialcal whose
     * params hold the recordId (the uuid) that the card's progress page reads.
     */
    private static String createFloatingTask(String cacheUUID) {
        String pageId = HRAppCache.get("socialCalParam_" + cacheUUID).get("pageId", String.class);
        Map<String, Object> params = new HashMap<>();
        params.put("recordId", cacheUUID);
        return HRBackgroundTaskHelper.getInstance().createBaskgroundTask(FLOATING_TASK_TYPE,
            ResManager.loadKDString("社保计算", "SocialInsuranceCalService_0", "sit-hcsi-business"), true, pageId, pageId, params);
    }

    private static Set<Long> taskWelfareTypes(DynamicObject task) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : task.getDynamicObjectCollection("mulwelfaretype")) {
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids;
    }

    /** Calculates one task's files; returns the id of the generation record written for it. */
    private long calculateTask(DynamicObject task, Collection<Long> fileIds, Collection<Long> welfareTypeIds,
            CalTaskProgressInfoDTO progress, ISITAppCache appCache, String progressKey) {
        long taskId = task.getLong("id");
        DynamicObject record = GEN_RECORD_HELPER.generateEmptyDynamicObject();
        record.set("sinsurtask", taskId);
        record.set("starttime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        GEN_RECORD_HELPER.save(new DynamicObject[]{record});
        // a file calculated again replaces its earlier result in the task
        CAL_PERSON_HELPER.deleteByFilter(new QFilter[]{new QFilter("sinsurtask", "=", taskId),
            new QFilter("sinsurfile", "in", fileIds)});
        int success = 0;
        int fail = 0;
        for (DynamicObject file : FILE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", fileIds)})) {
            List<String> errors = new ArrayList<>();
            DynamicObject calPerson = calculatePerson(task, file, welfareTypeIds, errors);
            if (errors.isEmpty()) {
                CAL_PERSON_HELPER.save(new DynamicObject[]{calPerson});
                success++;
                progress.setSuccess(progress.getSuccess() + 1);
            } else {
                for (String error : errors) {
                    DynamicObject detail = GEN_DETAIL_HELPER.generateEmptyDynamicObject();
                    detail.set("sinsurgenrecord", record.getLong("id"));
                    detail.set("sinsurtask", taskId);
                    detail.set("sinsurfile", file.getLong("id"));
                    detail.set("errmsg", error);
                    GEN_DETAIL_HELPER.save(new DynamicObject[]{detail});
                }
                fail++;
                progress.setFail(progress.getFail() + 1);
            }
            appCache.put(progressKey, progress);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(appCache.get("floatingTaskId", String.class),
                (progress.getSuccess() + progress.getFail()) * 100 / Math.max(1, progress.getTotal()), "", null);
        }
        record.set("endtime", new Date());
        record.set("totalcount", success + fail);
        record.set("successcount", success);
        record.set("failcount", fail);
        GEN_RECORD_HELPER.save(new DynamicObject[]{record});
        task.set("calstatus", CAL_STATUS_CALCULATED);
        TASK_HELPER.save(new DynamicObject[]{task});
        return record.getLong("id");
    }

    /** The calculation person of a file in a task, or the reasons it cannot be calculated (added to errors). */
    private DynamicObject calculatePerson(DynamicObject task, DynamicObject file, Collection<Long> welfareTypeIds,
            List<String> errors) {
        DynamicObject calPerson = CAL_PERSON_HELPER.generateEmptyDynamicObject();
        DynamicObject standard = calculateItems(file, currentBases(file.getLong("id"), null), welfareTypeIds,
            calPerson.getDynamicObjectCollection("entryentity"), errors);
        if (standard == null) {
            return null;
        }
        long fileId = file.getLong("id");
        calPerson.set("sinsurtask", task.getLong("id"));
        calPerson.set("sinsurperiod", task.getLong("sinsurperiod.id"));
        calPerson.set("welfarepayer", task.getLong("welfarepayer.id"));
        calPerson.set("org", task.getLong("org.id"));
        calPerson.set("sinsurfile", fileId);
        calPerson.set("sinsurfilev", fileId);
        calPerson.set("filenumberdb", file.getString("number"));
        calPerson.set("namedb", file.getString("name"));
        calPerson.set("empnumberdb", file.getString("employee.empnumber"));
        calPerson.set("sinsurstd", standard.getLong("id"));
        calPerson.set("sinsurstdv", standard.getLong("id"));
        calPerson.set("calstatus", CAL_STATUS_CALCULATED);
        calPerson.set("pushstatus", "notpush");
        calPerson.set("status", "A");
        return calPerson;
    }

    /**
     * The file's current-version payment bases by welfare type; with a period, only those whose start and end dates
     * cover it.
     */
    public static Map<Long, DynamicObject> currentBases(long fileId, DynamicObject period) {
        Map<Long, DynamicObject> bases = new HashMap<>();
        for (DynamicObject base : SIBaseHelper.getsIBases(fileId)) {
            Date start = base.getDate("startdate");
            Date end = base.getDate("enddate");
            if (period == null || (start == null || !start.after(period.getDate("startdate")))
                    && (end == null || !end.before(period.getDate("enddate")))) {
                bases.put(base.getLong("welfaretype.id"), base);
            }
        }
        return bases;
    }

    /**
     * Adds to items (insuranceitem, itemvalue) each insurance item of the file's standard whose welfare type is
     * calculated: the base of that type (the field the item's insurtypeattr names) times the item's rate, to cents.
     * Returns the standard, or null when the file has none; the reasons the file cannot be calculated go to errors.
     */
    public static DynamicObject calculateItems(DynamicObject file, Map<Long, DynamicObject> bases,
            Collection<Long> welfareTypeIds, DynamicObjectCollection items, List<String> errors) {
        String fileNumber = file.getString("number");
        DynamicObject standard = file.getDynamicObject("sinsurstd");
        if (standard == null) {
            errors.add(HCSIErrInfoEnum.CAL_FILE_NO_STANDARD.getErrInfo(fileNumber));
            return null;
        }
        for (DynamicObject stdEntry : standard.getDynamicObjectCollection("entryentity")) {
            DynamicObject item = ITEM_HELPER.loadDynamicObject(new QFilter[]{new QFilter("id", "=", stdEntry.getLong("insuranceitem"))});
            if (item == null) {
                continue;
            }
            long welfareTypeId = item.getLong("welfaretype.id");
            if (!welfareTypeIds.contains(welfareTypeId)) {
                continue;
            }
            DynamicObject base = bases.get(welfareTypeId);
            if (base == null) {
                String typeName = item.getString("welfaretype.name");
                String error = HCSIErrInfoEnum.CAL_FILE_NO_BASE.getErrInfo(fileNumber, typeName == null ? welfareTypeId : typeName);
                if (!errors.contains(error)) {
                    errors.add(error);
                }
                continue;
            }
            BigDecimal amount = base.getBigDecimal(item.getString("insurtypeattr")).multiply(stdEntry.getBigDecimal("rate"))
                .setScale(2, RoundingMode.HALF_UP);
            DynamicObject row = items.addNew();
            row.set("insuranceitem", item.getLong("id"));
            row.set("itemvalue", amount);
        }
        return standard;
    }

    /** Closed (shut down) value of a task's taskstatus. */
    public static final String TASK_STATUS_CLOSED = "4";
    private static final int BATCH_SIZE = 500;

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
