/*
 * Runs a repay calculation in two calls on one instance. initCalculation resolves the files, saves
 * a record and publishes the starting progress. calculate must follow on the same object because
 * it relies on the recordId and fileIds fields. Progress lives in the app cache region named by
 * the record id and is republished after every file. The finally block marks progress and record
 * as finished and copies the counts onto the record.
 */
package kd.sit.hcsi.business.declare.repay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;

/**
 * 补退费计算：对范围内每个社保档案、每个需补缴期间、每个福利类型生成补退费明细（分录 entryentity：
 * 该福利类型各险种项目 insuranceitem 的金额 itemvalue，按社保计算的算法），
 * 或记下不可补退费 / 无需补退费的明细及原因，并在计算记录的缓存中发布进度。
 * <p>
 * 不可补退费：档案在该期间未参保（档案参保起止日期与期间起止日期不相交），或算不出金额（无社保标准、
 * 无覆盖该期间的当前版本缴费基数）。
 * 无需补退费：该档案该期间该福利类型已有补退费明细。
 * 档案有不可补退费项时计为失败，否则有新明细时计为成功，否则计为无需补退费。
 */
public class RePayCalService {
    private static final String SINSUR_FILE = "hcsi_sinsurfile";
    private static final String REPAY_RECORD = "hcsi_sinsurrepayrecord";
    private static final String REPAY_DET = "hcsi_sinsurrepaydet";
    private static final String PERIOD = "sitbs_sinsurperiod";
    /**
     * With the record id appended this forms the cache key: record 42 is stored as
     * CalTaskProgress_42 in the region "42".
     */
    private static final String PROGRESS_KEY = "CalTaskProgress_";

    /** 由 initCalculation 建立的计算记录 */
    private Long recordId;
    /**
     * Replaced by initCalculation; loadFiles reloads the files from it on each use.
     */
    private Set<Long> fileIds = Collections.emptySet();

