/*
 * Re-checks the chosen calculation persons of one task. It runs on its own thread under the
 * caller's request context. Persons that are not audited add their insured file to a set, and
 * audited persons and vanished rows are reported through SinSurCalLaunchMsgHelper. Percentages and
 * task counters go into the shared app cache, and then either the task's recalculation lock is
 * released or SocialInsuranceCalService recalculates the passed files.
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * 计算明细重新计算的校验线程。
 * <p>
 * Checks the selected calculation persons (hcsi_calperson) of one task: a person still there and not audited is
 * calculated again. The counters in the HRAppCache "socialCalParam_" + uuid are percentages of the persons checked
 * (the wait page's total is 100), put after calType "5" and the task to calculate (calTaskIdList); then the
 * recalculation of the passed persons' files runs. With none passing, the task's recalculation lock is released.
 */
public class SocialInsuranceCalPersonCheckThread implements Runnable {
    public static final String CAL_TYPE_PERSON_RECAL = "5";

    private final String cacheUUID;
    private final Long taskId;
    private final List<Long> calPersonIds;
    private final RequestContext requestContext;

    public SocialInsuranceCalPersonCheckThread(String cacheUUID, Long taskId, List<Long> calPersonIds,
            RequestContext requestContext) {
        this.cacheUUID = cacheUUID;
        this.taskId = taskId;
        this.calPersonIds = calPersonIds;
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        // Binds the caller's request context, because this runs on a worker thread.
        RequestContext.set(requestContext);
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        Set<Long> fileIds = new LinkedHashSet<>();
        int fail = 0;
        // The task filter makes a selected id from another task count as deleted, just like a row
        // that no longer exists.
        for (DynamicObject person : new HRBaseServiceHelper("hcsi_calperson").queryOriginalCollection(
                "id,status,sinsurfile.id,sinsurfile.number", new QFilter[]{new QFilter("id", "in", calPersonIds),
                    new QFilter("sinsurtask", "=", taskId)})) {
            if ("C".equals(person.getString("status"))) {
                fail++;
                SinSurCalLaunchMsgHelper.addMessage(cacheUUID, ResManager.loadKDString("社保档案{0}的计算结果已审核，不能重新计算。",
                    "SocialInsuranceCalPersonCheckThread_0", "sit-hcsi-business", person.getString("sinsurfile.number")));
            } else {
                // A set, so two persons of the same insured file put one file id.
                fileIds.add(person.getLong("sinsurfile.id"));
            }
        }
        // The count is selected ids less the distinct passed files less the audited persons. For
        // example, 5 selected, 3 passed and 1 audited gives 1 reported as deleted.
        int missing = calPersonIds.size() - fileIds.size() - fail;
        if (missing > 0) {
            SinSurCalLaunchMsgHelper.addMessage(cacheUUID, ResManager.loadKDString("{0}条计算明细已被删除，不能重新计算。",
                "SocialInsuranceCalPersonCheckThread_1", "sit-hcsi-business", missing));
        }
        List<Long> taskIds = new ArrayList<>();
        if (!fileIds.isEmpty()) {
            taskIds.add(taskId);
        }
        appCache.put("calType", CAL_TYPE_PERSON_RECAL);
        appCache.put("calTaskIdList", taskIds);
        // Math.max keeps an empty selection from dividing by zero. Integer division truncates, so
        // 2 of 3 passed gives success 66 and fail 34, which always sum to 100.
        int total = Math.max(1, calPersonIds.size());
        int success = fileIds.size() * 100 / total;
        appCache.put("successCount", success);
        appCache.put("failCount", 100 - success);
        // The task-level counters treat the whole run as one task: it is either 1 success and 0
        // fail, or 0 success and 1 fail.
        appCache.put("totalTaskCount", 1);
        appCache.put("successTaskCount", taskIds.size());
        appCache.put("failTaskCount", 1 - taskIds.size());
        SITAppCache.get(cacheUUID).put("calType", CAL_TYPE_PERSON_RECAL);
        if (fileIds.isEmpty()) {
            // With nothing to calculate, the task's donothing_calpersonrecal lock is released
            // here, and the method returns before any calculation.
            MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_calpersonrecal");
            return;
        }
        // An immutable single-entry map. No welfare types are passed, so null is given for them.
        Map<Long, Collection<Long>> taskFiles = Map.of(taskId, fileIds);
        new SocialInsuranceCalService().calculate(cacheUUID, CAL_TYPE_PERSON_RECAL, taskFiles, null);
    }
}
