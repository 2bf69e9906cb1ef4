/*
 * Re-checks the chosen social insurance tasks one by one on a worker thread. A task passes when it
 * still exists, is not closed and is not audited, and it then gets its payer's current-version
 * audited insured files plus any special files. After each task, the progress in socialCalParam_ +
 * uuid is rewritten. A failed task's donothing_updatecal lock is released and its reason is added
 * as a message. The passed tasks with their file sets go to one
 * SocialInsuranceCalService.calculate call with calType "1".
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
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
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

/**
 * 更新计算的校验线程：逐个校验已有的社保任务能否重新计算（任务存在、未关闭、未审核），
 * 把进度、提示信息和需要下发计算的任务写入缓存 socialCalParam_&lt;cacheUUID&gt;，未通过的任务释放更新计算的锁；
 * 通过的任务按其福利缴纳单位当前版本、已审核的社保档案（加上特殊档案）重新计算。
 */
public class SocialInsuranceUpdateCalCheckThread implements Runnable {
    /** calType of an update calculation (launch is "2", person recalculation "5"). */
    public static final String CAL_TYPE_UPDATE = "1";
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

    private final String cacheUUID;
    private final List<Long> taskIds;
    private final RequestContext requestContext;
    private final Map<Long, Collection<Long>> taskAndSpecialFileBoIds;

    public SocialInsuranceUpdateCalCheckThread(String cacheUUID, List<Long> taskIds, RequestContext ctx,
        Map<Long, Collection<Long>> taskAndSpecialFileBoIds) {
        this.cacheUUID = cacheUUID;
        // A copy, so later changes to the caller's list do not change which tasks are checked.
        this.taskIds = new ArrayList<>(taskIds);
        this.requestContext = ctx;
        this.taskAndSpecialFileBoIds = taskAndSpecialFileBoIds;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        IHRAppCache cache = HRAppCache.get("socialCalParam_" + cacheUUID);
        // The type and the total are put before any check, so the wait page knows the denominator
        // from the start.
        cache.put("calType", CAL_TYPE_UPDATE);
        cache.put("totalTaskCount", taskIds.size());
        List<Long> calTaskIdList = new ArrayList<>();
        Map<Long, Collection<Long>> taskFiles = new LinkedHashMap<>();
        int fail = 0;
        // Each task is checked in the list's order, and the same map collects the files of every
        // passed task.
        for (Long taskId : taskIds) {
            String error = check(taskId, taskFiles);
            if (error == null) {
                calTaskIdList.add(taskId);
            } else {
                fail++;
                SinSurCalLaunchMsgHelper.addMessage(cacheUUID, error);
                // Only failed tasks release their lock here; a passed task keeps it when handed to
                // the calculation.
                MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "donothing_updatecal");
            }
            // Rewritten after every task so the wait page can show progress. calTaskIdList is the
            // same list object each time.
            cache.put("calTaskIdList", calTaskIdList);
            cache.put("successCount", calTaskIdList.size());
            cache.put("failCount", fail);
        }
        cache.put("successTaskCount", calTaskIdList.size());
        cache.put("failTaskCount", fail);
        // Skips the calculation when no task passed.
        if (!taskFiles.isEmpty()) {
            new SocialInsuranceCalService().calculate(cacheUUID, CAL_TYPE_UPDATE, taskFiles, null);
        }
    }

    /** Why the task cannot be calculated again, or null after adding its files to calculate. */
    private String check(Long taskId, Map<Long, Collection<Long>> taskFiles) {
        // The order of checks decides which reason is reported: deleted, then closed, then
        // audited.
        List<DynamicObject> tasks = TASK_HELPER.queryOriginalCollection("number,taskstatus,status,welfarepayer.id",
            new QFilter[]{new QFilter("id", "=", taskId)});
        if (tasks.isEmpty()) {
            return ResManager.loadKDString("社保任务已被删除，不能更新计算。", "SocialInsuranceUpdateCalCheckThread_0",
                "sit-hcsi-business");
        }
        if (SocialInsuranceCalService.TASK_STATUS_CLOSED.equals(tasks.get(0).getString("taskstatus"))) {
            return ResManager.loadKDString("社保任务{0}已关闭，不能更新计算。", "SocialInsuranceUpdateCalCheckThread_1",
                "sit-hcsi-business", tasks.get(0).getString("number"));
        }
        // Status "C" marks an audited task.
        if ("C".equals(tasks.get(0).getString("status"))) {
            return ResManager.loadKDString("社保任务{0}已审核，不能更新计算。", "SocialInsuranceUpdateCalCheckThread_2",
                "sit-hcsi-business", tasks.get(0).getString("number"));
        }
        Set<Long> fileIds = new LinkedHashSet<>();
        // Files are found through the task's welfare payer and must be audited ("C").
        // addHisCurrFilter narrows them to the current version of history data.
        QFilter fileFilter = new QFilter("welfarepayer", "=", tasks.get(0).getLong("welfarepayer.id")).and("status", "=", "C");
        BaseDataHisHelper.addHisCurrFilter(fileFilter);
        for (DynamicObject file : new HRBaseServiceHelper("hcsi_sinsurfile").queryOriginalCollection("id", fileFilter.toArray())) {
            fileIds.add(file.getLong("id"));
        }
        // Special file ids for the task are merged in; the set drops any duplicate of a file
        // already found.
        if (taskAndSpecialFileBoIds != null && taskAndSpecialFileBoIds.get(taskId) != null) {
            fileIds.addAll(taskAndSpecialFileBoIds.get(taskId));
        }
        // A task with no matching files still passes, with an empty set.
        taskFiles.put(taskId, fileIds);
        return null;
    }
}