    /**
     * 按人员范围取可计算的社保档案：当前版本、已审核、当前用户有权限的组织
     *
     * @return 档案id，无则为空集
     */
    public static Set<Long> resolveFileIdsByScope(String personScope, Set<Long> welfarepayerIds, Set<Long> adminorgIds,
            Set<Long> sinsurfileIds, String checkRightAppId) {
        QFilter filter = new QFilter("iscurrentversion", QCP.equals, "1");
        filter.and("status", QCP.equals, "C");
        if ("welfarepayer".equals(personScope)) {
            filter.and("welfarepayer", QCP.in, welfarepayerIds);
        } else if ("adminorg".equals(personScope)) {
            filter.and("empposorgrel.adminorg", QCP.in, adminorgIds);
        } else if ("sinsurfile".equals(personScope)) {
            filter.and("id", QCP.in, sinsurfileIds);
        } else {
            // An unknown or null scope returns an empty set without querying, so the record gets
            // totalcount 0.
            return new HashSet<>();
        }
        SinSurRePayDetServiceHelper.addAuthorFilter(SINSUR_FILE, checkRightAppId, filter);
        // Keeps the query's order and drops any repeated id.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject file : new HRBaseServiceHelper(SINSUR_FILE).query("id", new QFilter[]{filter})) {
            ids.add(file.getLong("id"));
        }
        return ids;
    }

    /**
     * 建立计算记录并发布未开始的进度
     *
     * @return 计算记录id
     */
    public Long initCalculation(RePayCalParam param) {
        // Kept in the field so that calculate processes exactly the files counted here.
        fileIds = resolveFileIdsByScope(param.getPersonScope(), param.getWelfarepayerIds(), param.getAdminorgIds(),
            param.getSinsurfileIds(), param.getCheckRightAppId());
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(REPAY_RECORD);
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        record.set("calsource", param.getCalSource());
        record.set("personscope", param.getPersonScope());
        record.set("payperiod", param.getPayPeriodId());
        record.set("repayreason", param.getRepayReason());
        record.set("repaycalrules", param.getRepayCalRules());
        // "1" while running; calculate's finally sets "2".
        record.set("calstatus", "1");
        record.set("totalcount", fileIds.size());
        record.set("successcount", 0);
        record.set("failcount", 0);
        record.set("noneedrepaycount", 0);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        // The saved id keys the progress cache and is written to every detail's repayrecord.
        recordId = (Long) recordHelper.saveOne(record);

        // taskNum counts distinct payers among the files: five files under two payers give 2.
        Set<Long> payers = new HashSet<>();
        for (DynamicObject file : loadFiles()) {
            payers.add(file.getLong("welfarepayer.id"));
        }
        CalTaskProgressInfoDTO progress = new CalTaskProgressInfoDTO();
        // Status 0 here, 1 once calculate starts, 2 when it ends.
        progress.setStatus(0);
        progress.setTotal(fileIds.size());
        progress.setTaskNum(payers.size());
        progress.setStartTime(new Date());
        publish(progress);
        return recordId;
    }

    /**
     * 计算：生成补退费明细、不可 / 无需补退费明细，更新计算记录与进度
     */
    public void calculate(RePayCalParam param) {
        // Reads back the object published by initCalculation, so the counts accumulate on it.
        CalTaskProgressInfoDTO progress = SITAppCache.get(String.valueOf(recordId))
            .get(PROGRESS_KEY + recordId, CalTaskProgressInfoDTO.class);
        progress.setStatus(1);
        publish(progress);
        try {
            // Periods are loaded once. findPeriod returns null for an id with no row, and
            // insuredIn treats null as insured.
            DynamicObject[] periods = new HRBaseServiceHelper(PERIOD)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, param.getRepayPeriodIds())});
            for (DynamicObject file : loadFiles()) {
                // Per-file flags: a single failure outweighs any created detail.
                boolean failed = false;
                boolean created = false;
                for (Long periodId : param.getRepayPeriodIds()) {
                    DynamicObject period = findPeriod(periods, periodId);
                    for (Long welfareTypeId : param.getWelfareTypeIds()) {
                        // The insured check does not depend on welfare type, so an uninsured
                        // period yields one not-repayable row per welfare type.
                        if (!insuredIn(file, period)) {
                            saveGenDetail(file, periodId, welfareTypeId, "0",
                                ResManager.loadKDString("该期间未参保，不可补退费。", "RePayCalService_0", "sit-hcsi-business"));
                            failed = true;
                        } else if (hasRepayDetail(file, periodId, welfareTypeId)) {
                            saveGenDetail(file, periodId, welfareTypeId, "1",
                                ResManager.loadKDString("该期间已有补退费明细，无需补退费。", "RePayCalService_1", "sit-hcsi-business"));
                        } else if (saveRepayDetail(file, periodId, period, welfareTypeId, param)) {
                            created = true;
                        } else {
                            failed = true;
                        }
                    }
                }
                // Three files ending with a failure, a new detail and only existing details give
                // fail 1, success 1 and no-need 1.
                if (failed) {
                    progress.setFail(progress.getFail() + 1);
                } else if (created) {
                    progress.setSuccess(progress.getSuccess() + 1);
                } else {
                    progress.setNoNeedRepayCount(progress.getNoNeedRepayCount() + 1);
                }
                // Published after each file so pollers see the counts rise.
                publish(progress);
            }
        } finally {
            // Runs even when a query or save throws, so progress and record are closed with the
            // counts reached so far.
            progress.setStatus(2);
            progress.setEndTime(new Date());
            publish(progress);
            HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(REPAY_RECORD);
            // Takes the first match of the id saved by initCalculation.
            DynamicObject record = recordHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.equals, recordId)})[0];
            record.set("calstatus", "2");
            record.set("successcount", progress.getSuccess());
            record.set("failcount", progress.getFail());
            record.set("noneedrepaycount", progress.getNoNeedRepayCount());
            record.set("endtime", progress.getEndTime());
            recordHelper.saveOne(record);
        }
    }

    private DynamicObject[] loadFiles() {
        return new HRBaseServiceHelper(SINSUR_FILE).loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, fileIds)});
    }

    private void publish(CalTaskProgressInfoDTO progress) {
        // Puts the same object again under the same key, replacing the earlier value.
        SITAppCache.get(String.valueOf(recordId)).put(PROGRESS_KEY + recordId, progress);
    }

    private static DynamicObject findPeriod(DynamicObject[] periods, Long periodId) {
        for (DynamicObject period : periods) {
            if (periodId.equals(period.getLong("id"))) {
                return period;
            }
        }
        return null;
    }

    /** 档案参保起止日期与期间起止日期相交；缺日期的一端不限 */
    private static boolean insuredIn(DynamicObject file, DynamicObject period) {
        // A missing period skips the date test.
        if (period == null) {
            return true;
        }
        Date fileStart = file.getDate("startdate");
        Date fileEnd = file.getDate("enddate");
        Date periodStart = period.getDate("startdate");
        Date periodEnd = period.getDate("enddate");
        // Ranges meet when the file starts on or before the period end and ends on or after its
        // start. A file ending the day before the period starts fails; one ending on the period's
        // first day passes.
        boolean startsInTime = fileStart == null || periodEnd == null || !fileStart.after(periodEnd);
        boolean endsInTime = fileEnd == null || periodStart == null || !fileEnd.before(periodStart);
        return startsInTime && endsInTime;
    }

    private static boolean hasRepayDetail(DynamicObject file, Long periodId, Long welfareTypeId) {
        // There is no repayrecord condition, so details from earlier calculations also count as
        // existing.
        QFilter filter = new QFilter("sinsurfile", QCP.equals, file.getLong("id"));
        filter.and("repayperiod", QCP.equals, periodId);
        filter.and("welfaretype", QCP.equals, welfareTypeId);
        return new HRBaseServiceHelper(REPAY_DET).isExists(new QFilter[]{filter});
    }

    /**
     * 保存补退费明细及其险种项目金额（与社保计算相同的算法：覆盖该期间的当前版本缴费基数 × 档案社保标准的比例）；
     * 算不出金额（无标准、无覆盖该期间的基数）时记为不可补退费并返回 false
     */
    private boolean saveRepayDetail(DynamicObject file, Long periodId, DynamicObject period, Long welfareTypeId,
            RePayCalParam param) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(REPAY_DET);
        DynamicObject detail = helper.generateEmptyDynamicObject();
        List<String> errors = new ArrayList<>();
        // Item amounts go straight into the new detail's entryentity, and reasons for failure
        // collect in errors.
        SocialInsuranceCalService.calculateItems(file, SocialInsuranceCalService.currentBases(file.getLong("id"), period),
            Collections.singleton(welfareTypeId), detail.getDynamicObjectCollection("entryentity"), errors);
        // On any error the partly filled detail is dropped unsaved, and a not-repayable row
        // records all reasons concatenated.
        if (!errors.isEmpty()) {
            saveGenDetail(file, periodId, welfareTypeId, "0", String.join("", errors));
            return false;
        }
        copyFile(file, detail);
        detail.set("repayperiod", periodId);
        detail.set("welfaretype", welfareTypeId);
        detail.set("payperiod", param.getPayPeriodId());
        detail.set("repayreason", param.getRepayReason());
        detail.set("repayrecord", recordId);
        // Marks the detail as produced by this calculation.
        detail.set("datasource", "calculate");
        helper.saveOne(detail);
        return true;
    }

    private void saveGenDetail(DynamicObject file, Long periodId, Long welfareTypeId, String failType, String reason) {
        // failType is "0" for not repayable and "1" for no need, as the callers pass them.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SinSurRePayDetServiceHelper.REPAY_GEN_DETAIL);
        DynamicObject detail = helper.generateEmptyDynamicObject();
        copyFile(file, detail);
        detail.set("repayperiod", periodId);
        detail.set("welfaretype", welfareTypeId);
        detail.set("repayrecord", recordId);
        detail.set("failtype", failType);
        detail.set("reason", reason);
        helper.saveOne(detail);
    }

    /**
     * Copies the file id and the ids of its org, employee and welfare payer onto the target row.
     */
    private static void copyFile(DynamicObject file, DynamicObject target) {
        target.set("sinsurfile", file.getLong("id"));
        target.set("org", file.getLong("org.id"));
        target.set("employee", file.getLong("employee.id"));
        target.set("welfarepayer", file.getLong("welfarepayer.id"));
    }
}
